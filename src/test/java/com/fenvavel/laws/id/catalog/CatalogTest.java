/*
 * Tests the catalog list of home2.Home against the Firebase laws and the saved download flags.
 * Each test starts the activity. When a check must see the state before any download has run, only
 * the main looper is idled; when the downloads must have finished, runUntilIdle is called. Rows
 * are found by the text of their name view and judged by the resource their status icon was
 * created from.
 */
package com.fenvavel.laws.id.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvavel.laws.id.LawsTestCase;
import com.fenvavel.laws.id.R;
import com.fenvavel.laws.id.home2.Home;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class CatalogTest extends LawsTestCase {
    /**
     * These framework drawables are what a row's status icon is created from, and status() returns
     * one of these two ids.
     */
    private static final int DOWNLOADED = android.R.drawable.presence_online;
    private static final int NOT_DOWNLOADED = android.R.drawable.presence_invisible;

    @Test
    public void rowsFromFirebaseMarkedAndRefreshedWhenInstalled() {
        // KUHP is flagged as downloaded before the activity starts, so its row shows the
        // downloaded icon even though no download has run yet; commit writes the flag at once.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("status_KUHP", true).commit();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Idling only the main looper lays out the rows while the other two laws are still
        // undownloaded.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recyclerView);

        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(DOWNLOADED, status(list, "KUHP"));
        assertEquals(NOT_DOWNLOADED, status(list, "UUD 1945"));
        assertEquals(NOT_DOWNLOADED, status(list, "UU Lalu Lintas"));
        // While rows exist, the empty view is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.list_empty).getVisibility());

        // Running the pending downloads must refresh the rows already on screen to the downloaded
        // icon.
        runUntilIdle();
        assertEquals(DOWNLOADED, status(list, "UUD 1945"));
        assertEquals(DOWNLOADED, status(list, "UU Lalu Lintas"));
    }

    @Test
    public void emptyViewWhenThereIsNoLaw() {
        // Clearing the laws node leaves the catalog with nothing to list.
        FirebaseDatabase.getInstance().getReference("laws").setValue(null);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        runUntilIdle();

        assertEquals(0, ((RecyclerView) home.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.list_empty).getVisibility());
    }

    @Test
    public void tapWhileTheListIsRelaidOutIsIgnored() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recyclerView);
        // Marking the data changed without a layout pass leaves the rows awaiting relayout when
        // the tap arrives, and that tap must start no activity.
        list.getAdapter().notifyDataSetChanged();
        View row = list.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // The tap lands one pixel inside the top left corner of the first row, with 50 ms between
        // down and up.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, row.getLeft() + 1, row.getTop() + 1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, row.getLeft() + 1, row.getTop() + 1, 0));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void lawWithoutNameLeavesTheOthersCounted() {
        // The new law has a code but no name; the three named laws must still be downloaded and
        // counted, giving num_downloaded 3.
        FirebaseDatabase.getInstance().getReference("laws").child("NEW").child("code").setValue("NEW");
        Robolectric.buildActivity(Home.class).setup();
        runUntilIdle();
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getLong("num_downloaded", 0));
    }

    /** The status icon of the row showing the law's name. */
    private static int status(RecyclerView list, String name) {
        // Only laid-out children are searched, so the law's row must be on screen, or
        // AssertionError is thrown.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.name)).getText().toString().equals(name)) {
                // getCreatedFromResId gives the resource id the drawable was loaded from, which is
                // compared with DOWNLOADED or NOT_DOWNLOADED.
                return shadowOf(((ImageView) row.findViewById(R.id.imgDownload)).getDrawable()).getCreatedFromResId();
            }
        }
        throw new AssertionError("no row " + name);
    }
}
