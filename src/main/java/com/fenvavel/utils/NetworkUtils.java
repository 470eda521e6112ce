/*
 * Reports whether the device has an active network by asking ConnectivityManager;
 * isNetworkAvailable only delegates to isConnected.
 */
package com.fenvavel.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

	
	/**
	 * Check network connection
	 * 
	 * @param context
	 * @return boolean
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNW = cm.getActiveNetworkInfo();

		boolean res = false;
		// No active network gives false; otherwise a connection still being set up also counts as
		// connected.
		if (activeNW == null)
			res = false;
		else
			res = activeNW.isConnectedOrConnecting();

		return res;
		
	}
	
	public static boolean isNetworkAvailable(Context context) {
		return isConnected(context);
	}
}
