/*
 * Drives the two home activities under Robolectric and checks what their toolbar menus do. The
 * first test clicks each home1 menu item in turn and follows its effect: the share chooser, the
 * services started for the connection and purchase checks and the toasts they produce, the Help
 * activity built from the captured intent with its tabs, manual page and FAQ list, and the about
 * dialog found by its fragment tag. The second test sets the isSignedIn preference before and
 * after the menu is built, for both home types, and checks that the sign-out item's visibility
 * follows it.
 */
package com.fenvavel.laws.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.WebView;

import com.fenvavel.laws.id.dialogs.DialogShowAboutInfo;
import com.fenvavel.laws.id.services.CheckConnection;
import com.fenvavel.laws.id.services.CheckFixPurchases;
import com.fenvavel.libs.help.Help;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class MenuTest extends LawsTestCase {

    /**
     * Items are looked up on the Toolbar's own menu, so the visibility checks see what that
     * toolbar holds after each rebuild.
     */
    private static Menu menu(AppCompatActivity home) {
        return ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void home1MenuSharesChecksHelpsAndInforms() {
        AppCompatActivity home = Robolectric.buildActivity(com.fenvavel.laws.id.home1.Home.class).setup().get();
        runUntilIdle();

        // clickMenuItem returns whether an item was handled; share must start a chooser that wraps
        // an ACTION_SEND whose text is the store link for this package.
        assertTrue(shadowOf(home).clickMenuItem(R.id.mnuShare));
        Intent chooser = nextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://market.android.com/details?id=com.fenvavel.laws.id", send.getStringExtra(Intent.EXTRA_TEXT));

        // Each check runs as the device runs the service, and its answer reaches the screen.
        shadowOf(home).clickMenuItem(R.id.mnuCheckConnection);
        // peekNextStartedService only looks at the queued service intent without removing it; the
        // outcome is then read from the toasts once queued work has run.
        assertEquals(CheckConnection.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getComponent().getClassName());
        runUntilIdle();
        assertTrue(toasts().toString(), toasts().contains("success. server can be contacted."));
        shadowOf(home).clickMenuItem(R.id.mnuCheckFixPurchase);
        assertEquals(CheckFixPurchases.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getComponent().getClassName());
        runUntilIdle();
        // No purchase is seeded in this test, so the purchase check reports the premium item as
        // not found.
        assertTrue(toasts().toString(), toasts().contains("purchase not found. item:premium_upgrade"));

        shadowOf(home).clickMenuItem(R.id.mnuHelp);
        Intent help = nextStartedActivity();
        assertEquals(Help.class.getName(), help.getComponent().getClassName());
        // Robolectric only records started intents, so the Help screen is built here from the
        // captured intent to inspect it.
        AppCompatActivity helpScreen = Robolectric.buildActivity(Help.class, help).setup().get();
        runUntilIdle();
        TabLayout tabs = (TabLayout) helpScreen.findViewById(com.fenvavel.libs.help.R.id.tablayout);
        assertEquals("Manual", tabs.getTabAt(0).getText());
        assertEquals("FAQs", tabs.getTabAt(1).getText());
        WebView manual = (WebView) helpScreen.findViewById(com.fenvavel.libs.help.R.id.webview);
        // The manual loaded into the WebView must carry the app name as an h3 heading.
        assertTrue(shadowOf(manual).getLastLoadData().data.contains("<h3>" + helpScreen.getString(R.string.app_name) + "</h3>"));
        RecyclerView faqs = (RecyclerView) helpScreen.findViewById(com.fenvavel.libs.help.R.id.recyclerView);
        // The FAQ list must have one row per entry in the help library's question array.
        assertEquals(helpScreen.getResources().getStringArray(com.fenvavel.libs.help.R.array.faqs_questions).length,
                faqs.getAdapter().getItemCount());

        shadowOf(home).clickMenuItem(R.id.mnuInfo);
        runUntilIdle();
        // The about dialog is found by the "dialog" tag it was shown under; isShowing confirms it
        // was displayed, not only added.
        DialogFragment about = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(about instanceof DialogShowAboutInfo);
        assertTrue(about.getDialog().isShowing());
    }

    @Test
    public void signOutShownOnlyWhenSignedIn() {
        for (Class<? extends AppCompatActivity> type : Arrays.asList(
                com.fenvavel.laws.id.home1.Home.class, com.fenvavel.laws.id.home2.Home.class)) {
            // The flag is reset to false at the start of every pass, so the second home type
            // starts signed out even though the first pass left it true.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("isSignedIn", false).apply();
            AppCompatActivity home = Robolectric.buildActivity(type).setup().get();
            runUntilIdle();
            assertFalse(menu(home).findItem(R.id.mnuSignOut).isVisible());

            // Signed in: only then is sign out offered.
            PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("isSignedIn", true).apply();
            // The menu was built during setup, so it must be invalidated and rebuilt before the
            // changed preference can show.
            home.supportInvalidateOptionsMenu();
            runUntilIdle();
            assertTrue(menu(home).findItem(R.id.mnuSignOut).isVisible());
        }
    }
}
