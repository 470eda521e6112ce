/*
 * Restores a premium flag from the in-app billing inventory through a chain of asynchronous
 * callbacks. onHandleIntent checks connectivity, creates an IabHelper with the license key and
 * starts setup with this service as the listener. onIabSetupFinished then queries the inventory.
 * onQueryInventoryFinished looks up the premium SKU's purchase and compares its developer payload
 * with a token from Vault. Only a match writes hasPremiumUpgrade=true to the default shared
 * preferences. Progress goes out as local broadcasts: three early steps are always sent, and the
 * other messages only when the intent's verbose_mode extra is true.
 */
package com.fenvavel.laws.id.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.fenvavel.laws.id.R;
import com.fenvavel.utils.Vault;
import com.fenvavel.laws.id.utils.billing.IabHelper;
import com.fenvavel.laws.id.utils.billing.IabResult;
import com.fenvavel.laws.id.utils.billing.Inventory;
import com.fenvavel.laws.id.utils.billing.Purchase;
import com.google.firebase.crash.FirebaseCrash;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public class CheckFixPurchases extends IntentService
    implements
        IabHelper.OnIabSetupFinishedListener,
        IabHelper.QueryInventoryFinishedListener{
    static final String TAG = "CheckFixPurchases";
    /**
     * Shared by the service and both billing callbacks. Once set, it blocks any further setup
     * attempt on the same service instance.
     */
    IabHelper     mBillingHelper;
    /**
     * Read again in the callbacks, which run after onHandleIntent has returned, so it keeps the
     * value from the latest intent.
     */
    boolean mIsVerboseMode=false;

    public CheckFixPurchases() {
        super("CheckFixPurchases");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".onHandleIntent() start.");
        // Defaults to false when the extra is absent, which silences most failure broadcasts.
        mIsVerboseMode=intent.getBooleanExtra("verbose_mode",false);

        ConnectivityManager cm =
                (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNW = cm.getActiveNetworkInfo();
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG	+ ".onHandleIntent() checking active network ...");
        broadcastMessage("checking active network...");
        if (activeNW == null) {
            if (mIsVerboseMode) broadcastMessage(getString(R.string.no_active_network_device));
            FirebaseCrash.logcat(Log.WARN, TAG, TAG + ".onHandleIntent() " +
                    getString(R.string.no_active_network_device));
            return;
        }

        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG	+ ".onHandleIntent() checking connection status  ...");
        broadcastMessage("network is active.\nchecking connection status...");
        boolean isConnection=activeNW.isConnectedOrConnecting();
        if (!isConnection){
            if (mIsVerboseMode) broadcastMessage(getString(R.string.network_not_connected));
            FirebaseCrash.logcat(Log.WARN, TAG, TAG + ".onHandleIntent() " +
                    getString(R.string.network_not_connected));
            return;

        }

        broadcastMessage("device connected.\nsetting up billing system...");
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG	+ ".onHandleIntent() setting up billing system ...");

        // Stops a second setup when this instance has already created a helper for an earlier
        // intent.
        if (mBillingHelper != null){
            FirebaseCrash.logcat(Log.WARN, TAG,
                    TAG + ".setupBilling() mHelper:not null. preventing mHelper reinstantiation ...");
            if (mIsVerboseMode) broadcastMessage("error creating billing system");
            return;
        }

        // Both checked exceptions are caught for the whole block. They are broadcast only in
        // verbose mode and are always reported, and no callback chain starts after them.
        try {
            mBillingHelper = new IabHelper(this, Vault.getLicenseKey(this.getApplicationContext()));
            mBillingHelper.enableDebugLogging(false);
            // Returns without waiting. The result arrives through onIabSetupFinished.
            mBillingHelper.startSetup(this);
            FirebaseCrash.logcat(Log.DEBUG, TAG,
                    TAG + "setupBilling() done");
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e){
            if (mIsVerboseMode) broadcastMessage(e.getMessage());
            FirebaseCrash.report(e);
            e.printStackTrace();
        }

        FirebaseCrash.logcat(Log.DEBUG, TAG,
                TAG + ".onHandleIntent() onHandleIntent done  ...");
    }

    /**
     * Every message uses the same action and code 1 and carries its text in "message". Because it
     * is sent through LocalBroadcastManager, only receivers registered with it in this process get
     * it.
     */
    private void broadcastMessage(String message) {
        Intent intent = new Intent();
        intent.setAction("com.fenvavel.gudanghukum.event");
        intent.putExtra("code", 1);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG+".onIabSetupFinished()"
                +" isSuccess:"+result.isSuccess()+" message:"+result.getMessage());
        if (!result.isSuccess()) {
            FirebaseCrash.logcat(Log.WARN, TAG,
                    TAG+".onIabSetupFinished() result:failed preventing crash."+
                            " result.getMessage():"+ result.getMessage());
            if (mIsVerboseMode) broadcastMessage("setup billing system fail. error:" + result.getMessage());
            return;
        }

        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG+
                ".onIabSetupFinished() complete. querying Inventory...");
        if(mIsVerboseMode) broadcastMessage("setup billing system success.\nquerying inventory...");
        // Continues the chain. The inventory result comes back through onQueryInventoryFinished.
        mBillingHelper.queryInventoryAsync(this);
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        // Fetched up front but written only on the final success path.
        SharedPreferences settings = PreferenceManager.
            getDefaultSharedPreferences(getApplicationContext());

        FirebaseCrash.logcat(Log.WARN, TAG,
                TAG+".onQueryInventoryFinished() result:"+result);
        if (!result.isSuccess()){
            FirebaseCrash.logcat(Log.WARN, TAG,
                    TAG+".onQueryInventoryFinished() result:fail."+
                            " result:"+result.getMessage());
            if ( mIsVerboseMode) broadcastMessage("query inventory fail. error:"+result.getMessage());
            return;
        }

        if (inv==null){
            if (mIsVerboseMode) broadcastMessage("query inventory fail. error:no inventory found");
            FirebaseCrash.logcat(Log.WARN, TAG,
                    TAG+".onQueryInventoryFinished() inventory:null");
            return;
        }

        if (mIsVerboseMode) broadcastMessage("query inventory success\nchecking purchase ...");
        // The SKU comes from a string resource and is looked up three times. Every lookup must
        // resolve to the same item.
        boolean hasPurchase=inv.hasPurchase(getString(R.string.SKU_PREMIUM_UPGRADE));
        if (!hasPurchase){
            if (mIsVerboseMode) broadcastMessage("purchase not found. item:"+getString(R.string.SKU_PREMIUM_UPGRADE));
            FirebaseCrash.logcat(Log.DEBUG, TAG, TAG+
                    ".onQueryInventoryFinished() purchase not found");
            return;
        }

        if (mIsVerboseMode) broadcastMessage("purchase found. item:"+getString(R.string.SKU_PREMIUM_UPGRADE));
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG+".onQueryInventoryFinished() purchase found:"
                +getString(R.string.SKU_PREMIUM_UPGRADE));

        // Checked for null even after hasPurchase returned true, and the method stops if it is
        // null.
        Purchase skuPurchase=inv.getPurchase(getString(R.string.SKU_PREMIUM_UPGRADE));
        if (skuPurchase==null) {
            FirebaseCrash.logcat(Log.WARN, TAG,
                    TAG + ".onQueryInventoryFinished() inventory.getPurchase():null");
            if (mIsVerboseMode) broadcastMessage("purchase not found"+getString(R.string.SKU_PREMIUM_UPGRADE));
            return;
        }

        String payload1=skuPurchase.getDeveloperPayload();
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG+".onQueryInventoryFinished() " +
                "inventory.getPurchase().getDeveloperPayload:"+payload1);

        String payload2=Vault.getDeveloperToken(this,0);
        // A null or empty payload is rejected before the comparison. If payload2 is null, the
        // equals call below returns false, so a missing Vault token also fails validation.
        if (payload1==null || payload1.length()==0 ){
            FirebaseCrash.logcat(Log.DEBUG, TAG,
                    TAG+".onQueryInventoryFinished().getDeveloperPayload():"+payload1);
            if (mIsVerboseMode) broadcastMessage("Purchase validation key not found");
            return;
        }

        if (!payload1.equals(payload2)) {
                FirebaseCrash.logcat(Log.DEBUG,TAG, TAG + "" +
                                "onQueryInventoryFinished().getDeveloperPayload():"+payload1+
                                " payload2:"+payload2);
                if (mIsVerboseMode) broadcastMessage("Purchase validation key not match");
                return;
        }

        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG+".onQueryInventoryFinished() completed");
        if (mIsVerboseMode) broadcastMessage("Purchase validated. You has been verified as premium users. "+
                "Ads should no longer work and all limitation");
        // This is the only write of the flag, and no path writes false, so an earlier true value
        // is never cleared here. apply() persists the change asynchronously.
        settings.edit().putBoolean("hasPremiumUpgrade", true).apply();
    }
}
