package com.zallevio.pillbox.edit;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.zallevio.pillbox.R;

public class PillEditActivity extends ActionBarActivity {
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "pill_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide R.id.container before the fragment transaction below adds into
        // it.
        setContentView(R.layout.activity_pill_edit);
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            PillEditFragment fragment = new PillEditFragment();
            // The extra is read under the fragment's key, which has the same value as this class's
            // ARG_ITEM_ID. A missing extra becomes -1.
            arguments.putInt(PillEditFragment.ARG_ITEM_ID,
                    getIntent().getIntExtra(PillEditFragment.ARG_ITEM_ID, -1));
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up just finishes, which returns to whatever activity lies beneath on the back
                // stack.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
