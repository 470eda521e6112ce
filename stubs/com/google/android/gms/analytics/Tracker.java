/*
 * Stand-in for Play services analytics' Tracker: the tracker of one tracking id.
 */
package com.google.android.gms.analytics;

public class Tracker {
    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }
}
