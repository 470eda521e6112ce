/*
 * Starts each Home variant in the fresh process that LawsTestCase prepares and checks the
 * first-run results after runUntilIdle: the dialog fragment tagged "dialog" is showing, each of
 * the three sample laws has status_<name> set in the default preferences, and a download toast was
 * shown.
 */
package com.fenvavel.laws.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class HomeTest extends LawsTestCase {

    @Test
    public void home1FirstRunAsksAndDownloadsEveryLaw() {
        AppCompatActivity home = Robolectric.buildActivity(com.fenvavel.laws.id.home1.Home.class).setup().get();
        // Without this, services and background work started by the Home would not have run before
        // the checks.
        runUntilIdle();

        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog.getDialog().isShowing());
        for (String name : new String[]{"UUD1945", "KUHP", "UULaluLintas"}) {
            // The default false makes a law that was never marked fail, with its name as the
            // message.
            assertTrue(name, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .getBoolean("status_" + name, false));
        }
        assertTrue(toasts().contains("UUD 1945 downloaded"));
    }

    @Test
    public void home2FirstRunAsksAndDownloadsEveryLawOnlyOnce() {
        AppCompatActivity home = Robolectric.buildActivity(com.fenvavel.laws.id.home2.Home.class).setup().get();
        runUntilIdle();

        DialogFragment dialog = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(dialog.getDialog().isShowing());
        assertNotNull(home.findViewById(R.id.searchText));
        for (String name : new String[]{"UUD1945", "KUHP", "UULaluLintas"}) {
            assertTrue(name, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .getBoolean("status_" + name, false));
        }
        assertTrue(toasts().contains("KUHP downloaded"));

        // laws downloaded already: no first-download dialog on the next start
        home = Robolectric.buildActivity(com.fenvavel.laws.id.home2.Home.class).setup().get();
        runUntilIdle();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("dialog"));
    }
}
