/*
 * Keeps process-wide state set once by configureGlobal from MainApplication.onCreate: the
 * analytics tracker, a debug-build flag and a donation flag. The send helpers wrap Google
 * Analytics hit builders around that tracker, so they need that configuration first. Two small
 * helpers shift the current time by the zone offset and format floats.
 */
package com.zallevio.pillbox.base;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;
import java.util.TimeZone;

import org.joda.time.DateTime;

public class Global {
	
	static ApplicationInfo appinfo = null;
	static boolean   debug_apk  = false;
    static Tracker tracker = null;
    /**
     * Public so billing code can set it right after a purchase.
     */
    static public boolean donation = false;
    
	static public void configureGlobal(ApplicationInfo info, Tracker analyticsTracker) {
		appinfo = info;
		tracker = analyticsTracker;
	    debug_apk  = ( (appinfo!=null) && ( (appinfo.flags&2) !=0) );
	    // Needs MainApplication's singleton, which onCreate assigns before calling this.
	    final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance().getApplicationContext());
	    // Debuggable builds count as donated regardless of the stored preference.
	    donation = debug_apk || pref.getBoolean("donation", false);
	}
	
    public static DateTime nowAsUtc() {    
    	// Shifts the current time by the offset of the default timezone
        final Calendar calendar = Calendar.getInstance();
        final TimeZone timeZone = calendar.getTimeZone();
        // Offset at this instant, so daylight saving counts; at UTC+2 it is 7,200,000 ms and the
        // result lies two hours ahead of the real instant.
        final long tzOffset = timeZone.getOffset(System.currentTimeMillis());
        return new DateTime(System.currentTimeMillis() + tzOffset);        
    }
	
	public static boolean inDebugApk() {
		return debug_apk;
	}
	
    public static Tracker getAnalyticsTracker() {
        return tracker;
    }
    
    public static void sendAnalyticsEvent(String cat, String action, String label) {
    	getAnalyticsTracker().send(new HitBuilders.EventBuilder().setCategory(cat).setAction(action).setLabel(label).build());
    }
    public static void sendAnalyticsEvent(String cat, String action, String label, long value) {
    	getAnalyticsTracker().send(new HitBuilders.EventBuilder().setCategory(cat).setAction(action).setLabel(label).setValue(value).build());
    }
    public static void sendAnalyticsScreen(String name) {
		getAnalyticsTracker().setScreenName(name);
    	getAnalyticsTracker().send(new HitBuilders.AppViewBuilder().build());        	
    }
    public static void sendAnalyticsVending(String orderid, String name, String sku, double price) {
		// Sends a transaction hit then an item hit with the same order id, both in EUR with
		// quantity one.
		getAnalyticsTracker().send(new HitBuilders.TransactionBuilder()
		    .setTransactionId(orderid)
		    .setAffiliation("Pillbox for Pebble Store")
		    .setRevenue(price)
		    .setTax(0)
		    .setShipping(0)
		    .setCurrencyCode("EUR")
		    .build());
		getAnalyticsTracker().send(new HitBuilders.ItemBuilder()
		    .setTransactionId(orderid)
		    .setName(name)
		    .setSku(sku)
		    .setPrice(price)
		    .setQuantity(1)
		    .setCurrencyCode("EUR")
		    .build());    			
    }
    
    public static boolean hasDonated() {
    	return donation;
    }
    
    public static String floatToString(float d) {
    	String ret;
    	// Whole values like 3.0 print as "3"; 2.5, or values beyond int range that the cast
    	// clamps, go through %s instead.
    	if(d==(int)d) {
    		ret = String.format("%d", (int) d);
    	} else {
    		ret = String.format("%s", d);
    	}
		return ret;
    }    
}
