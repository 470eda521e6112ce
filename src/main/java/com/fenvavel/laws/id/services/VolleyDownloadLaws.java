/*
 * Queues downloads of each law not yet flagged as downloaded and hands every body to
 * VolleyInstallLaw. onHandleIntent reads the verbose flag, sets Remote Config defaults and calls
 * loadFromFirebase, which listens on the "laws" node of Realtime Database. onDataChange then
 * removes that listener, checks a per-law flag in the default SharedPreferences and queues one GET
 * per unflagged law on the shared Volley queue. Successful bodies go to random private files
 * passed to VolleyInstallLaw, while errors go to crash reporting and, in verbose mode, to local
 * broadcasts on ACTION. loadFromDB builds the same kind of requests from a content-provider query
 * instead.
 */
package com.fenvavel.laws.id.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fenvavel.laws.id.R;
import com.fenvavel.laws.id.models.Laws;
import com.fenvavel.libs.singleton.VolleySingleton;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class VolleyDownloadLaws extends IntentService implements Response.Listener<String>, Response.ErrorListener, ValueEventListener {
    private static String TAG = "VolleyDownloadLaws";
    public static final String ACTION = "com.fenvavel.laws.events.downloaded";

    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * Stays false unless the starting intent sets verboseMode, including when the intent is null.
     */
    boolean bVerboseMode = false;

    public VolleyDownloadLaws() {
        super(TAG);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            bVerboseMode = intent.getBooleanExtra("verboseMode", false);
        }

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);
        // The defaults must be in place before onDataChange or loadFromDB read the URL strings.
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        // The downloads start later in onDataChange, after this method has returned.
        loadFromFirebase();
    }

    /**
     * Sends one request per provider row whose delivery_status is "0". It reads
     * mFirebaseRemoteConfig, so onHandleIntent must have run first.
     */
    public void loadFromDB() {
        String urlDownload = mFirebaseRemoteConfig.getString("server_base") +
                mFirebaseRemoteConfig.getString("url_download");

        Uri uri = Uri.parse("content://" + getResources().getString(R.string.content_provider_authority) + "/products");
        ContentResolver contentResolver = getContentResolver();
        // The "random()" sort order is passed to the provider, asking for rows in random order, so
        // the queue order can differ from call to call.
        Cursor cursor = contentResolver.query(
                uri,
                new String[]{"_id", "_name"},
                "delivery_status=?",
                new String[]{"0"},
                "random()"
        );

        // A null cursor is logged and, in verbose mode, broadcast, but an empty cursor is only
        // logged.
        if (cursor == null) {
            FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".onHandleIntent() cursor:null. preventing crash ...");
            if (bVerboseMode) broadcastMessage(0, "query failed. cursor null");
        } else {
            if (cursor.getCount() == 0) {
                FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".onHandleIntent() cursor.getCount():0. preventing crash ...");
            } else {
                boolean bFirstRecordFound = cursor.moveToFirst();
                if (!bFirstRecordFound) {
                    FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".onHandleIntent() cursor.moveToFirst:fail. preventing crash ...");
                    if (bVerboseMode) broadcastMessage(0, "query catalog failed. cannot find first record");
                } else {
                    // Walks every row from the first. With 3 rows, 3 requests are queued, and the
                    // loop ends when moveToNext steps past the last row.
                    while (!cursor.isAfterLast()) {
                        String kitab =
                                cursor.getString(cursor.getColumnIndex("_name"));
                        StringRequest request = new StringRequest(
                                Request.Method.GET,
                                urlDownload + "/" + kitab.replace(" ", "%20"), //supply params as url components NOT as Map
                                this,
                                this);
                        //track queue
                        request.setTag(kitab);
                        FirebaseCrash.logcat(Log.DEBUG,TAG,TAG+".onHandleIntent() addQueue(" + kitab +")");
                        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
                        cursor.moveToNext();
                    }
                }
            }
            // Reached on every non-null cursor path, after all requests are queued.
            cursor.close();
        }
    }

    public void loadFromFirebase(){
        DatabaseReference lawsRef =
                FirebaseDatabase.getInstance().getReference("laws");
        // keepSynced keeps a local copy of this node up to date, so the listener can be answered
        // from the on-device cache.
        lawsRef.keepSynced(true);
        //perform query
        lawsRef.addValueEventListener(this); //work on onDataChange(), which then removes the listener
    }

    /**
     * Same action string as VolleyDownloadLaw, and code is 0 for every message.
     */
    private void broadcastMessage(int code, String message){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION);
        broadcastIntent.putExtra("code",code);
        broadcastIntent.putExtra("message",message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onResponse(String response) {
        // An empty body is treated like a null one, so nothing is saved or installed for it, and
        // the event is logged at warning level.
        if(response == null || response.length() == 0) {
            if(bVerboseMode) {
                broadcastMessage(0,
                        getString(R.string.download_failed) + "\n" + "null response from server");
            }
            FirebaseCrash.logcat(Log.WARN,TAG,TAG+".onResponse() response:null");
        }
        else {
            //save to local file
            String savedFilename = String.valueOf(new Random().nextInt(1000000));
            FileOutputStream fos;
            try {
                // Same random naming as VolleyDownloadLaw: an integer from 0 to 999999, written
                // with MODE_PRIVATE.
                fos = openFileOutput(savedFilename, Context.MODE_PRIVATE);
                try {
                    fos.write(response.getBytes());
                } finally {
                    fos.close();
                }
                Intent i = new Intent(getApplicationContext(), VolleyInstallLaw.class);
                i.putExtra("file", savedFilename);
                i.putExtra("verboseMode", bVerboseMode);
                startService(i);
            }
            catch (IOException e) {
                // A write failure here is only reported and never broadcast, even in verbose mode.
                FirebaseCrash.report(e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError e) {
        if(e == null) {
            if (bVerboseMode)
                broadcastMessage(0, getString(R.string.download_failed) + "\nVolleyError null");
            FirebaseCrash.logcat(Log.DEBUG,TAG,TAG+".onErrorResponse() e:null");
        } else {
            // NoConnectionError is tested before its superclass NetworkError so that it keeps its
            // own message. An error type not listed is neither broadcast nor reported.
            if (e instanceof NoConnectionError) {
                if (bVerboseMode)
                    broadcastMessage(0, getString(R.string.download_failed) + "\n" + getString(R.string.no_connection) +
                            ( e.getMessage() == null ? "" : "\n" + e.getMessage()));
                FirebaseCrash.report(e);
                e.printStackTrace();
            } else if (e instanceof TimeoutError) {
                if (bVerboseMode)
                    broadcastMessage(0, getString(R.string.download_failed) + "\n" + getString(R.string.connection_timeout) +
                            ( e.getMessage() == null ? "" : "\n" + e.getMessage()));
                FirebaseCrash.report(e);
                e.printStackTrace();
            } else if (e instanceof AuthFailureError) {
                if (bVerboseMode)
                    broadcastMessage(0, getString(R.string.download_failed) + "\n" + getString(R.string.authentication_failure) +
                            ( e.getMessage() == null ? "" : "\n" + e.getMessage()));
                FirebaseCrash.report(e);
                e.printStackTrace();
            } else if (e instanceof ServerError) {
                if (bVerboseMode)
                    broadcastMessage(0, getString(R.string.download_failed) + "\n" + getString(R.string.server_error)+
                            ( e.getMessage() == null ? "" : "\n" + e.getMessage()));
                FirebaseCrash.report(e);
                e.printStackTrace();
            } else if (e instanceof NetworkError) {
                if (bVerboseMode)
                    broadcastMessage(0, getString(R.string.download_failed) + "\n" + getString(R.string.network_error)+
                            ( e.getMessage() == null ? "" : "\n" + e.getMessage()));
                FirebaseCrash.report(e);
                e.printStackTrace();
            } else if (e instanceof ParseError) {
                if (bVerboseMode)
                    broadcastMessage(0, getString(R.string.download_failed) + "\n" + getString(R.string.parse_error)+
                            ( e.getMessage() == null ? "" : "\n" + e.getMessage()));
                FirebaseCrash.report(e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDataChange(DataSnapshot snapshot) {
        // Once per start: the service stops after onHandleIntent, and each start adds a listener.
        snapshot.getRef().removeEventListener(this);
        // The URL is read here, not in onHandleIntent, so that config values fetched since then
        // are picked up.
        String urlDownload = mFirebaseRemoteConfig.getString("server_base")+
                mFirebaseRemoteConfig.getString("url_download");

        // Holds the per-law download flags that decide which laws are queued below.
        SharedPreferences settings =
                PreferenceManager.getDefaultSharedPreferences(this);
        // A child that does not map to Laws makes law null and throws at getName; a law without a
        // name is skipped, as the catalog list does.
        for (DataSnapshot postSnapshot: snapshot.getChildren()) {
            Laws law = postSnapshot.getValue(Laws.class);
            String kitab = law.getName();
            if (kitab == null) {
                continue;
            }
            // The key is the name with spaces removed, so "a b" is looked up as "status_ab". A
            // missing key reads false, so that law is queued.
            boolean isDownloaded =
                    settings.getBoolean("status_"+kitab.replace(" ",""),false);
            if (!isDownloaded) {
                StringRequest request = new StringRequest(
                        Request.Method.GET,
                        urlDownload + "/" + kitab.replace(" ", "%20"), //supply params as url components NOT as Map
                        this,
                        this);
                //track queue
                request.setTag(kitab);
                FirebaseCrash.logcat(Log.DEBUG,TAG,TAG+".onDataChange() addQueue("+kitab+")");
                // Each request goes to the shared queue, so several laws can download at the same
                // time and their responses arrive in any order.
                VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);
            }
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        // On cancellation nothing is queued and no broadcast is sent; only an error-level log
        // entry is written.
        FirebaseCrash.logcat(Log.ERROR,TAG,TAG + ".FirebaseDatabase.onCancelled() error:"+databaseError.getMessage());
    }

}
