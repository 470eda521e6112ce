/*
 * Tests law search: the search box on the home screens, the per-law hit list in SearchHome,
 * opening a law from that list, and how top searches are recorded in Firebase and shown. Helpers
 * type a word and press the search button, tap rows by the text of a view, and read top searches
 * through the same FireBaseAPI query. Each helper runs all pending work before it returns, so
 * assertions see the finished state. Seeded words get counts equal to their numbers, which makes
 * the expected order easy to read.
 */
package com.fenvavel.laws.id.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvavel.laws.id.FireBaseAPI;
import com.fenvavel.laws.id.LawsTestCase;
import com.fenvavel.laws.id.R;
import com.fenvavel.laws.id.home1.HomeSearchFragment;
import com.fenvavel.laws.id.home2.Home;
import com.fenvavel.laws.id.home2.HomeSearchDialogFragment;
import com.fenvavel.laws.id.models.SearchStats;
import com.fenvavel.laws.id.readings.ReadingsHome;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchTest extends LawsTestCase {

    /** The texts of the views with the id, one per row shown in the list. */
    private static List<String> column(RecyclerView list, int id) {
        // Only laid-out children are read, so rows outside the visible area are left out.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Taps the row whose view with the id shows the text. */
    private static void tap(RecyclerView list, int id, String text) {
        // The text must be shown in a row. The tap goes to the centre of that row, and all pending
        // work runs afterwards.
        View row = list.getChildAt(column(list, id).indexOf(text));
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        runUntilIdle();
    }

    private static void search(View screen, String word) {
        ((EditText) screen.findViewById(R.id.searchText)).setText(word);
        screen.findViewById(R.id.btnSearch).performClick();
        runUntilIdle();
    }

    /** The top searches of Firebase as "word=count", as FireBaseAPI gives them. */
    private static List<String> topSearches() {
        final List<String> words = new ArrayList<>();
        Query query = FireBaseAPI.getTopSearches();
        // The listener is kept so it can be removed after one round of idling; if it stayed
        // attached, later changes could alter the returned list.
        ValueEventListener listener = query.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Clearing first keeps only the latest snapshot if the query reports more than
                // once while idling.
                words.clear();
                for (DataSnapshot child : snapshot.getChildren()) {
                    SearchStats stats = child.getValue(SearchStats.class);
                    words.add(stats.getWord() + "=" + stats.getWordCount());
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        runUntilIdle();
        query.removeEventListener(listener);
        return words;
    }

    @Test
    public void searchFromHomeListsHitsPerLawAndOpensOne() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        runUntilIdle();
        View screen = home.getWindow().getDecorView();
        // "ne" is rejected as too short: a toast appears and no activity starts.
        search(screen, "ne");
        assertTrue(toasts().contains(home.getString(R.string.keyword_too_short)));
        assertNull(shadowOf(home).getNextStartedActivity());

        search(screen, "negara");
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SearchHome.class.getName(), intent.getComponent().getClassName());
        assertEquals("negara", intent.getStringExtra("search"));

        SearchHome results = Robolectric.buildActivity(SearchHome.class, intent).setup().get();
        runUntilIdle();
        RecyclerView list = (RecyclerView) results.findViewById(R.id.recyclerView);
        // Hits are counted per article, not per occurrence. UUD 1945 shows 2 because only its
        // first and third articles contain "negara", although the word appears four times in them.
        assertEquals(Arrays.asList("KUHP", "UUD 1945"), column(list, R.id.name));
        assertEquals(Arrays.asList("1", "2"), column(list, R.id.num_found));

        tap(list, R.id.name, "UUD 1945");
        Intent reading = shadowOf(results).getNextStartedActivity();
        assertEquals(ReadingsHome.class.getName(), reading.getComponent().getClassName());
        assertEquals("UUD 1945", reading.getStringExtra("kitab"));
        // The search word is passed on to the reading screen along with the law.
        assertEquals("negara", reading.getStringExtra("search"));
    }

    @Test
    public void searchingAgainRecordsTheWordAndCountsRepeats() throws Exception {
        install("UUD 1945", "KUHP");
        // Case is ignored: "NEGARA kesatuan" matches only the first UUD 1945 article, and KUHP is
        // not listed.
        SearchHome home = Robolectric.buildActivity(SearchHome.class,
                new Intent().putExtra("search", "NEGARA kesatuan")).setup().get();
        runUntilIdle();
        View screen = home.getWindow().getDecorView();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("UUD 1945"), column(list, R.id.name));
        assertEquals(Arrays.asList("1"), column(list, R.id.num_found));
        // The search that opened the screen from its intent is not recorded.
        assertEquals(Arrays.asList(), topSearches());

        search(screen, "ne");
        assertTrue(toasts().contains(home.getString(R.string.keyword_too_short)));
        // A word rejected as too short is not recorded either.
        assertEquals(Arrays.asList(), topSearches());

        search(screen, "Negara");
        // Searching again refills the same list in place.
        assertEquals(Arrays.asList("KUHP", "UUD 1945"), column(list, R.id.name));
        search(screen, "negara");
        search(screen, "zzzz");
        assertEquals(View.VISIBLE, home.findViewById(R.id.list_empty).getVisibility());
        // "Negara" and "negara" are recorded as one word, kept in its first spelling, with count
        // 2; the list comes ordered by count, lowest first.
        assertEquals(Arrays.asList("zzzz=1", "Negara=2"), topSearches());
    }

    /** Words "word1".."word<number>", each searched as often as its number says. */
    private static void seedSearches(int number) {
        // Each word's count equals its number, so ordering by count is the same as ordering by
        // number.
        for (int i = 1; i <= number; i++) {
            FirebaseDatabase.getInstance().getReference("searches").child("word" + i).setValue(new SearchStats("word" + i, i));
        }
    }

    @Test
    public void premiumHome1ShowsTopSearchesAndATapFillsTheSearchBox() {
        // The premium flag is saved before the activity starts, and the test then expects home1 to
        // show its top-search block.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("hasPremiumUpgrade", true).commit();
        seedSearches(3);
        AppCompatActivity home = Robolectric.buildActivity(com.fenvavel.laws.id.home1.Home.class).setup().get();
        runUntilIdle();
        View tab = null;
        // Finds the view of the search fragment among the activity's fragments; tab stays null if
        // there is none.
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeSearchFragment) tab = fragment.getView();
        }
        assertEquals(View.VISIBLE, tab.findViewById(R.id.txtTopSearch).getVisibility());
        RecyclerView list = (RecyclerView) tab.findViewById(R.id.recyclerView);
        // Seeded counts 1 to 3 appear lowest first.
        assertEquals(Arrays.asList("word1", "word2", "word3"), column(list, R.id.word));
        assertEquals(Arrays.asList("1", "2", "3"), column(list, R.id.word_count));
        tap(list, R.id.word, "word2");
        assertEquals("word2", ((EditText) tab.findViewById(R.id.searchText)).getText().toString());
    }

    @Test
    public void home2SearchDialogShowsTheTenTopSearchesAndATapFillsTheSearchBox() {
        // Eleven words are seeded so that the dialog's list of ten must drop one.
        seedSearches(11);
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        runUntilIdle();
        // Opens the search dialog, which is then found by its tag "dialog".
        home.onButtonClickedSearch();
        runUntilIdle();
        HomeSearchDialogFragment dialog = (HomeSearchDialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog");
        RecyclerView list = (RecyclerView) dialog.getView().findViewById(R.id.recyclerView);
        TopSearchListAdapter adapter = (TopSearchListAdapter) list.getAdapter();
        List<String> words = new ArrayList<>();
        // Reading the adapter rather than the rows checks all items, whether or not they are laid
        // out.
        for (int i = 0; i < adapter.getItemCount(); i++) words.add(adapter.getItem(i).getWord());
        // The ten highest counts are shown, lowest first; word1, with count 1, is dropped.
        assertEquals(Arrays.asList("word2", "word3", "word4", "word5", "word6", "word7", "word8", "word9",
                "word10", "word11"), words);
        // word9 must be among the laid-out rows for the tap to reach it.
        tap(list, R.id.word, "word9");
        assertEquals("word9", ((EditText) dialog.getView().findViewById(R.id.searchText)).getText().toString());
    }
}
