package com.zallevio.pillbox.newpill;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.zallevio.pillbox.R;

public class NewPillActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_pill);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Add the fragment only on a fresh start. After recreation the fragment manager restores
		// the existing one, and adding it again would stack a second copy.
		if (savedInstanceState == null) {
			NewPillFragment fragment = new NewPillFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.new_pill_container, fragment).commit();
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
