/*
 * Resets one law book, named by the kitab extra, so that it is downloaded again. It deletes the
 * laws rows tagged with that kitab, sets its status_ preference to false, and sends a local
 * broadcast on AppConfig.BROADCAST_CHANNEL. It then starts VolleyDownloadLaw for the same kitab
 * with verbose mode off.
 */
package com.fenvavel.laws.id.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.fenvavel.laws.id.AppConfig;
import com.fenvavel.laws.id.R;
import com.google.firebase.crash.FirebaseCrash;

public class ResetLaw extends IntentService {
    private static final String TAG = "ResetLaw";

    public ResetLaw() {
        super("ResetLaw");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String kitab=intent.getStringExtra("kitab");
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG+".onHandleIntent() kitab:"+kitab);
        // A null or empty kitab ends the call before any row, preference or broadcast is touched.
        if (kitab==null || kitab.equals("")) return;

        Uri uri=Uri.parse("content://"+getString(R.string.content_provider_authority)+"/laws");
        getContentResolver().delete(uri,"tag_kitab=?",new String[]{kitab});

        SharedPreferences settings = PreferenceManager.
                getDefaultSharedPreferences(getApplicationContext());
        // The preference key drops the spaces from the kitab. For example, "two words" becomes
        // "status_twowords".
        settings.edit().putBoolean("status_"+kitab.replace(" ",""), false).apply();

        // The broadcast uses the downloaded-event code and message even though the rows were just
        // deleted. It is sent before the download service is started.
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(AppConfig.BROADCAST_CHANNEL);
        // An item event carries the kitab in the "item" extra.
        intentBroadcast.putExtra("code", AppConfig.BROADCAST_EVENT_LAW_DOWNLOADED);
        intentBroadcast.putExtra("message", kitab+" "+getString(R.string.downloaded));
        intentBroadcast.putExtra("item", kitab);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentBroadcast);
        // Verbose mode is passed as false, and the same kitab name is handed on unchanged.
        startService(new Intent(getApplicationContext(),VolleyDownloadLaw.class)
                .putExtra("kitab",kitab)
                .putExtra("verboseMode",false));
    }
}
