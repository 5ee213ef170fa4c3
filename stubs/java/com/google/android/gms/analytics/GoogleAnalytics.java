// Stand-in for Google Analytics v3 (not served here): hands out trackers that log their hits.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics instance = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return instance;
    }

    public void setDryRun(boolean dryRun) {
    }

    public void setLocalDispatchPeriod(int seconds) {
    }

    /**
     * The SDK reads tracker settings from this resource; this ignores it.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
