/*
 * Keeps one shared instance of this class, holding a Context and a lazily created Google Analytics
 * Tracker. Both getters are synchronized, so concurrent callers cannot create a second instance or
 * a second tracker.
 */
package com.fenvavel.libs.singleton;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsSingleton {
	private static AnalyticsSingleton instance = null;
	private Tracker mTracker;
	private Context mContext;

	private AnalyticsSingleton() {

	}

	public static synchronized AnalyticsSingleton getInstance(Context context) {
		if (instance == null) {
			instance = new AnalyticsSingleton();
			// Only the first caller's context is kept. Contexts passed on later calls are ignored.
			instance.mContext = context;
		}

		return(instance);
	}

	/**
	 * The tracker is built once from the first resId. Later calls return that same tracker
	 * whatever resId they pass.
	 */
	synchronized public Tracker getTracker(int resId) {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(mContext);
			mTracker = analytics.newTracker(mContext.getResources().getString(resId));
		}

		return(mTracker);
	}
}
