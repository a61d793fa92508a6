package com.zallevio.pillbox.list;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.zallevio.pillbox.base.DbHelper;
import com.zallevio.pillbox.base.Pill;

/**
 * The list of current pills. A click hands the pill's id to PillListActivity.
 */
public class PillListFragment extends ListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        load();
    }

    /** Reads the current pills from the database again. */
    public void load() {
        setListAdapter(new AdapterPillList(getActivity(), new DbHelper(getActivity()).getMedications()));
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        ((PillListActivity) getActivity()).onItemSelected(((Pill) listView.getItemAtPosition(position)).getId());
    }
}
