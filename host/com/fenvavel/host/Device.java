package com.fenvavel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part that Robolectric leaves out: it runs each service that the app started (the
 * app's services are all IntentServices; Robolectric only records startService), and lets the
 * main looper and the background threads (Volley, loaders) finish, until nothing has happened for
 * a while.
 */
public final class Device {
    /**
     * One second of wall time with no work is what counts as idle, so every call lasts at least
     * this long.
     */
    private static final long QUIET_MILLIS = 1000;

    private Device() {
    }

    public static void runUntilIdle() {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        long quietSince = System.currentTimeMillis();
        // The loop ends only after QUIET_MILLIS pass with no main-looper work and no started
        // service; any work restarts the wait.
        while (System.currentTimeMillis() - quietSince < QUIET_MILLIS) {
            // Read before idle(), which empties the queue and would hide that work was pending.
            boolean busy = !mainLooper.isIdle();
            mainLooper.idle();
            // Running a service can post main-looper work or start more services, so any service
            // makes the round busy and forces another one.
            for (Intent intent; (intent = application.getNextStartedService()) != null; busy = true) {
                runService(intent);
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else {
                try {
                    // A short pause lets Volley and loader threads post their results before the
                    // next check.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Keep the interrupt flag set for the caller and stop waiting at once.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Runs one started IntentService as the device would: create, handle the intent, destroy. */
    public static void runService(Intent intent) {
        Class<? extends IntentService> type;
        try {
            // The started intent must name its component; a service that is not an IntentService
            // throws ClassCastException here.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(type, intent).create();
        // onHandleIntent is protected, so it is called by reflection, on this thread rather than
        // on a worker thread.
        ReflectionHelpers.callInstanceMethod(controller.get(), "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        controller.destroy();
    }
}
