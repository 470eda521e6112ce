/*
 * Downloads one law text named by the "kitab" intent extra and hands it to VolleyInstallLaw.
 * onHandleIntent builds the URL from two Remote Config strings plus that name, queues a GET on the
 * shared Volley queue and returns. The outcome arrives later in onResponse or onErrorResponse,
 * which this class implements itself. A body is saved to a randomly named private file, and that
 * file name is passed on with the verbose flag. Progress and failure text reach in-process
 * receivers as local broadcasts on ACTION, while failures also go to crash reporting.
 */
package com.fenvavel.laws.id.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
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
import com.fenvavel.libs.singleton.VolleySingleton;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class VolleyDownloadLaw extends IntentService implements Response.Listener<String>, Response.ErrorListener {
    private static String TAG = "VolleyDownloadLaw";
    public static final String ACTION = "com.fenvavel.laws.events.downloaded";

    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * Copied from the intent in onHandleIntent, where it defaults to true, and read later by the
     * callbacks to decide whether failures are broadcast.
     */
    boolean bVerboseMode = true;

    public VolleyDownloadLaw() {
        super(TAG);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onHandleIntent(Intent intent) {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);
        // The XML defaults make getString return a value before any fetch, and no fetch is started
        // here.
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        // The two strings are joined with no separator, so any slash between them has to be part
        // of the config values themselves.
        String urlDownload = mFirebaseRemoteConfig.getString("server_base")+
                mFirebaseRemoteConfig.getString("url_download");

        bVerboseMode = intent.getBooleanExtra("verboseMode",true);

        // kitab is required: a null value reaches replace below and throws NullPointerException.
        String kitab = intent.getStringExtra("kitab");
        // This start message is sent whatever the verbose flag says, unlike the failure messages.
        broadcastMessage(0, getString(R.string.downloading) + " " + kitab);
        // Only spaces are escaped, so a name "a b" gives base/a%20b, and other reserved characters
        // pass through unchanged.
        StringRequest request = new StringRequest(
            Request.Method.GET,
            urlDownload + "/" + kitab.replace(" ","%20"), //supply params as url components NOT as Map
            this,
            this);

        // Queuing does not block, so the callbacks run after onHandleIntent has already returned.
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request);

    }

    /**
     * Local broadcasts stay inside the app process, and code is 0 for every message here.
     * VolleyDownloadLaws uses the same action string, so one receiver hears both services.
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
        if(response == null) {
            if(bVerboseMode) broadcastMessage(0,
                    getString(R.string.download_failed) + "\n" + "null response from server");
            FirebaseCrash.logcat(Log.DEBUG,TAG,TAG+".onResponse() response:null");
        }
        else {
            //save to local file
            String savedFilename = String.valueOf(new Random().nextInt(1000000));
            FileOutputStream fos;
            try {
                // The name is a random decimal integer from 0 to 999999, e.g. "48213".
                // MODE_PRIVATE replaces any existing file of that name.
                fos = openFileOutput(savedFilename, Context.MODE_PRIVATE);
                try {
                    fos.write(response.getBytes());
                } finally {
                    // Closing in finally releases the stream even when write throws. That
                    // IOException still reaches the outer catch, so the install service is not
                    // started.
                    fos.close();
                }
                // Only the file name and the verbose flag are passed, not the downloaded content.
                Intent i = new Intent(getApplicationContext(),VolleyInstallLaw.class);
                i.putExtra("file",savedFilename);
                i.putExtra("verboseMode",bVerboseMode);
                startService(i);
            }
            catch (IOException e) {
                if(bVerboseMode) broadcastMessage(0,
                        getString(R.string.download_failed) + "\n" + e.getClass().getName() + "\n" + e.getMessage());
                FirebaseCrash.report(e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onErrorResponse(VolleyError e) {
        // A null error is only logged at debug level, not reported as a crash.
        if(e == null) {
            if (bVerboseMode)
                broadcastMessage(0, getString(R.string.download_failed) + "\nVolleyError null");
            FirebaseCrash.logcat(Log.DEBUG,TAG,TAG+".onErrorResponse() e:null");
        } else {
            // Volley's NoConnectionError extends NetworkError, so it must be tested before the
            // NetworkError branch to keep its own message. An error matching none of these types
            // is neither broadcast nor reported.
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
}
