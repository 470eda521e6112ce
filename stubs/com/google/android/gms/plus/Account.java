/*
 * Stand-in for Google+'s Account API (Plus.AccountApi): signing out of the stand-in PlusClient.
 */
package com.google.android.gms.plus;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

public final class Account {
    private static final String TAG = "Plus.AccountApi";

    Account() {
    }

    /** The client must have been built with Plus.API. */
    public void clearDefaultAccount(GoogleApiClient googleApiClient) {
        googleApiClient.getClient(Plus.CLIENT_KEY);
        Log.d(TAG, "default account cleared");
    }

    /** Disconnects the client; the result (success) comes on the main thread. */
    public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient googleApiClient) {
        googleApiClient.getClient(Plus.CLIENT_KEY);
        // This only disconnects: no access is revoked, and success is given at once.
        googleApiClient.disconnect();
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }
}
