/*
 * Drives the new pill form: its defaults, the color preview, the time and date pickers, saving a
 * pill, and the list that later shows it and sets the alarm. A two-pane run adds the pill from the
 * list's own menu. A table of bad inputs must each raise the same error dialog and save nothing.
 */
package com.zallevio.pillbox.newpill;

import static com.zallevio.pillbox.Host.fill;
import static com.zallevio.pillbox.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.Spinner;

import com.zallevio.pillbox.Host;
import com.zallevio.pillbox.R;
import com.zallevio.pillbox.base.Pill;
import com.zallevio.pillbox.list.PillListActivity;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NewPillTest {
    /**
     * Uses the default locale's short date, the format the form's date fields are compared
     * against.
     */
    private static final DateFormat SHORT = DateFormat.getDateInstance(DateFormat.SHORT);

    @Test
    public void newPillIsSavedAndTheListShowsIt() {
        Host.startPillService();
        NewPillActivity activity = Robolectric.setupActivity(NewPillActivity.class);
        Host.idle();
        // A new form begins today and repeats every 1 day.
        assertEquals(SHORT.format(new Date()), text(activity, R.id.edit_begin));
        assertEquals("1", text(activity, R.id.edit_lapse));
        assertEquals(Pill.LapseType.DAY.ordinal(), ((Spinner) activity.findViewById(R.id.edit_lapse_type)).getSelectedItemPosition());

        ImageView visual = (ImageView) activity.findViewById(R.id.pill_visual);
        Drawable white = visual.getDrawable();
        assertNotNull(white);
        ((Spinner) activity.findViewById(R.id.edit_color)).setSelection(Pill.Color.BLUE.ordinal());
        Host.idle();
        // Picking blue must swap the preview drawable for another object.
        assertNotSame(white, visual.getDrawable());

        activity.findViewById(R.id.edit_hour).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets 23:55 and confirms it, the hour later saved as 23 * 60 + 55 = 1435 minutes.
        time.updateTime(23, 55);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("23:55", text(activity, R.id.edit_hour));

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        activity.findViewById(R.id.edit_end).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months are zero-based, as DatePickerDialog expects, so they pass through
        // unchanged.
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(SHORT.format(tomorrow.getTime()), text(activity, R.id.edit_end));

        fill(activity, "Aspirin", "1", null, null, null);
        activity.findViewById(R.id.new_medication_button).performClick();
        Pill saved = Host.db().getMedications().get(0);
        assertEquals("Aspirin (1 unit)", saved.toString());
        assertEquals(Pill.Color.BLUE, saved.getColor());
        assertEquals(23 * 60 + 55, saved.getTime().toStandardMinutes().getMinutes());
        // Saving by itself leaves no alarm scheduled; the list opened below sets it.
        assertNull(Host.alarms().peekNextScheduledAlarm());

        // Up goes to the list with changed_id: it shows the pill and sets the alarm again.
        PillListActivity list = Robolectric.buildActivity(PillListActivity.class,
                new Intent(Host.app(), PillListActivity.class).putExtra("changed_id", saved.getId())).setup().get();
        Host.idle();
        assertEquals("[Aspirin (1 unit)]", Host.rows(list).toString());
        assertNotNull(Host.alarms().peekNextScheduledAlarm());
        // The subtitle must also be set once the list has a pill.
        assertNotNull(list.getSupportActionBar().getSubtitle());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onTwoPanesTheNewPillJoinsTheList() {
        Host.startPillService();
        PillListActivity activity = Robolectric.setupActivity(PillListActivity.class);
        Host.idle();
        // On two panes, the add action opens the new pill form inside the list activity, since the
        // fields below are filled there.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        Host.idle();
        // Gives dose 3, hour 08:00 and lapse 2, with no end date.
        fill(activity, "Drops", "3", "08:00", "2", null);
        activity.findViewById(R.id.new_medication_button).performClick();
        Host.idle();
        assertEquals("[Drops (3 units)]", Host.rows(activity).toString());
        // Saving closes the pane and schedules the alarm without a separate trip through the list
        // intent.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.pill_container));
        assertNotNull(Host.alarms().peekNextScheduledAlarm());
    }

    @Test
    public void invalidInputShowsTheErrorAndSavesNothing() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // Each row breaks one field, in fill's order of name, dose, hour, lapse and end: an empty
        // name, a non-numeric dose, no hour, a lapse of 0 and an end date of yesterday.
        String[][] cases = {
            {"", "1", "08:00", "1", ""},
            {"Name", "one", "08:00", "1", ""},
            {"Name", "1", "", "1", ""},
            {"Name", "1", "08:00", "0", ""},
            {"Name", "1", "08:00", "1", SHORT.format(yesterday.getTime())},
        };
        for (String[] input : cases) {
            // A fresh activity is built for each case, so no earlier input carries over.
            NewPillActivity activity = Robolectric.setupActivity(NewPillActivity.class);
            fill(activity, input[0], input[1], input[2], input[3], input[4]);
            activity.findViewById(R.id.new_medication_button).performClick();
            assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertEquals("There are invalid parameters", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            assertTrue(Host.db().getMedications().isEmpty());
            // The dialog is dismissed so that, if the next case raised no dialog, the latest one
            // would not be showing and the check would fail.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
    }
}
