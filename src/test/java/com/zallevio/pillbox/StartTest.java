package com.zallevio.pillbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevio.pillbox.alarm.AutoStart;
import com.zallevio.pillbox.alarm.PillService;
import com.zallevio.pillbox.info.PillInfoActivity;
import com.zallevio.pillbox.list.PillListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as the launcher does and prints what the list screen shows (README's start command). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsStoredPillsAndNextAlarm() {
        // MainApplication.onCreate asks for PillService; the host starts it and it schedules.
        assertEquals(PillService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
        Host.db().addSampleMedications();
        PillService service = Host.startPillService();
        assertNotNull(Host.alarms().getNextScheduledAlarm());

        PillListActivity activity = Robolectric.setupActivity(PillListActivity.class);
        Host.idle();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        System.out.println("Pillbox, next alarm: " + activity.getSupportActionBar().getSubtitle());
        String[] names = {"Zicam (2mg)", "Tylenol (325mg)", "Aspirin (500mg)"};
        assertEquals(names.length, list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            System.out.println("  " + row.getText());
            assertEquals(names[i], row.getText().toString());
            assertNotNull(row.getCompoundDrawables()[0]);
        }
        assertEquals(service.timeToNextAlarm(), activity.getSupportActionBar().getSubtitle());

        // On one pane a click opens the pill's info screen.
        Host.clickRow(activity, 2);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(PillInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(3, info.getIntExtra(PillInfoActivity.ARG_ITEM_ID, -1));
    }

    @Test
    public void bootStartsPillService() {
        shadowOf(Host.app()).clearStartedServices();
        new AutoStart().onReceive(Host.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(PillService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
    }
}
