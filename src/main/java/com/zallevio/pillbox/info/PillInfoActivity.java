package com.zallevio.pillbox.info;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.zallevio.pillbox.R;
import com.zallevio.pillbox.base.DbHelper;

/**
 * An activity representing a single pill detail screen. It hosts a {@link com.zallevio.pillbox.info.PillInfoFragment}.
 */
public class PillInfoActivity extends ActionBarActivity {
    /**
     * The fragment argument representing the item ID that this fragment represents.
     */
    public static final String ARG_ITEM_ID = "pill_id";

    /**
     * Pill id from the launching intent, or -1 when the extra is missing.
     */
    int pill_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pill_stats);
        pill_id = getIntent().getIntExtra(ARG_ITEM_ID, -1);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title comes from a separate database lookup of the same pill that the fragment loads
        // for itself.
        getSupportActionBar().setTitle(new DbHelper(this).getMedication(pill_id).toString());

        // savedInstanceState is non-null when there is fragment state saved from previous configurations of this activity (e.g. when rotating the
        // screen from portrait to landscape). In this case, the fragment will automatically be re-added to its container so we don't need to
        // manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity using a fragment transaction.
            Bundle arguments = new Bundle();
            PillInfoFragment fragment = new PillInfoFragment();

            // Both ARG_ITEM_ID keys are "pill_id", so this forwards the same id already held in
            // pill_id.
            arguments.putInt(PillInfoFragment.ARG_ITEM_ID, getIntent().getIntExtra(PillInfoFragment.ARG_ITEM_ID, -1));

            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button closes this activity.
                finish();
                return true;
        }
        // Items other than Up go to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
