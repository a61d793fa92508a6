/*
 * Shows the details of one pill, loaded by id from the fragment arguments in onCreate.
 * onCreateView fills the next-dose text, a table of up to 25 history entries taken backwards from
 * the end of the history list, and a time chart of every entry's lapse value. The options menu
 * offers edit and delete, and each branches on the host: inside PillInfoActivity it starts or
 * leaves activities, otherwise it swaps fragments in R.id.pill_container. mCallbacks is set in
 * onAttach only when the host is PillListActivity, and is reset to the no-op in onDetach.
 */
package com.zallevio.pillbox.info;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zallevio.pillbox.R;
import com.zallevio.pillbox.base.DbHelper;
import com.zallevio.pillbox.base.Global;
import com.zallevio.pillbox.base.NextPill;
import com.zallevio.pillbox.base.Pill;
import com.zallevio.pillbox.edit.PillEditActivity;
import com.zallevio.pillbox.edit.PillEditFragment;
import com.zallevio.pillbox.list.PillListActivity;

import java.util.List;
import java.util.ListIterator;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * A fragment representing a single pill detail screen. This fragment is either contained in a {@link PillListActivity} in two-pane mode (on tablets)
 * or a {@link PillInfoActivity} on handsets.
 */
public class PillInfoFragment extends Fragment {
    /**
     * The fragment argument representing the item ID that this fragment represents.
     */
    public static final String ARG_ITEM_ID = "pill_id";

