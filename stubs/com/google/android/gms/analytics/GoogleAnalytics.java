/*
 * Stand-in for Google Analytics (an ad and analytics service, not served by the registries here):
 * only the members that Pillbox calls. It sends nothing anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    boolean dryRun;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }
}
