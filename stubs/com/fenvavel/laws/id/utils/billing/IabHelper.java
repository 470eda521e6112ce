/*
 * Stand-in for the in-app billing helper (Google Play In-app Billing v3's IabHelper). There is no
 * Play Store here: setup succeeds and the inventory holds no purchase, so the user is unpaid. Only
 * a test's own call to addPurchaseForTest adds a purchase. The key is kept for nothing: no licence
 * is checked. Callbacks come on the main thread.
 */
package com.fenvavel.laws.id.utils.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {
    private static final String TAG = "IabHelper";
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    /** The purchases of this process, by SKU; empty unless a test adds one. */
    private static final Map<String, Purchase> sPurchases = new HashMap<>();

    private boolean mDebugLog = false;
    private boolean mSetupDone = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * This always succeeds; the real helper reports an error when billing is unavailable.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mSetupDone = true;
                if (mDebugLog) Log.d(TAG, "setup done");
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * Unlike the real helper, this allows a second call while one is pending.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: queryInventory");
        }
        final Inventory inventory;
        synchronized (sPurchases) {
            inventory = new Inventory(new HashMap<>(sPurchases));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mDebugLog) Log.d(TAG, "inventory queried");
                listener.onQueryInventoryFinished(
                        new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * For tests only (nothing in the app or the start calls it): makes the inventory hold a
     * purchase of the SKU with this developer payload; a null payload removes it again.
     */
    public static void addPurchaseForTest(String sku, String developerPayload) {
        synchronized (sPurchases) {
            if (developerPayload == null) {
                sPurchases.remove(sku);
            } else {
                sPurchases.put(sku, new Purchase(developerPayload));
            }
        }
    }
}
