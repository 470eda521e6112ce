/*
 * Checks how the premium-upgrade state changes the home screens. A free install gets an AdView in
 * the Search tab's placeholder, a hidden top-searches label and a rating button that opens the
 * store. Purchases are seeded through IabHelper.addPurchaseForTest and home2 is started to process
 * them: only a purchase whose payload equals Vault.getDeveloperToken sets hasPremiumUpgrade, and
 * home1 then sets the same flag by itself. Both tests read the default SharedPreferences held in
 * the pref field, which the activities write to.
 */
package com.fenvavel.laws.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.fenvavel.laws.id.home1.HomeSearchFragment;
import com.fenvavel.laws.id.utils.billing.IabHelper;
import com.fenvavel.utils.Vault;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PremiumTest extends LawsTestCase {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);

    /** Starts home1 and returns the view of its Search tab. */
    private static View startHome1SearchTab() {
        // Scans the attached fragments for the HomeSearchFragment and fails the test if home1
        // attached none.
        AppCompatActivity home = Robolectric.buildActivity(com.fenvavel.laws.id.home1.Home.class).setup().get();
        runUntilIdle();
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeSearchFragment) return fragment.getView();
        }
        throw new AssertionError("no Search tab");
    }

    @Test
    public void unpaidShowsAdsHidesTopSearchesAndRates() {
        View search = startHome1SearchTab();
        // A fresh install holds no premium flag, so the free layout is expected.
        assertFalse(pref.getBoolean("hasPremiumUpgrade", false));
        FrameLayout ads = (FrameLayout) search.findViewById(R.id.ads_placeholder);
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof AdView);
        assertEquals(View.GONE, search.findViewById(R.id.txtTopSearch).getVisibility());
        // The stand-in has no ad server: its failure callback stamps the time of the failed load.
        assertTrue(pref.getLong("adsFail", 0) > 0);

        search.findViewById(R.id.btnRating).performClick();
        Intent rate = nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rating opens the market URI of this package directly rather than through a chooser.
        assertEquals(Uri.parse("market://details?id=com.fenvavel.laws.id"), rate.getData());
    }

    @Test
    public void purchaseWithOwnPayloadMakesPremiumWithoutAds() {
        // A purchase carrying a payload other than the developer token must be ignored, leaving
        // the flag unset.
        IabHelper.addPurchaseForTest("premium_upgrade", "someone.else");
        Robolectric.buildActivity(com.fenvavel.laws.id.home2.Home.class).setup();
        runUntilIdle();
        assertFalse(pref.getBoolean("hasPremiumUpgrade", false));

        IabHelper.addPurchaseForTest("premium_upgrade", Vault.getDeveloperToken(app, 0));
        Robolectric.buildActivity(com.fenvavel.laws.id.home2.Home.class).setup();
        runUntilIdle();
        assertTrue(pref.getBoolean("hasPremiumUpgrade", false));

        // The flag is removed so the next start shows that home1 sets it again on its own, not
        // only through home2's earlier write.
        pref.edit().remove("hasPremiumUpgrade").apply();
        startHome1SearchTab();
        assertTrue(pref.getBoolean("hasPremiumUpgrade", false));
        // From the next start on, the Search tab has no ads and shows the top searches.
        View search = startHome1SearchTab();
        // Zero children means no AdView was added to the placeholder.
        assertEquals(0, ((FrameLayout) search.findViewById(R.id.ads_placeholder)).getChildCount());
        assertEquals(View.VISIBLE, search.findViewById(R.id.txtTopSearch).getVisibility());
    }
}