    /**
     * A callback interface that a {@link PillListActivity} containing this fragment implements. This mechanism allows it to be notified of item
     * removals.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been removed.
         */
        public void onItemRemoved(int id);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does nothing. Used when the host activity does not provide callbacks.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemRemoved(int id) {
        }
    };

    /**
     * The pill this fragment is presenting.
     */
    private Pill mItem;

    /**
     * The current callbacks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the fragment (e.g. upon screen orientation changes).
     */
    public PillInfoFragment() {
    }

    /**
     * Loads the pill once per fragment instance, so the views built later and both menu actions
     * work on the same Pill object.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the fragment's onCreateOptionsMenu is never invoked, so the edit and
        // delete entries would not appear.
        this.setHasOptionsMenu(true);
        // The key is "pill_id" here and in PillInfoActivity.ARG_ITEM_ID, and the activity copies
        // the intent extra into the arguments under it. If the key is absent, mItem stays null and
        // onCreateView skips all content.
        if (getArguments().containsKey(ARG_ITEM_ID)) {
            DbHelper db = new DbHelper(getActivity());
            // Load the pill specified by the fragment arguments.
            mItem = db.getMedication(getArguments().getInt(ARG_ITEM_ID));
        }
    }

    /**
     * Builds the layout and, only when a pill was loaded, fills it in three steps: next-dose text,
     * history table, lapse chart. One DbHelper serves the history and next-dose queries.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pill_stats, container, false);

        if (mItem != null) {
            // Load the table
            TableRow tr;
            TableLayout.LayoutParams row_tl;

            TableLayout tl = (TableLayout) rootView.findViewById(R.id.tablehistory);
            DbHelper db = new DbHelper(getActivity());
            List<DbHelper.HistoryPill> pills = db.getHistory(mItem);
            // Starting the iterator at size() puts the cursor after the last element, so
            // previous() walks the list from its end. With 30 entries the table shows indices 29
            // down to 5.
            ListIterator<DbHelper.HistoryPill> iterator = pills.listIterator(pills.size());
            // Pixel size of 1dp on this screen, for example 2 at density 2.0. All margins,
            // paddings, point size, line width and label text size below are multiples of it, so
            // they scale with density.
            int margin1dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
            int cont = 0;
            // The loop test checks hasPrevious first and only then evaluates cont++ < max. cont
            // values 0 to 24 pass, so at most 25 rows are added.
            int max = 25;

            TextView next_med = (TextView) rootView.findViewById(R.id.nextmedication);
            NextPill next_pill = db.getNextMedication(mItem);


            // A null result means there is no upcoming dose, and the fallback string is shown
            // instead of a time.
            if (next_pill != null) {
                // The date pattern comes from a string resource, so each locale can supply its own
                // format.
                DateTimeFormatter fmt =  DateTimeFormat.forPattern(getActivity().getResources().getString(R.string.pill_stats_next_time_format));
                String text_date = fmt.print(next_pill.time);
                next_med.setText(text_date);
            } else {
                next_med.setText(getActivity().getResources().getString(R.string.pill_stats_next_time_none));
            }

            // List of last entries on history
            while (iterator.hasPrevious() && (cont++ < max)) {
                DbHelper.HistoryPill item = iterator.previous();
                TextView label_rep, label_ack, label_lap, label_post;

                // Row
                tr = new TableRow(getActivity());
                row_tl = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.WRAP_CONTENT);
                // Left, right and bottom margins of 1dp leave a thin gap around each row.
                row_tl.setMargins(margin1dp, 0, margin1dp, margin1dp);
                tr.setLayoutParams(row_tl);

                // Repetition
                TableRow.LayoutParams label_rep_tl;
                label_rep = new TextView(getActivity());
                label_rep.setBackgroundResource(android.R.color.background_light);
                // The first column uses a fixed month-day hour:minute pattern, unlike the
                // next-dose text, which uses the resource pattern.
                label_rep.setText(DateTimeFormat.forPattern("MM-dd HH:mm").print(item.time()));
                label_rep.setTextColor(Color.BLACK);
                label_rep.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                label_rep_tl = new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                label_rep_tl.setMargins(0, 0, 0, 0);
                label_rep.setPadding(margin1dp * 5, 0, 0, 0);
                label_rep.setLayoutParams(label_rep_tl);
                tr.addView(label_rep);

                // ACK
                TableRow.LayoutParams label_ack_tl;
                label_ack = new TextView(getActivity());
                label_ack.setBackgroundResource(android.R.color.background_light);
                // ack is a boxed Boolean. A null value leaves the cell empty instead of printing
                // "null", and other values print as "true" or "false".
                label_ack.setText(item.ack != null ? Boolean.toString(item.ack) : "");
                label_ack.setTextColor(Color.BLACK);
                label_ack.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                label_ack_tl = new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                // This cell and the next two get a 1dp left margin, while the first cell has none,
                // so gaps appear only between cells.
                label_ack_tl.setMargins(margin1dp, 0, 0, 0);
                label_ack.setLayoutParams(label_ack_tl);
                label_ack.setPadding(margin1dp * 5, 0, 0, 0);
                tr.addView(label_ack);

                // Lapse
                TableRow.LayoutParams label_lap_tl;
                label_lap = new TextView(getActivity());
                label_lap.setBackgroundResource(android.R.color.background_light);
                // lapse is a primitive int, so this cell always has a number. The same value is
                // the chart's y value below.
                label_lap.setText(Integer.toString(item.lapse));
                label_lap.setTextColor(Color.BLACK);
                label_lap.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                label_lap_tl = new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                label_lap_tl.setMargins(margin1dp, 0, 0, 0);
                label_lap.setPadding(margin1dp * 5, 0, 0, 0);
                label_lap.setLayoutParams(label_lap_tl);
                tr.addView(label_lap);

                // Postponed
                TableRow.LayoutParams label_post_tl;
                label_post = new TextView(getActivity());
                label_post.setBackgroundResource(android.R.color.background_light);
                // postponed is a nullable Integer, and null renders as an empty cell.
                label_post.setText(item.postponed == null ? "" : Integer.toString(item.postponed));
                label_post.setTextColor(Color.BLACK);
                label_post.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                label_post_tl = new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                label_post_tl.setMargins(margin1dp, 0, 0, 0);
                label_post.setLayoutParams(label_post_tl);
                label_post.setPadding(margin1dp * 5, 0, 0, 0);
                tr.addView(label_post);

                // The row is added only after all four cells, so columns stay in the order time,
                // ack, lapse, postponed.
                tl.addView(tr);
            }

            // Chart
            XYMultipleSeriesDataset dataSet = new XYMultipleSeriesDataset();
            XYMultipleSeriesRenderer multiRenderer = new XYMultipleSeriesRenderer();

            // The series title is not visible because the legend is turned off further down.
            TimeSeries series = new TimeSeries("título");
            // A fresh iterator from the start: the chart covers the whole history in list order,
            // not only the 25 rows shown in the table.
            iterator = pills.listIterator();

            // Values
            while (iterator.hasNext()) {
                DbHelper.HistoryPill item = iterator.next();
                // Each point uses the entry's local time as x and its lapse as y.
                series.add(item.time().toLocalDateTime().toDate(), item.lapse);
            }
            dataSet.addSeries(series);

            // Multiple renderer
            multiRenderer.setApplyBackgroundColor(true);
            multiRenderer.setBackgroundColor(Color.TRANSPARENT);
            multiRenderer.setAxesColor(Color.parseColor("#757575"));
            // Alpha 0x00 makes the margin area fully transparent, whatever the RGB values.
            multiRenderer.setMarginsColor(Color.argb(0x00, 0x01, 0x01, 0x01));
            multiRenderer.setPointSize(margin1dp * 3);
            multiRenderer.setPanEnabled(false, false);
            multiRenderer.setZoomEnabled(false, false);
            // AChartEngine reads margins as top, left, bottom, right. This leaves 30dp on the left
            // and 20dp at the bottom for the axis labels.
            multiRenderer.setMargins(new int[] {0, margin1dp * 30, margin1dp * 20, 0});
            multiRenderer.setShowAxes(true);
            multiRenderer.setShowGrid(true);
            multiRenderer.setShowLegend(false);
            multiRenderer.setShowLabels(true);
            multiRenderer.setYLabelsPadding(margin1dp * 15);
            multiRenderer.setXLabelsPadding(margin1dp * 5);
            multiRenderer.setInScroll(true);
            multiRenderer.setLabelsTextSize(margin1dp * 10);

            // Series renders
            XYSeriesRenderer renderer = new XYSeriesRenderer();
            renderer.setColor(Color.BLACK);
            renderer.setPointStyle(PointStyle.CIRCLE);
            renderer.setLineWidth(margin1dp * 1);
            renderer.setFillPoints(true);

            multiRenderer.addSeriesRenderer(renderer);

            // Create the chart
            GraphicalView mChartView = ChartFactory.getTimeChartView(getActivity(), dataSet, multiRenderer, "MM-dd HH:mm");

            FrameLayout lay = (FrameLayout) rootView.findViewById(R.id.delay_chart);
            lay.addView(mChartView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }

        return rootView;
    }

    /**
     * Only a PillListActivity host replaces the no-op callbacks. With any other host,
     * onItemRemoved does nothing.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Only the list activity provides the callbacks.
        if (activity instanceof PillListActivity)
            mCallbacks = (Callbacks) activity;
    }

    /**
     * Dropping the activity reference means a detached fragment never calls into an old host.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the "info" screen each time the fragment becomes visible, including on returns
        // to it, not only on first creation.
        Global.sendAnalyticsScreen("info");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Adds the edit and delete entries from R.menu.menu_stats to the host's menu.
        inflater.inflate(R.menu.menu_stats, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Stays true for the two items handled here. For anything else it takes the superclass
        // result.
        boolean res = true;
        Intent intent;

        // Handle item selection
        switch (item.getItemId())
        {
            // Edit this element
            case R.id.action_edit:
                // A PillInfoActivity host is the single-pane case, so editing opens a new
                // activity. Any other host gets the edit fragment in place of this one.
                if (getActivity() instanceof PillInfoActivity) {
                    intent = new Intent(getActivity(), PillEditActivity.class);
                    // The id is passed under the same "pill_id" key used throughout this fragment.
                    intent.putExtra(ARG_ITEM_ID, mItem.getId());
                    startActivity(intent);
                } else {
                    Fragment fragment = new PillEditFragment();
                    Bundle args = new Bundle();
                    args.putInt(ARG_ITEM_ID, mItem.getId());
                    fragment.setArguments(args);
                    // The edit fragment replaces whatever occupies R.id.pill_container. No back
                    // stack entry is added, so Back does not bring this fragment back.
                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.pill_container, fragment).commit();
                }
                break;
            // Remove the element
            case R.id.action_delete:
                // Deletion happens only when Ok is pressed. Cancelling or dismissing the dialog
                // leaves the pill untouched.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Warning")
                        .setMessage(getResources().getString(R.string.pill_stats_delete_sure))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(true)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Single-pane: delete the row, then navigate up to the list with a
                                // "changed_id" extra of 0.
                                if (getActivity() instanceof PillInfoActivity) {
                                    DbHelper db = new DbHelper(getActivity());
                                    db.removeMedication(mItem.getId());
                                    Intent intent = new Intent(getActivity(), PillListActivity.class);
                                    intent.putExtra("changed_id", 0);
                                    // navigateUpTo returns to PillListActivity rather than simply
                                    // finishing, so the list screen is shown after the delete.
                                    NavUtils.navigateUpTo(getActivity(), intent);
                                } else {
                                    DbHelper db = new DbHelper(getActivity());
                                    db.removeMedication(mItem.getId());
                                    // Two-pane: delete the row, remove this fragment from its
                                    // container, then tell the host which id was removed. mItem is
                                    // still readable after the remove call.
                                    getActivity().getSupportFragmentManager().beginTransaction().remove(PillInfoFragment.this).commit();
                                    mCallbacks.onItemRemoved(mItem.getId());
                                }
                                // Closes the dialog after either branch has run.
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();

                break;
            default:
                // Unhandled items go to the superclass, and its result becomes the return value.
                res = super.onOptionsItemSelected(item);
                break;
        }

        return res;
    }
}
