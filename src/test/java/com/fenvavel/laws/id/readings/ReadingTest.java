/*
 * Tests ReadingsHome, which shows one law's articles split into tabs, together with the way into
 * it from the catalog, search highlighting and the long-press menu. Laws come either from the
 * downloads that runUntilIdle runs or from install. Their sections are changed by updating the
 * laws content provider directly. Tabs are read from the TabLayout, and each tab's articles from
 * the ListView of the ReadingsFragment at that pager position; article texts are trimmed before
 * they are compared with UUD.
 */
package com.fenvavel.laws.id.readings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvavel.laws.id.LawsIndonesiaProvider;
import com.fenvavel.laws.id.LawsTestCase;
import com.fenvavel.laws.id.R;
import com.fenvavel.laws.id.home2.Home;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReadingTest extends LawsTestCase {
    /** The articles of "UUD 1945" in stubs/lawsserver/laws.json. */
    private static final String[] UUD = {
            "(1) Negara ini adalah negara kesatuan yang berbentuk republik.",
            "(2) Kedaulatan berada di tangan rakyat dan dijalankan menurut undang-undang dasar.",
            "(1) Warga negara adalah orang yang disahkan sebagai warga negara menurut undang-undang.",
            "(1) Usul perubahan pasal dapat diajukan dalam sidang majelis.",
            "(2) Setiap usul perubahan diajukan secara tertulis beserta alasannya."};

    /**
     * Builds the reading activity from the intent and runs all pending work, so its tabs and lists
     * are filled before it returns.
     */
    private static ReadingsHome read(Intent intent) {
        ReadingsHome home = Robolectric.buildActivity(ReadingsHome.class, intent).setup().get();
        runUntilIdle();
        return home;
    }

    /**
     * Titles are returned in tab order; a null title would come out as the string "null" through
     * String.valueOf.
     */
    private static List<String> tabs(ReadingsHome home) {
        TabLayout layout = (TabLayout) home.findViewById(R.id.tablayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < layout.getTabCount(); i++) {
            titles.add(String.valueOf(layout.getTabAt(i).getText()));
        }
        return titles;
    }

    /** The article list of the tab at the position. */
    private static ListView page(ReadingsHome home, int position) {
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // fragments, so this finds the fragment of the tab at that position; the fragment must
        // already have been created.
        return ((ReadingsFragment) home.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position)).getListView();
    }

    private static CharSequence article(ListView list, int position) {
        // Each row is built fresh, with no view to reuse, so the result does not depend on which
        // rows the ListView has laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.ayat)).getText();
    }

    private static List<String> articles(ListView list) {
        List<String> texts = new ArrayList<>();
        // Every adapter position is read, not just the visible children.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(article(list, i).toString().trim());
        }
        return texts;
    }

    @Test
    public void tapOnDownloadedLawReadsItByBooksDecrypted() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        runUntilIdle();
        RecyclerView catalog = (RecyclerView) home.findViewById(R.id.recyclerView);
        // Taps the centre of the UUD 1945 row; if that row is not on screen, no tap is sent and
        // the intent check below fails.
        for (int i = 0; i < catalog.getChildCount(); i++) {
            View row = catalog.getChildAt(i);
            if (((TextView) row.findViewById(R.id.name)).getText().toString().equals("UUD 1945")) {
                float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                catalog.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                catalog.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        // The tap only records the started activity; the reading screen is then built from that
        // same intent.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ReadingsHome.class.getName(), intent.getComponent().getClassName());
        assertEquals("UUD 1945", intent.getStringExtra("kitab"));

        ReadingsHome reading = read(intent);
        // A law with books gets one tab per book: three articles in the first tab and two in the
        // second.
        assertEquals(Arrays.asList("Batang Tubuh", "Aturan Tambahan"), tabs(reading));
        assertEquals(Arrays.asList(UUD[0], UUD[1], UUD[2]), articles(page(reading, 0)));
        assertEquals(Arrays.asList(UUD[3], UUD[4]), articles(page(reading, 1)));
    }

    @Test
    public void sectionsAreChaptersWithoutBooksAndTheWholeLawWithoutEither() throws Exception {
        install("UUD 1945");
        Uri laws = Uri.parse("content://" + LawsIndonesiaProvider.AUTHORITY + "/laws");
        ContentValues values = new ContentValues();
        // Blanking the book tag on every row of UUD 1945 makes the screen fall back to one tab per
        // chapter.
        values.put("tag_buku", "");
        RuntimeEnvironment.getApplication().getContentResolver().update(laws, values, "tag_kitab=?", new String[]{"UUD 1945"});
        ReadingsHome reading = read(new Intent().putExtra("kitab", "UUD 1945"));
        assertEquals(Arrays.asList("BAB I Bentuk dan Kedaulatan", "BAB X Warga Negara", "BAB XVI Perubahan"), tabs(reading));
        // The first chapter holds the first two articles.
        assertEquals(Arrays.asList(UUD[0], UUD[1]), articles(page(reading, 0)));

        // values still carries the blank book tag, so this second update blanks both book and
        // chapter.
        values.put("tag_bab", "");
        RuntimeEnvironment.getApplication().getContentResolver().update(laws, values, "tag_kitab=?", new String[]{"UUD 1945"});
        reading = read(new Intent().putExtra("kitab", "UUD 1945"));
        // With neither left, there is a single tab titled with the empty string, and it holds all
        // five articles.
        assertEquals(Arrays.asList(""), tabs(reading));
        assertEquals(Arrays.asList(UUD), articles(page(reading, 0)));
    }

    @Test
    public void recycledRowShowsTheSectionsOfItsArticle() throws Exception {
        install("UUD 1945");
        ListView list = page(read(new Intent().putExtra("kitab", "UUD 1945")), 0);
        // The row built for position 1 is handed back as the view to reuse for position 0, so this
        // checks a reused row: the first article must show its book and chapter views whatever
        // state the second article left them in.
        View row = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.kitab).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.bab).getVisibility());
    }

    @Test
    public void searchedWordIsHighlightedLiterallyIgnoringCase() throws Exception {
        install("UUD 1945");
        // The search term contains "(1)" and is lower case, so the highlight must treat the
        // parentheses as plain characters and ignore case; it matches "(1) Negara" at the start of
        // the first article.
        ListView list = page(read(new Intent().putExtra("kitab", "UUD 1945").putExtra("search", "(1) negara")), 0);
        Spanned first = (Spanned) article(list, 0);
        assertEquals(UUD[0], first.toString().trim());
        ForegroundColorSpan[] marks = first.getSpans(0, first.length(), ForegroundColorSpan.class);
        // The phrase occurs once in the first article, so there is exactly one span.
        assertEquals(1, marks.length);
        assertEquals("(1) Negara", first.subSequence(first.getSpanStart(marks[0]), first.getSpanEnd(marks[0])).toString());
        Spanned third = (Spanned) article(list, 2);
        // The third article begins "(1) Warga negara", which contains "negara" but not "(1)
        // negara", so it gets no highlight.
        assertEquals(0, third.getSpans(0, third.length(), ForegroundColorSpan.class).length);
    }

    @Test
    public void longPressCopiesOrSharesTheArticle() throws Exception {
        install("UUD 1945");
        ReadingsHome reading = read(new Intent().putExtra("kitab", "UUD 1945"));
        ListView list = page(reading, 0);

        // Opens the context menu as a long press on the second visible row would; its items are
        // then read from the dialog's list.
        list.showContextMenuForChild(list.getChildAt(1));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("copy", menu.getListView().getAdapter().getItem(0).toString());
        assertEquals("share/send", menu.getListView().getAdapter().getItem(1).toString());
        // Item 0 copies that article's text to the clipboard and shows the copied toast.
        shadowOf(menu).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) reading.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(UUD[1], clipboard.getPrimaryClip().getItemAt(0).getText().toString().trim());
        assertTrue(toasts().contains(reading.getString(R.string.copied)));

        list.showContextMenuForChild(list.getChildAt(2));
        // Item 1 on the third row shares it: the started activity is a chooser wrapping a
        // plain-text ACTION_SEND whose text is that article.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent chooser = shadowOf(reading).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(UUD[2], send.getStringExtra(Intent.EXTRA_TEXT).trim());
    }
}
