/*
 * Schedules the dose alarm and starts the feedback flow when it fires. All three scheduling
 * methods build the same PendingIntent (request code 0 and the same explicit intent), so each call
 * replaces any earlier alarm. The static next_pill is loaded from DbHelper and read by PillService
 * and the watch code. When the alarm fires, onReceive starts AndroidFeedbackService while holding
 * a wake lock.
 */
package com.zallevio.pillbox.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.zallevio.pillbox.base.DbHelper;
import com.zallevio.pillbox.base.NextPill;

import org.joda.time.format.DateTimeFormat;

public class PillAlarm extends WakefulBroadcastReceiver {
	
	/**
	 * Static so that the instance held by PillService and the instance the system creates for
	 * onReceive share it; postponing changes this object in place.
	 */
	static NextPill next_pill = null;
	
	static NextPill getNextPill() {
		return next_pill;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service_intent = new Intent(context, AndroidFeedbackService.class);
		// The wake lock taken here lasts until completeWakefulIntent runs in AndroidFeedback.Stop.
		startWakefulService(context, service_intent);
	}

	public void setNextAlarm(Context context) {

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, PillAlarm.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

		DbHelper db = new DbHelper(context);

		next_pill = db.getNextPillInTime();
		if (next_pill != null) {
			// The dose's local date-time fields are read in the JVM's default zone, so a dose due
			// at 08:00 fires at 08:00 device time.
			long t = next_pill.time.toLocalDateTime()
					.toDate().getTime();
			am.set(AlarmManager.RTC_WAKEUP, t, pi);
		} else {
			// With no dose left, any pending alarm is removed.
			am.cancel(pi);
		}
	}

	/**
	 * Does not reload next_pill, so the postponed dose and its incremented count stay cached.
	 */
	public void setNextPostponedAlarm(Context context) {

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, PillAlarm.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

		// Debuggable builds postpone by 60000 ms (1 minute), which shortens testing.
		if(context.getApplicationInfo() != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, pi);
		} else {
			// Se pospone 15 min.
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 900000, pi);
		}
	}
	
	/**
	 * Reloads the next dose and, if one exists, fires the alarm at once instead of at its due
	 * time.
	 */
	public void setNextAlarmNow(Context context) {
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, PillAlarm.class);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

		DbHelper db = new DbHelper(context);

		next_pill = db.getNextPillInTime();
		if (next_pill != null) {
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pi);
		} else {
			am.cancel(pi);
		}
	}
	
	/**
	 * Formats the time as day-month-year with 24-hour time, or returns null when no dose is
	 * cached.
	 */
	public String getAlarmTime() {
		if(next_pill != null) {
			return DateTimeFormat.forPattern("dd-MM-yyyy HH:mm:ss").print(next_pill.time);
		} else {
			return null;
		}
	}
}
