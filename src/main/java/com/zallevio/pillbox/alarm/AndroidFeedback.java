/*
 * Prompts the user for a due dose. On start the activity binds to PillService, and on connection
 * it registers itself with the service. It then either opens the watch app through the service's
 * PebbleFeedback or posts a notification and plays a ringtone. In both cases it also shows a
 * dialog that cannot be dismissed without an answer. Each button passes the answer to PillService,
 * which calls back Stop to dismiss the dialog, finish the activity and release the wake lock held
 * for the intent that AndroidFeedbackService stored. Because of that, the activity must be
 * launched by that service.
 */
package com.zallevio.pillbox.alarm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.getpebble.android.kit.PebbleKit;
import com.zallevio.pillbox.R;
import com.zallevio.pillbox.base.Global;

public class AndroidFeedback extends Activity {

	/**
	 * True from onServiceConnected until onStop or onServiceDisconnected, so unbindService only
	 * runs for a connection that is actually held.
	 */
	boolean mBound = false;
	/**
	 * Set only on connection; createFeedbackDialog and Stop dereference it, so both require the
	 * service to be connected first.
	 */
	public PillService mService;
	/**
	 * Null until the first connection, so it also marks that the notification and prompt have
	 * already been issued.
	 */
	AlertDialog alert_dialog;
	/**
	 * Set in onCreate and used as the Context for preferences, the notification and the dialog
	 * builder.
	 */
	Activity m_service_activity;

	@Override
	protected void onStart() {
		super.onStart();
		Global.sendAnalyticsScreen("feedback");

		Intent intent = new Intent(this, PillService.class);
		// BIND_AUTO_CREATE creates PillService if it is not running; all alerting waits for
		// onServiceConnected.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Unbinding a connection that was never made or was already released would throw, hence
		// the flag.
		if (mBound) {
			unbindService(mConnection);
			mBound = false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_service_activity = this;
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			PillService.LocalBinder binder = (PillService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;

			// Registration lets PillService route the user's answer to Stop on this activity
			// instead of only closing the watch app.
			mService.setAndroidFeedback(AndroidFeedback.this);

			// A rebind after onStop finds the prompt of the first connection still showing.
			if (alert_dialog != null)
				return;

			Context c = m_service_activity;
			
			// With a watch connected, the only extra alert is the watch app; the notification and
			// ringtone are skipped, but the dialog below is still shown.
			if (PebbleKit.isWatchConnected(c)) {
				Global.sendAnalyticsEvent("service", "feedback", "pebble");
				mService.pf.Start();
			} else {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
				// Defaults to true, so notifications are on until the user turns them off.
				boolean new_medication = sharedPref.getBoolean("notifications_new_medication", true);
				if (new_medication) {
					Global.sendAnalyticsEvent("service", "feedback", "notification");
					
			        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(c);
			        mBuilder.setSmallIcon(R.drawable.ic_stat_new_pill);
			        mBuilder.setContentTitle(c.getResources().getString(R.string.alarm_notification_header));
			        
			        // Reads the dose that PillAlarm cached statically; it must be non-null when
			        // the alarm fires.
			        String msgtxt = String.format(c.getResources().getString(R.string.alarm_notification_textformat), mService.getNextPill().name);
			        mBuilder.setContentText(msgtxt);
			        
			        mBuilder.setAutoCancel(true);

			        // Vibration defaults to on; either way the notification keeps the default
			        // lights.
			        boolean vibrate = sharedPref.getBoolean("notifications_new_medication_vibrate", true);
			        if (vibrate) {
			        	mBuilder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
					} else {
						mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);
					}
			        
					String alarm_sound = sharedPref.getString("notifications_new_medication_ringtone", "");
					// The ringtone is played directly instead of through the notification
					mBuilder.setSound(null);
					RingtoneManager.getRingtone(c, Uri.parse(alarm_sound)).play();

			        // Gets an instance of the NotificationManager service
			        NotificationManager mNotificationManager =
			            (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

			        // Builds the notification and issues it.
			        int mId = 0;
					// A fixed id of 0 makes each new alarm replace the previous notification, and
					// PillService's cancelAll removes it after an answer.
					mNotificationManager.notify(mId, mBuilder.build());
				}
			}

			// Runs after both branches, so the dialog appears whether the alert went to the watch
			// or to a notification.
			alert_dialog = createFeedbackDialog(m_service_activity);
			alert_dialog.show();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; mService keeps its reference.
			mBound = false;
		}
	};

	/**
	 * The message uses the same format string as the notification text. setCancelable(false) stops
	 * the back key from closing it, so one of three buttons must be chosen. Each button passes
	 * false so the service logs the dialog as the source.
	 */
	public AlertDialog createFeedbackDialog(Activity p_thisacty) {
		AlertDialog.Builder builder = new AlertDialog.Builder(p_thisacty);

		builder.setMessage(
				String.format(p_thisacty.getResources().getString(
						R.string.alarm_notification_textformat),
						mService.getNextPill().name))
				.setTitle(
						p_thisacty.getResources().getString(
								R.string.alarm_dialog_choose))
				.setCancelable(false)

				.setPositiveButton(
						p_thisacty.getResources().getString(
								R.string.alarm_dialog_accept),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int id_dialog) {
								mService.onOptionOk(false);
							}
						})
				.setNegativeButton(
						p_thisacty.getResources().getString(
								R.string.alarm_dialog_decline),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int id_dialog) {
								mService.onOptionCancel(false);
							}
						})
				.setNeutralButton(
						p_thisacty.getResources().getString(
								R.string.alarm_dialog_postpone),
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int id_dialog) {
								mService.onOptionPostpone(false);
							}
						});

		return builder.create();
	}

	/**
	 * Called by PillService after an answer. The dialog is dismissed before finish so its window
	 * is not left attached to a finished activity. overridePendingTransition(0,0) suppresses the
	 * closing animation.
	 */
	public void Stop() {
		
		mService.pf.Stop();
		
		alert_dialog.dismiss();
		
		finish();
		
    	overridePendingTransition(0,0);
		
		// Pairs with startWakefulService in PillAlarm.onReceive; it releases the wake lock kept
		// since the alarm fired.
		PillAlarm.completeWakefulIntent(AndroidFeedbackService.wakefull_intent);
	}
	
}
