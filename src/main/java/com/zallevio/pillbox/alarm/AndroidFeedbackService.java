/*
 * Receives the wakeful intent from PillAlarm, stores it statically, and opens AndroidFeedback,
 * which later completes that intent.
 */
package com.zallevio.pillbox.alarm;

import android.app.IntentService;
import android.content.Intent;

public class AndroidFeedbackService extends IntentService {
	
	/**
	 * Static so that AndroidFeedback.Stop can reach it; each new alarm overwrites it.
	 */
	public static Intent wakefull_intent = null;
	
	public AndroidFeedbackService() {
		super("AndroidFeedbackService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		wakefull_intent = intent;
		
		Intent myIntent = new Intent(this, AndroidFeedback.class);
		// NEW_TASK is required to start an activity from a service context.
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(myIntent);
	}

}
