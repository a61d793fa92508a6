/*
 * Checks the pill info screen: the title, the next dose time, the history table, the delay chart
 * and the empty next time of an ended pill. It also covers deletion in one pane and in two panes.
 * The open and delete helpers are shared with other tests, such as the edit test.
 */
package com.zallevio.pillbox.info;

import static com.zallevio.pillbox.Host.nowMinute;
import static com.zallevio.pillbox.Host.savePill;
import static com.zallevio.pillbox.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zallevio.pillbox.Host;
import com.zallevio.pillbox.R;
import com.zallevio.pillbox.alarm.PillService;
import com.zallevio.pillbox.base.DbHelper;
import com.zallevio.pillbox.base.Pill;
import com.zallevio.pillbox.base.Pill.LapseType;
import com.zallevio.pillbox.list.PillListActivity;

import org.achartengine.GraphicalView;
import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PillInfoTest {
    private final DbHelper db = Host.db();

    public static PillInfoActivity open(Pill pill) {
        // Builds the info activity from an intent that carries the pill id under ARG_ITEM_ID.
        PillInfoActivity activity = Robolectric.buildActivity(PillInfoActivity.class,
                new Intent(Host.app(), PillInfoActivity.class).putExtra(PillInfoActivity.ARG_ITEM_ID, pill.getId())).setup().get();
        Host.idle();
        return activity;
    }

    static void delete(PillInfoFragment fragment) {
        // Picks the delete action and confirms the dialog with its positive button, then idles so
        // the results of the delete can be asserted.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void infoShowsTheNextDoseTheNewestHistoryAndTheChart() {
        Pill pill = savePill("Vitamin", nowMinute() - 40 * 1440 + 30, 1, LapseType.DAY, null);
        for (int i = 0; i < 30; i++) {
            // For i = 29, the last and newest, i % 2 is 1, so the flag is false and the extra
            // value is 2. These are the three cells checked below as "false 29 2".
            db.saveIntake(pill.getId(), i, i, i % 2 == 0, i == 29 ? 2 : null);
        }
        PillInfoActivity activity = open(pill);
        assertEquals("Vitamin (2 units)", activity.getSupportActionBar().getTitle());
        String format = activity.getString(R.string.pill_stats_next_time_format);
        assertEquals(DateTimeFormat.forPattern(format).print(db.getNextMedication(pill).time), text(activity, R.id.nextmedication));
        TableLayout table = (TableLayout) activity.findViewById(R.id.tablehistory);
        // Only 25 rows show for the 30 intakes, with the newest first at index 0.
        assertEquals(25, table.getChildCount());
        TableRow newest = (TableRow) table.getChildAt(0);
        assertEquals("false 29 2", ((TextView) newest.getChildAt(1)).getText() + " " + ((TextView) newest.getChildAt(2)).getText()
                + " " + ((TextView) newest.getChildAt(3)).getText());
        assertTrue(((ViewGroup) activity.findViewById(R.id.delay_chart)).getChildAt(0) instanceof GraphicalView);

        // This pill began three days ago and ends on yesterday's day index (today's minute count
        // divided by 1440, minus 1), so no next dose is left.
        Pill ended = savePill("Ended", nowMinute() - 3 * 1440, 1, LapseType.DAY, (int) (nowMinute() / 1440) - 1);
        assertEquals(activity.getString(R.string.pill_stats_next_time_none), text(open(ended), R.id.nextmedication));
    }

    @Test
    public void deleteRemovesThePillItsOlderVersionsAndIntakes() {
        Pill pill = savePill("Old", nowMinute() + 30, 1, LapseType.DAY, null);
        int oldId = pill.getId();
        db.saveIntake(oldId, 0, 1, true, null);
        // oldId is kept beforehand so the older version can still be looked up after the delete.
        db.modifyMedication(pill);
        db.saveIntake(pill.getId(), 1, 1, true, null);

        PillInfoActivity activity = open(pill);
        delete((PillInfoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container));
        assertTrue(db.getMedications().isEmpty());
        assertNull(db.getMedication(oldId));
        // Try-with-resources closes the readable database after counting. Zero intake rows means
        // the intakes of both versions were removed.
        try (SQLiteDatabase sql = db.getReadableDatabase()) {
            assertEquals(0, DatabaseUtils.queryNumEntries(sql, "intake"));
        }
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onTwoPanesDeleteTakesTheRowAway() {
        PillService service = Host.startPillService();
        savePill("Stays", nowMinute() + 60, 1, LapseType.DAY, null);
        Pill gone = savePill("Goes", nowMinute() + 30, 1, LapseType.DAY, null);
        PillListActivity activity = Robolectric.setupActivity(PillListActivity.class);
        Host.idle();
        // Row 1 holds "Goes" here, so its info opens in pill_container.
        Host.clickRow(activity, 1);
        delete((PillInfoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.pill_container));
        assertEquals("[Stays (2 units)]", Host.rows(activity).toString());
        assertNull(db.getMedication(gone.getId()));
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.pill_container));
        // With "Goes" gone, the service's next pill is "Stays".
        assertEquals("Stays", service.getNextPill().name_only);
    }
}
