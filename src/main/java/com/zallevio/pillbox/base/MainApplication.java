/*
 * Application entry point that sets up shared state before any component runs: it records itself
 * as a singleton, sets Joda time zones to the UTC-only provider, writes default preferences,
 * builds the analytics tracker, passes it to Global and starts PillService.
 */
package com.zallevio.pillbox.base;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.zallevio.pillbox.R;
import com.zallevio.pillbox.alarm.PillService;

public class MainApplication extends Application {
	
    private static MainApplication singleton;
	
    public static MainApplication getInstance(){
        return singleton;
    }	
 	
    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first because Global.configureGlobal and Pill read state through getInstance.
        singleton = this;        
		System.setProperty("org.joda.time.DateTimeZone.Provider","org.joda.time.tz.UTCProvider");
        final boolean readAgain = false;
        // With readAgain false, defaults are applied only if they have not been set before, so
        // user choices are kept.
        PreferenceManager.setDefaultValues(this, R.xml.pref_general, readAgain);
        
		Tracker tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId));
		tracker.enableAdvertisingIdCollection(true);      
        
        if (getResources().getBoolean(R.bool.ga_reportUncaughtExceptions)) {
            // Chains the previous default handler so crashes are still handled after being
            // reported.
            final Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(tracker, Thread.getDefaultUncaughtExceptionHandler(), this);
            Thread.setDefaultUncaughtExceptionHandler(myHandler);
        }
        if( (getApplicationInfo() != null)&&( (getApplicationInfo().flags&ApplicationInfo.FLAG_DEBUGGABLE)!= 0) ) {
            GoogleAnalytics.getInstance(this).setDryRun(true);        	
        }
        Global.configureGlobal(getApplicationInfo(),tracker);
        
        Intent startServiceIntent = new Intent(getApplicationContext(), PillService.class);
        startService(startServiceIntent);
        
    }
}
