/*
 * Stand-in for Firebase Crash Reporting's FirebaseCrash: logs and reports go to android.util.Log.
 */
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    /** Writes the message to the log at the given priority (Log.DEBUG, Log.WARN, ...). */
    public static void logcat(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    /** Logs the throwable as an error. */
    public static void report(Throwable throwable) {
        Log.e(TAG, "report: " + throwable, throwable);
    }
}
