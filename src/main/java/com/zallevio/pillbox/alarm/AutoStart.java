/*
 * Starts PillService for any broadcast routed here; the service's onStartCommand then reschedules
 * the next dose alarm.
 */
package com.zallevio.pillbox.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoStart extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent pushIntent = new Intent(context, PillService.class);
		context.startService(pushIntent);
	}

}
