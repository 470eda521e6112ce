/*
 * Keeps a daily token count in default shared preferences under "numToken", and the time of its
 * last reset under "tokenTimestamp". setup resets the count to the given number on first use, or
 * when the stored timestamp falls on a different calendar day in the local time zone. add1, minus1
 * and add change the stored count without touching the timestamp.
 */
package com.fenvavel.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;

public class TokenUtils {
	public static void setup(Context ctx, int numToken) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		int token = settings.getInt("numToken", -1);
		// A missing count reads as -1 and triggers a reset stamped with the current time.
		if ( token<0 ) {
			settings.edit()
			.putInt("numToken", numToken)
			.putLong("tokenTimestamp", System.currentTimeMillis())
			.apply();
		}

		long timestamp = settings.getLong("tokenTimestamp", 0);
		// A timestamp of 0 means none was saved. apply updates the in-memory values at once, so a
		// reset made just above is seen here with a nonzero timestamp and causes no second reset.
		if ( timestamp==0 ) {
			settings.edit()
			.putInt("numToken", numToken)
			.putLong("tokenTimestamp", System.currentTimeMillis())
			.apply();
		} else {
    		// Gets the calendar in the current time zone, with the current time.
    		Calendar clndrToday = Calendar.getInstance();
    		Calendar clndrPrev = Calendar.getInstance();
    		clndrToday.setTimeInMillis(System.currentTimeMillis());
    		clndrPrev.setTimeInMillis(timestamp);
    		// Test if calendar values match current day values
    		boolean sameDay = clndrToday.get(Calendar.YEAR) == clndrPrev.get(Calendar.YEAR)
    				&& clndrToday.get(Calendar.MONTH) == clndrPrev.get(Calendar.MONTH)
    				&& clndrToday.get(Calendar.DATE) == clndrPrev.get(Calendar.DATE) ;
    		// Comparing year, month and day of month makes the reset follow local midnight: a
    		// stamp from 23:59 resets at 00:01.
    		if ( !sameDay )
    			settings.edit()
    			.putInt("numToken", numToken)
    			.putLong("tokenTimestamp", System.currentTimeMillis())
    			.apply();
		}
	}
	
	public static void add1(Context ctx) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		// A missing count is treated as 0, so add1 before setup stores 1.
		int token = settings.getInt("numToken", 0);
		token++;
		settings.edit().putInt("numToken", token).apply();
	}
	
	public static void minus1(Context ctx) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		// No lower bound is kept: minus1 from 0 stores -1.
		int token = settings.getInt("numToken", 0);
		token--;
		settings.edit().putInt("numToken", token).apply();
	}
	
	public static void add(Context ctx, int numToken) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
		int token = settings.getInt("numToken", 0);
		// A negative numToken subtracts from the count.
		token += numToken;
		settings.edit().putInt("numToken", token).apply();
	}
}
