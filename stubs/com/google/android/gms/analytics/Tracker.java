/*
 * Stand-in for Google Analytics' Tracker: a hit is written to the log, never sent.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private final String trackingId;
    private boolean advertisingIdCollection;
    private String screenName;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Only logs the hit; the real Tracker queues it to be sent to Google Analytics.
     */
    public void send(Map<String, String> hit) {
        Log.i("Analytics", trackingId + (analytics.dryRun ? " (dry run)" : "") + " screen=" + screenName
                + " adId=" + advertisingIdCollection + " " + hit);
    }
}
