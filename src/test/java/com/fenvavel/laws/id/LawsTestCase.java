package com.fenvavel.laws.id;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.fenvavel.host.Device;
import com.fenvavel.laws.id.services.VolleyDownloadLaw;
import com.fenvavel.laws.id.utils.billing.IabHelper;
import com.fenvavel.libs.singleton.AnalyticsSingleton;
import com.fenvavel.libs.singleton.VolleySingleton;
import com.fenvavel.utils.CryptoUtils;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lawsserver.LawsServer;

/**
 * The ground of the tests: the laws server of stubs/ on port 8080 (where remote_config_defaults
 * points the app), a Firebase tree seeded anew with the sample catalog, and the process-wide
 * singletons of the app and the stand-ins cleared, as in a freshly started process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LawsTestCase {

    @Before
    public void freshProcess() throws Exception {
        System.setProperty("firebase.seed", "stubs/firebase-seed.json");
        // Robolectric keeps static fields between tests, so without this each singleton would
        // carry over from the previous test.
        for (Class<?> type : new Class<?>[]{VolleySingleton.class, AnalyticsSingleton.class}) {
            ReflectionHelpers.setStaticField(type, "instance", null);
        }
        ReflectionHelpers.setStaticField(FirebaseDatabase.class, "sInstance", null);
        ReflectionHelpers.setStaticField(FirebaseRemoteConfig.class, "sInstance", null);
        // Clearing this drops receivers registered by activities of earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(IabHelper.class, "sPurchases")).clear();
        LawsServer.start(8080);
    }

    @AfterClass
    public static void stopServer() {
        LawsServer.stop();
    }

    /** Plays the device's part until nothing is left to run. */
    protected static void runUntilIdle() {
        Device.runUntilIdle();
    }

    /** Downloads and installs the laws as the app does, after making the device key as the Homes do. */
    protected static void install(String... names) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The device key must exist before any downloaded law is stored.
        CryptoUtils.initCrypto(app);
        for (String name : names) {
            // These services are only recorded until runUntilIdle runs them.
            app.startService(new Intent(app, VolleyDownloadLaw.class).putExtra("kitab", name));
        }
        runUntilIdle();
    }

    /** The texts of the toasts shown so far. */
    protected static List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The toast text is read through reflection from its shadow.
            texts.add(ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        return texts;
    }

    /** The next activity that the app started, or null. */
    protected static Intent nextStartedActivity() {
        // Each call takes one activity off the list, so a second call returns the next one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
