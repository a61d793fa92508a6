/*
 * Drives the editing of a saved pill. It opens the form from the info screen and saves the changes
 * as a new version while the old row keeps its values. It also checks that bad input is rejected,
 * that the row is replaced on two-pane screens, and that the stored begin and end days survive
 * when the default zone is west of UTC.
 */
package com.zallevio.pillbox.edit;

import static com.zallevio.pillbox.Host.fill;
import static com.zallevio.pillbox.Host.nowMinute;
import static com.zallevio.pillbox.Host.savePill;
import static com.zallevio.pillbox.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zallevio.pillbox.Host;
import com.zallevio.pillbox.R;
import com.zallevio.pillbox.alarm.PillService;
import com.zallevio.pillbox.base.DbHelper;
import com.zallevio.pillbox.base.Pill;
import com.zallevio.pillbox.base.Pill.LapseType;
import com.zallevio.pillbox.info.PillInfoActivity;
import com.zallevio.pillbox.info.PillInfoFragment;
import com.zallevio.pillbox.info.PillInfoTest;
import com.zallevio.pillbox.list.PillListActivity;

import java.text.DateFormat;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PillEditTest {
    private final DbHelper db = Host.db();

    @Test
    public void editFromInfoSavesANewVersionLinkedToTheOldOne() {
        // Integer division by 1440 minutes drops to the start of today, and adding 90 gives 01:30,
        // the hour the form shows below. The dose of 2 that the form shows is not passed here.
        Pill pill = savePill("Before", nowMinute() / 1440 * 1440 + 90, 8, LapseType.HOUR, null);
        PillInfoActivity info = PillInfoTest.open(pill);
        ((PillInfoFragment) info.getSupportFragmentManager().findFragmentById(R.id.container))
                .onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        // The edit menu action starts the edit screen, and that screen's intent is taken here to
        // build it.
        Intent next = shadowOf(info).getNextStartedActivity();
        assertEquals(PillEditActivity.class.getName(), next.getComponent().getClassName());

        PillEditActivity edit = Robolectric.buildActivity(PillEditActivity.class, next).setup().get();
        Host.idle();
        assertEquals("Before 2 01:30 8", text(edit, R.id.edit_name) + " " + text(edit, R.id.edit_dose) + " "
                + text(edit, R.id.edit_hour) + " " + text(edit, R.id.edit_lapse));
        assertEquals(DateFormat.getDateInstance(DateFormat.SHORT).format(pill.getBegin().toDate()), text(edit, R.id.edit_begin));
        assertEquals("", text(edit, R.id.edit_end));

        fill(edit, "After", "2.5", null, null, null);
        edit.findViewById(R.id.modify_medication).performClick();
        // The new version gets a new id and the old one still reads "Before", yet the list holds
        // one pill, so only the newest version is listed.
        Pill changed = db.getMedications().get(0);
        assertEquals("After (2.5 units)", changed.toString());
        assertNotEquals(pill.getId(), changed.getId());
        assertEquals("Before", db.getMedication(pill.getId()).getName());
        assertEquals(1, db.getMedications().size());

        // The same input errors show the dialog and change nothing.
        fill(edit, "", null, null, null, null);
        edit.findViewById(R.id.modify_medication).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("[After (2.5 units)]", db.getMedications().toString());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onTwoPanesTheEditedPillReplacesItsRow() {
        PillService service = Host.startPillService();
        savePill("First", nowMinute() + 30, 1, LapseType.DAY, null);
        savePill("Second", nowMinute() + 60, 1, LapseType.DAY, null);
        PillListActivity activity = Robolectric.setupActivity(PillListActivity.class);
        Host.idle();
        Host.clickRow(activity, 0);
        ((PillInfoFragment) activity.getSupportFragmentManager().findFragmentById(R.id.pill_container))
                .onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        Host.idle();
        fill(activity, "Moved", null, "23:59", null, null);
        activity.findViewById(R.id.modify_medication).performClick();
        Host.idle();
        assertEquals("[Moved (2 units), Second (2 units)]", Host.rows(activity).toString());
        // After saving, the detail pane is empty again.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.pill_container));
        // Nothing had set the alarm since the service started, before the pills were saved.
        assertNotNull(service.getNextPill());
    }

    @Test
    public void westOfUtcTheFormShowsAndKeepsTheStoredDays() {
        TimeZone zone = TimeZone.getDefault();
        // New York midnight falls after UTC midnight, so a day stored as midnight UTC is the
        // evening before in local time.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // 18-12-2026 to 15-02-2027, stored as midnight UTC.
            Pill pill = savePill("Before", 20805L * 1440 + 480, 1, LapseType.DAY, 20864);
            PillEditActivity edit = Robolectric.buildActivity(PillEditActivity.class,
                    new Intent(Host.app(), PillEditActivity.class).putExtra(PillEditFragment.ARG_ITEM_ID, pill.getId())).setup().get();
            Host.idle();
            // Midnight UTC on 18 December is 19:00 on the 17th in New York, so a plain local
            // conversion would show 12/17/26. The form must show the stored day instead.
            assertEquals("12/18/26 2/15/27", text(edit, R.id.edit_begin) + " " + text(edit, R.id.edit_end));

            fill(edit, "After", null, null, null, null);
            edit.findViewById(R.id.modify_medication).performClick();
            Pill changed = db.getMedications().get(0);
            assertEquals("After", changed.getName());
            // Saving with the dates untouched must round-trip the exact milliseconds, with no
            // shift of a day either way.
            assertEquals(pill.getBegin().getMillis(), changed.getBegin().getMillis());
            assertEquals(pill.getEnd().getMillis(), changed.getEnd().getMillis());
        } finally {
            // Restores the zone so later tests in the same JVM see their usual default.
            TimeZone.setDefault(zone);
        }
    }
}
