/*
 * Tests the CheckFixPurchases service, which uses the payload of a stored premium_upgrade purchase
 * to decide whether hasPremiumUpgrade is set. Each check adds a test purchase with the given
 * payload, collects the service's local broadcasts, and returns the last message sent.
 */
package com.fenvavel.laws.id.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.fenvavel.host.Device;
import com.fenvavel.laws.id.LawsTestCase;
import com.fenvavel.laws.id.utils.billing.IabHelper;
import com.fenvavel.utils.Vault;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class CheckFixPurchasesTest extends LawsTestCase {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Runs the check as the menu starts it; returns its last message and whether premium is set. */
    private String check(String payload) {
        // A null payload is reported as no purchase found.
        IabHelper.addPurchaseForTest("premium_upgrade", payload);
        final List<String> messages = new ArrayList<>();
        // Each call registers a new receiver that collects into that call's own list.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter("com.fenvavel.gudanghukum.event"));
        Device.runService(new Intent(app, CheckFixPurchases.class).putExtra("verbose_mode", true));
        runUntilIdle();
        // Throws if the service sent no message during this run.
        return messages.get(messages.size() - 1);
    }

    private boolean premium() {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("hasPremiumUpgrade", false);
    }

    @Test
    public void unpaidOrForeignPurchaseIsNotPremium() {
        assertEquals("purchase not found. item:premium_upgrade", check(null));
        assertFalse(premium());
        // A payload other than the app's token is rejected as a mismatch and an empty one as
        // missing; neither sets premium.
        assertEquals("Purchase validation key not match", check("someone.else"));
        assertFalse(premium());
        assertEquals("Purchase validation key not found", check(""));
        assertFalse(premium());
    }

    @Test
    public void purchaseWithOwnPayloadSetsPremium() {
        // The token the app derives for itself is accepted, and the service then sets premium.
        String last = check(Vault.getDeveloperToken(app, 0));
        assertTrue(last, last.startsWith("Purchase validated."));
        assertTrue(premium());
    }
}
