/*
 * Stand-in for the Google+ sign-in service's client, the one GoogleApiClient builds for Plus.API.
 * There is no Google+ service here: it binds and connects (signs in) at once, reporting both on the
 * client's looper as a real client does.
 */
package com.google.android.gms.plus;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

final class PlusClient implements Api.Client {
    private final Looper mLooper;
    private final GoogleApiClient.ConnectionCallbacks mCallbacks;
    private volatile boolean mConnecting = false;
    private volatile boolean mConnected = false;

    PlusClient(Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
        mLooper = looper;
        mCallbacks = callbacks;
    }

    /**
     * Binds to no service and always reports a successful binding, while the library's client
     * binds to Google Play services and can report failure.
     */
    @Override
    public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
        mConnecting = true;
        new Handler(mLooper).post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) return;
                callbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
            }
        });
    }

    @Override
    public void disconnect() {
        mConnecting = false;
        mConnected = false;
    }

    @Override
    public boolean isConnected() {
        return mConnected;
    }

    @Override
    public boolean isConnecting() {
        return mConnecting;
    }

    /** Asked for once bound: the client is then connected (unless disconnected meanwhile). */
    @Override
    public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
        new Handler(mLooper).post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) return;
                mConnecting = false;
                mConnected = true;
                mCallbacks.onConnected(null);
            }
        });
    }

    @Override
    public boolean requiresSignIn() {
        return false;
    }

    @Override
    public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
        disconnect();
        callbacks.onSignOutComplete();
    }

    @Override
    public boolean requiresAccount() {
        return false;
    }

    /**
     * Returns false, while the library's clients by default require Google Play services.
     */
    @Override
    public boolean requiresGooglePlayServices() {
        return false;
    }

    @Override
    public boolean providesSignIn() {
        return false;
    }

    @Override
    public Intent getSignInIntent() {
        return null;
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    }

    /**
     * Gives null, while a connected library client returns its service broker's binder.
     */
    @Override
    public IBinder getServiceBrokerBinder() {
        return null;
    }

    @Override
    public Feature[] getRequiredFeatures() {
        return new Feature[0];
    }

    @Override
    public String getEndpointPackageName() {
        return "com.google.android.gms";
    }

    @Override
    public int getMinApkVersion() {
        return 0;
    }

    @Override
    public Feature[] getAvailableFeatures() {
        return new Feature[0];
    }
}
