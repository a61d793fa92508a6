package com.zallevio.pillbox.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zallevio.pillbox.base.Pill;

import java.util.List;

/**
 * One row per pill: its image, tinted with its color, beside its text (Pill.toString).
 */
public class AdapterPillList extends ArrayAdapter<Pill> {

    public AdapterPillList(Context context, List<Pill> pills) {
        super(context, android.R.layout.simple_list_item_1, pills);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        Pill pill = getItem(position);
        row.setCompoundDrawablesWithIntrinsicBounds(Pill.getImage(pill.getType(), getContext().getResources(), pill.getColor()), null, null, null);
        return row;
    }

    public void addPill(Pill pill) {
        add(pill);
    }

    /** Replaces the row of the pill with this id, which a modification has given a new id. */
    public void changePillById(int id, Pill pill) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getId() == id) {
                remove(getItem(i));
                insert(pill, i);
                return;
            }
        }
    }
}
