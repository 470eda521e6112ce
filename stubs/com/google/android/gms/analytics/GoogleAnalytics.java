/*
 * Stand-in for Play services analytics' GoogleAnalytics: makes trackers; nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;
    private final Context mContext;

    private GoogleAnalytics(Context context) {
        mContext = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * The returned tracker has no send method, unlike the library's Tracker.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
