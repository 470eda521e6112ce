/*
 * Resets the downloaded data and starts a fresh catalog download. It deletes every row behind the
 * laws and products URIs of the app's content provider, shows a toast, sets delivery_status to 0
 * on the products URI, and finally starts VolleyDownloadCatalog. Toasts are posted through a
 * Handler created in onCreate, because onHandleIntent runs on a worker thread.
 */
package com.fenvavel.laws.id.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.fenvavel.laws.id.R;

public class ResetData extends IntentService{

    /**
     * Also serves as the worker thread name, passed to the superclass constructor.
     */
    private static String TAG="InitData";

    Handler mHandler=null;

    public ResetData() {
        super(TAG);
    }

    public void toastMessage(final String message){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ResetData.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onCreate(){
        super.onCreate();
        mHandler=new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Uri uri=Uri.parse("content://"+getString(R.string.content_provider_authority)+"/laws");
        getContentResolver().delete(uri,null,null);

        uri=Uri.parse("content://"+getResources().getString(R.string.content_provider_authority)+"/products");
        getContentResolver().delete(uri,null,null);


        toastMessage(getResources().getString(R.string.resetting_contents));

        // This update runs after the delete on the same URI, so it can affect only rows the
        // provider still holds at this point.
        uri=Uri.parse("content://"+getResources().getString(R.string.content_provider_authority)+"/products");
        ContentValues values = new ContentValues();

        values.clear();
        values.put("delivery_status",0);
        getContentResolver().update(uri,values,"",null);
        // Started last, so the catalog download begins only after the delete and update calls have
        // returned.
        startService(new Intent(getApplicationContext(),VolleyDownloadCatalog.class) );
    }
}
