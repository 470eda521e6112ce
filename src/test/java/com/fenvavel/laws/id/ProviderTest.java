/*
 * Exercises LawsIndonesiaProvider through the application's ContentResolver, with content URIs
 * built under its AUTHORITY. The rows helper turns each query into a list of pipe-joined strings
 * so a whole result compares in one assertion. The tests cover refusal of unknown paths, lookup by
 * id, the grouped kitab, buku and bab paths with count(*) columns, and update and delete on an id
 * path combined with a caller's selection, for both products and laws.
 */
package com.fenvavel.laws.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProviderTest extends LawsTestCase {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static Uri uri(String path) {
        return Uri.parse("content://" + LawsIndonesiaProvider.AUTHORITY + "/" + path);
    }

    /** The rows of the query, each as its columns joined by "|". */
    private List<String> rows(String path, String[] projection, String selection, String[] args, String order) {
        List<String> rows = new ArrayList<>();
        Cursor cursor = resolver.query(uri(path), projection, selection, args, order);
        while (cursor.moveToNext()) {
            // The first column seeds the StringBuilder, so it must not be null; null cells in
            // later columns are appended as the text null.
            StringBuilder row = new StringBuilder(cursor.getString(0));
            for (int i = 1; i < cursor.getColumnCount(); i++) {
                row.append('|').append(cursor.getString(i));
            }
            rows.add(row.toString());
        }
        // The cursor is closed once read; a query with no match gives an empty list.
        cursor.close();
        return rows;
    }

    @Test
    public void unknownUrisAreRefused() {
        ContentValues values = new ContentValues();
        values.put("_name", "x");
        // laws/abc has a non-numeric id, so it fits no id pattern; query, update and delete must
        // each throw IllegalArgumentException, and reaching fail means the call returned normally.
        for (String path : new String[]{"nothing", "laws/abc"}) {
            try {
                resolver.query(uri(path), null, null, null, null);
                fail(path);
            } catch (IllegalArgumentException expected) {
            }
            try {
                resolver.update(uri(path), values, null, null);
                fail(path);
            } catch (IllegalArgumentException expected) {
            }
            try {
                resolver.delete(uri(path), null, null);
                fail(path);
            } catch (IllegalArgumentException expected) {
            }
        }
        // Insert is checked against laws/5 instead: an id path is refused for insert just as an
        // unknown path is.
        for (String path : new String[]{"nothing", "laws/5"}) {
            try {
                resolver.insert(uri(path), values);
                fail(path);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void rowsByIdAndGroupedByKitabBukuAndBab() throws Exception {
        // The expected ids and counts below depend on the rows install loads for these two kitabs.
        install("UUD 1945", "KUHP");
        String[] tags = {"tag_kitab", "tag_buku", "tag_bab"};
        assertEquals(Arrays.asList("UUD 1945|Batang Tubuh|BAB I Bentuk dan Kedaulatan"), rows("laws/102", tags, null, null, null));
        // The id and the selection both apply: row 102 is a UUD 1945 row, so also requiring KUHP
        // matches nothing.
        assertEquals(Arrays.asList(), rows("laws/102", tags, "tag_kitab=?", new String[]{"KUHP"}, null));

        String[] kitab = {"tag_kitab", "count(*)"};
        // The kitab path groups by tag_kitab, so KUHP|4 means four KUHP rows and UUD 1945|5 five.
        assertEquals(Arrays.asList("KUHP|4", "UUD 1945|5"), rows("laws/kitab", kitab, null, null, "tag_kitab"));
        String[] buku = {"tag_buku", "count(*)"};
        // Ordering by min(_id) lists each group where its first row appears rather than
        // alphabetically, which puts Buku Kesatu ahead of Buku Kedua.
        assertEquals(Arrays.asList("Buku Kesatu Aturan Umum|2", "Buku Kedua Kejahatan|2"),
                rows("buku", buku, "tag_kitab=?", new String[]{"KUHP"}, "min(_id)"));
        String[] bab = {"tag_bab", "count(*)"};
        assertEquals(Arrays.asList("BAB I Berlakunya Aturan Pidana|2", "BAB I Kejahatan terhadap Keamanan Negara|1", "BAB XXII Pencurian|1"),
                rows("bab", bab, "tag_kitab=?", new String[]{"KUHP"}, "min(_id)"));
    }

    @Test
    public void productUpdateByIdTouchesThatRowOnly() {
        List<String> ids = new ArrayList<>();
        for (String name : new String[]{"KUHP", "UUD 1945"}) {
            ContentValues values = new ContentValues();
            values.put("_name", name);
            values.put("delivery_status", 0);
            // The new row's id is taken from the last path segment of the URI insert returns.
            ids.add(resolver.insert(uri("products"), values).getLastPathSegment());
        }
        ContentValues delivered = new ContentValues();
        delivered.put("delivery_status", 1);
        assertEquals(1, resolver.update(uri("products/" + ids.get(0)), delivered, null, null));
        // Returns 0 because the id limits the update to KUHP's row while the selection asks for
        // UUD 1945, and both conditions must hold.
        assertEquals(0, resolver.update(uri("products/" + ids.get(0)), delivered, "_name=?", new String[]{"UUD 1945"}));
        String either = "_name=? or _name=?";
        String[] both = {"KUHP", "UUD 1945"};
        // The or-selection matches both rows, yet only one is updated: the id condition is
        // combined so the or cannot widen the match beyond that row.
        assertEquals(1, resolver.update(uri("products/" + ids.get(0)), delivered, either, both));
        String[] columns = {"_name", "delivery_status"};
        assertEquals(Arrays.asList("KUHP|1", "UUD 1945|0"), rows("products", columns, null, null, "_id"));
        // Delete on an id path follows the same rule, removing KUHP only.
        assertEquals(1, resolver.delete(uri("products/" + ids.get(0)), either, both));
        assertEquals(Arrays.asList("UUD 1945|0"), rows("products", columns, null, null, "_id"));
    }

    @Test
    public void lawByIdWithAnEitherSelectionTouchesThatRowOnly() {
        String[] kitabs = {"KUHP", "UUD 1945"};
        // Ids 1 and 2 are set explicitly so laws/1 names the KUHP row; the other text columns are
        // filled with empty strings.
        for (int id = 1; id <= kitabs.length; id++) {
            ContentValues values = new ContentValues();
            for (String column : new String[]{"kitab", "buku", "bab", "bagian", "paragraf", "ayat", "penjelasan",
                    "tag_buku", "tag_bab", "tag_search"}) {
                values.put(column, "");
            }
            values.put("_id", id);
            values.put("tag_kitab", kitabs[id - 1]);
            values.put("pasal", "Pasal 1");
            resolver.insert(uri("laws"), values);
        }
        String either = "tag_kitab=? or tag_kitab=?";
        String[] both = {"KUHP", "UUD 1945"};
        ContentValues values = new ContentValues();
        values.put("pasal", "Pasal 2");
        // As with products, the either-selection cannot reach row 2 through laws/1.
        assertEquals(1, resolver.update(uri("laws/1"), values, either, both));
        String[] columns = {"tag_kitab", "pasal"};
        assertEquals(Arrays.asList("KUHP|Pasal 2", "UUD 1945|Pasal 1"), rows("laws", columns, null, null, "_id"));
        assertEquals(1, resolver.delete(uri("laws/1"), either, both));
        assertEquals(Arrays.asList("UUD 1945|Pasal 1"), rows("laws", columns, null, null, "_id"));
    }
}
