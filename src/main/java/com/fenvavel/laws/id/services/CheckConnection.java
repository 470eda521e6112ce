/*
 * Runs a one-shot server reachability check on the service's worker thread. It reads the ping
 * address from Firebase Remote Config and checks the device's active network. If the network is
 * usable, it queues a GET through the shared Volley queue, with this service as both the success
 * and the error listener. The outcome arrives later in onResponse or onErrorResponse, which turn
 * it into long toasts. Toasts go through a Handler created in onCreate, so toastMessage depends on
 * onCreate having run first.
 */
package com.fenvavel.laws.id.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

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

public class CheckConnection extends IntentService
        implements Response.ErrorListener, Response.Listener<String> {

    /**
     * Used as the log tag and as the prefix of every logged message.
     */
    static final String TAG = "CheckConnection";

    /**
     * Stays null until onCreate runs. It is created there rather than in onHandleIntent so that it
     * is bound to the thread that runs onCreate, not to the IntentService worker thread.
     */
    Handler mHandler=null;

    public CheckConnection() {
        super("CheckConnection");
    }

    /**
     * Callable from the worker thread: the text is captured as a final variable and shown later,
     * when the posted Runnable runs on the Handler's thread.
     */
    public void toastMessage(final String message){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CheckConnection.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onCreate(){
        super.onCreate();
        mHandler=new Handler();
    }

    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    @Override
    protected void onHandleIntent(Intent intent) {
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG+".onHandleIntent() start.");

        // The settings come from an unmodified builder, and the XML defaults supply any key the
        // active config lacks. No fetch is started here, so getString returns only values already
        // active or those defaults.
        mFirebaseRemoteConfig=FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings=new FirebaseRemoteConfigSettings.Builder().build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        // The two values are joined with no separator, so the base must end with, or the path must
        // start with, a slash for the URL to be well formed.
        String urlPing=mFirebaseRemoteConfig.getString("server_base")+mFirebaseRemoteConfig.getString("url_ping");
        ConnectivityManager cm =
             (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null result means the device has no default network, so the check stops after a toast
        // and a warning.
        NetworkInfo activeNW = cm.getActiveNetworkInfo();
        if (activeNW == null) {
            toastMessage(getString(R.string.no_active_network_device));
            FirebaseCrash.logcat(Log.WARN, TAG, TAG+".onHandleIntent() "+
                    getString(R.string.no_active_network_device));
            return;
        }

        // A network that is still connecting is accepted as well as one that is fully connected.
        boolean isConnection=activeNW.isConnectedOrConnecting();
        if (!isConnection){
            toastMessage(getString(R.string.network_not_connected));
            FirebaseCrash.logcat(Log.WARN, TAG, TAG+".onHandleIntent() "+
                    getString(R.string.network_not_connected));
            return;

        }

        toastMessage("Network connected via " + activeNW.getTypeName()+" "+activeNW.getSubtypeName()+
                ". contacting server...");
        Log.d(TAG,"Network connected " + activeNW.getTypeName()+" "+activeNW.getSubtypeName()+
                ". contacting server...");

        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG+".onHandleIntent urlPing:"+urlPing);
        // The service is passed twice: once as the String success listener and once as the error
        // listener.
        StringRequest request = new StringRequest(Request.Method.GET,urlPing,this,this);
        VolleySingleton.getInstance(getApplicationContext()).getRequestQueue().add(request);
    }

    /**
     * The subclass checks run in this order; any other VolleyError type is shown with its class
     * name. A null error gets its own message.
     */
    @Override
    public void onErrorResponse(VolleyError e) {
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG+".onErrorResponse() start.");
        // This test must stay first, because the final else calls e.getClass() and would throw on
        // a null error.
        if (e==null) {
            toastMessage(getString(R.string.download_failed) + "\n" +
                    "VolleyError null");
            FirebaseCrash.logcat(Log.ERROR, TAG, TAG+".onErrorResponse() e:null");
        } else if (e instanceof NoConnectionError) {
            toastMessage(getString(R.string.download_failed) + "\n" +
                    getString(R.string.no_connection) +
                    ((e.getMessage()==null)?"":("\n"+e.getMessage())));
            FirebaseCrash.report(e);
            e.printStackTrace();
        } else if (e instanceof TimeoutError) {
            toastMessage(getString(R.string.download_failed) + "\n" +
                    getString(R.string.connection_timeout) +
                    ((e.getMessage()==null)?"":("\n"+e.getMessage())));
            FirebaseCrash.report(e);
            e.printStackTrace();
        } else if (e instanceof AuthFailureError) {
            toastMessage(getString(R.string.download_failed) + "\n" +
                    getString(R.string.authentication_failure) +
                    ((e.getMessage()==null)?"":("\n"+e.getMessage())));
            FirebaseCrash.report(e);
            e.printStackTrace();
        } else if (e instanceof ServerError) {
            toastMessage(getString(R.string.download_failed) + "\n" +
                    getString(R.string.server_error) +
                    ((e.getMessage()==null)?"":("\n"+e.getMessage())));
            FirebaseCrash.report(e);
            e.printStackTrace();
        } else if (e instanceof NetworkError) {
            toastMessage(getString(R.string.download_failed) + "\n" +
                    getString(R.string.network_error) +
                    ((e.getMessage()==null)?"":("\n"+e.getMessage())));
            FirebaseCrash.report(e);
            e.printStackTrace();
        } else if (e instanceof ParseError) {
            toastMessage(getString(R.string.download_failed) + "\n" +
                    getString(R.string.parse_error) +
                    ((e.getMessage()==null)?"":("\n"+e.getMessage())));
            FirebaseCrash.report(e);
            e.printStackTrace();
        } else {
            toastMessage(getString(R.string.download_failed) + "\n" + e.getClass().getName() +
                    ((e.getMessage()==null)?"":("\n"+e.getMessage())));
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onResponse(String responseText) {
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG+".onResponse() response:"+responseText);
        // A valid reply is exactly one character. For example, "0" passes, while "" or "10" is
        // rejected and the actual length is shown.
        if (responseText.length()!=1) {
            toastMessage("Invalid Server Response. Response length:"+responseText.length());
            FirebaseCrash.logcat(Log.WARN, TAG, TAG+".onResponse() response.length!=1");
            return;
        }

        int responseCode;
        try {
            // A single non-digit character such as "x" or "-" makes parseInt throw. Any value that
            // gets past this point is therefore 0 to 9.
            responseCode=Integer.parseInt(responseText);
        } catch (NumberFormatException e){
            toastMessage("cannot convert result :"+responseText);
            FirebaseCrash.report(e);
            return;
        }

        FirebaseCrash.logcat(Log.WARN, TAG, TAG+".onResponse() responseCode:"+responseCode);
        // 0 reports success, 1 and 2 have their own messages, and 3 to 9 fall to the default
        // branch.
        switch (responseCode){
            case 0:
                toastMessage("success. server can be contacted.");
                break;
            case 1:
                // The msg variable declared in this case stays in scope for the rest of the switch
                // block, which is why the later cases assign it without declaring it.
                String msg="parameter not sent.";
                toastMessage("Connection Error :"+msg);
                break;
            case 2:
                msg="invalid key.";
                toastMessage("Connection Error :"+msg);
                break;
            default:
                msg="unknown error.";
                toastMessage("Connection Error :"+msg);
        }
    }
}
