package com.fenvavel.libs.singleton;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class VolleySingleton {
	private static VolleySingleton instance = null;
	private RequestQueue mRequestQueue;
	private Context mContext;

	private VolleySingleton() {

	}

	/**
	 * Only the application context of the first call is kept; later contexts are ignored.
	 */
	public static synchronized VolleySingleton getInstance(Context context) {
		if (instance == null) {
			instance = new VolleySingleton();
			// The application context is kept so that no activity is held for the life of the
			// process.
			instance.mContext = context.getApplicationContext();
		}

		return(instance);
	}

	/**
	 * The queue is made once and shared by every caller.
	 */
	synchronized public RequestQueue getRequestQueue() {
		// Created on first use; the lock makes sure two threads get the same queue.
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(mContext);
		}

		return(mRequestQueue);
	}

	public <T> void addToRequestQueue(Request<T> request) {
		// Not synchronized itself, but it gets the queue through the synchronized getter.
		getRequestQueue().add(request);
	}
}
