package com.zallevio.pillbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.zallevio.pillbox.alarm.PillService;
import com.zallevio.pillbox.base.DbHelper;
import com.zallevio.pillbox.base.Global;
import com.zallevio.pillbox.base.Pill;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** What the Android host does for the tests: runs PillService for bindService, and stores pills. */
public class Host {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static DbHelper db() {
        return new DbHelper(app());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** Creates and starts PillService, as MainApplication's startService does, and binds it. */
    public static PillService startPillService() {
        PillService service = Robolectric.buildService(PillService.class).create().startCommand(0, 1).get();
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), PillService.class), service.onBind(null));
        return service;
    }

    /** The local wall-clock minute from the epoch, as the `next` view counts it. */
    public static long nowMinute() {
        return Global.nowAsUtc().getMillis() / 60000;
    }

    /** Saves a pill whose first dose falls at minute `first` from the epoch (local wall clock). */
    public static Pill savePill(String name, long first, int lapse, Pill.LapseType lapseType, Integer endDay) {
        Pill pill = new Pill(Pill.Type.CAPSULE, Pill.Color.RED, name, 2, Pill.DoseType.UNIT,
                Period.minutes((int) (first % 1440)), lapse, lapseType, day((int) (first / 1440)),
                endDay == null ? null : day(endDay), null);
        db().saveNewMedication(pill);
        return pill;
    }

    /** Types into a form's text fields; null leaves a field as it is. */
    public static void fill(Activity activity, String name, String dose, String hour, String lapse, String end) {
        int[] ids = {R.id.edit_name, R.id.edit_dose, R.id.edit_hour, R.id.edit_lapse, R.id.edit_end};
        String[] texts = {name, dose, hour, lapse, end};
        for (int i = 0; i < ids.length; i++) {
            if (texts[i] != null) {
                ((TextView) activity.findViewById(ids[i])).setText(texts[i]);
            }
        }
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The pill list's rows as they show. */
    public static List<String> rows(Activity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return rows;
    }

    /** Clicks the list's row at this position, as a user would. */
    public static void clickRow(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    public static DateTime day(int day) {
        return new DateTime(0).plusDays(day);
    }
}
