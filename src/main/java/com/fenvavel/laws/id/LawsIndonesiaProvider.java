/*
 * Exposes the local SQLite laws and products tables through a content provider. Each URI is
 * matched by the shared sURIMatcher to a table, an optional _id filter or a GROUP BY column. query
 * groups law rows by tag_kitab, tag_buku or tag_bab, so each group comes back as one row. insert,
 * update and delete write through the MySQLiteHelper created in onCreate and then notify observers
 * of the URI. query registers its cursor for those notifications.
 */
package com.fenvavel.laws.id;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class LawsIndonesiaProvider extends ContentProvider {

    public static final String AUTHORITY = "com.fenvavel.laws.id.providers";
    static final String COLUMN_ID = "_id";
    static final String LAWS_TABLE = "laws";
    static final String PRODUCTS_TABLE = "products";
    /**
     * These are match codes returned by sURIMatcher. They only need to be distinct, because each
     * switch compares them by equality.
     */
    private static final int LAWS = 10;
    private static final int LAW_ID = 11;
    private static final int LAW_SEARCH = 20;
    private static final int LAW_KITAB = 30;
    private static final int BUKU = 40;
    private static final int BAB = 50;
    private static final int PRODUCTS = 60;
    private static final int PRODUCT_ID = 61;
    /**
     * With NO_MATCH, an unregistered path yields -1, which falls to each switch's default case and
     * throws IllegalArgumentException.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    static {
        sURIMatcher.addURI(AUTHORITY, "laws", LAWS);
        // "#" matches only numeric segments, so "laws/search" and "laws/kitab" never match LAW_ID
        // and reach their own codes.
        sURIMatcher.addURI(AUTHORITY, "laws/#", LAW_ID);
        sURIMatcher.addURI(AUTHORITY, "laws/search", LAW_SEARCH);
        sURIMatcher.addURI(AUTHORITY, "laws/kitab", LAW_KITAB);
        sURIMatcher.addURI(AUTHORITY, "buku", BUKU);
        sURIMatcher.addURI(AUTHORITY, "bab", BAB);

        sURIMatcher.addURI(AUTHORITY, "products", PRODUCTS);
        sURIMatcher.addURI(AUTHORITY, "products/#", PRODUCT_ID);
    }
    /**
     * Set in onCreate. The helper opens or creates the database file only on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private MySQLiteHelper database;

    @Override
    public boolean onCreate() {
        database = new MySQLiteHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        // Using SQLiteQueryBuilder instead of query() method
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        String groupBy = null;

        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case LAWS:
                queryBuilder.setTables(LAWS_TABLE);
                break;
            case LAW_ID:
                queryBuilder.setTables(LAWS_TABLE);
                // appendWhere is ANDed with the caller's selection. For laws/42 this adds
                // "_id=42", with the numeric segment inlined into the SQL.
                queryBuilder.appendWhere(COLUMN_ID + "=" + uri.getLastPathSegment());
                break;
            case LAW_SEARCH:
                queryBuilder.setTables(LAWS_TABLE);
                // Search and kitab both return one row per distinct tag_kitab. In SQLite, columns
                // outside the group take their values from one row of that group.
                groupBy = "tag_kitab";
                break;
            case LAW_KITAB:
                queryBuilder.setTables(LAWS_TABLE);
                groupBy = "tag_kitab";
                break;
            case BUKU:
                queryBuilder.setTables(LAWS_TABLE);
                groupBy = "tag_buku";
                break;
            case BAB:
                queryBuilder.setTables(LAWS_TABLE);
                groupBy = "tag_bab";
                break;
            case PRODUCTS:
                queryBuilder.setTables(PRODUCTS_TABLE);
                break;
            case PRODUCT_ID:
                queryBuilder.setTables(PRODUCTS_TABLE);
                queryBuilder.appendWhere(COLUMN_ID + "=" + uri.getLastPathSegment());
                break;
            default:
                // An unmatched URI is rejected before the database is opened.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // The first access after install or a version change runs the helper's onCreate or
        // onUpgrade here, before the query executes.
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor cursor = queryBuilder.query(db, projection, selection,
                selectionArgs, groupBy, null, sortOrder);
        // Make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = sURIMatcher.match(uri);
        // The writable handle is opened before the URI is checked, so an unknown URI still opens
        // the database before the default case throws.
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        long id = 0;
        switch (uriType) {
            case LAWS:
                try {
                    // A constraint violation such as a duplicate _id makes insert return -1.
                    id = sqlDB.insert(LAWS_TABLE, null, values);
                } catch (SQLiteConstraintException e) {
                    e.printStackTrace();
                }
                break;
            case PRODUCTS:
                try {
                    id = sqlDB.insert(PRODUCTS_TABLE, null, values);
                } catch (SQLiteConstraintException e) {
                    e.printStackTrace();
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // A failed insert changes nothing and returns no URI.
        if (id == -1) {
            return null;
        }
        // Observers of the collection URI are notified only after an insert that did not return
        // -1.
        getContext().getContentResolver().notifyChange(uri, null);

        // The returned URI is the new row's, e.g. "content://<authority>/laws/42".
        String basePath = "";
        // This maps the already-validated code to a path segment. Its default case cannot be
        // reached, because the first switch throws for the same codes.
        switch (uriType) {
            case LAWS:
                basePath = LAWS_TABLE;
                break;
            case PRODUCTS:
                basePath = PRODUCTS_TABLE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return Uri.parse("content://" + AUTHORITY + "/" + basePath + "/" + id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsDeleted = 0;
        switch (uriType) {
            case LAWS:
                // A null selection deletes every row in the table.
                rowsDeleted = sqlDB.delete(LAWS_TABLE, selection,
                        selectionArgs);
                break;
            case LAW_ID:
                String id = uri.getLastPathSegment();
                // With no selection, only the id condition applies, and null arguments are passed
                // because the id is written into the SQL.
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete(LAWS_TABLE,
                            COLUMN_ID + "=" + id,
                            null);
                } else {
                    // The caller's selection is parenthesized, so an OR inside it stays within the
                    // id condition.
                    rowsDeleted = sqlDB.delete(LAWS_TABLE,
                            COLUMN_ID + "=" + id
                                    + " and (" + selection + ")",
                            selectionArgs);
                }
                break;
            case PRODUCTS:
                rowsDeleted = sqlDB.delete(PRODUCTS_TABLE, selection,
                        selectionArgs);
                break;
            case PRODUCT_ID:
                String productId = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete(PRODUCTS_TABLE,
                            COLUMN_ID + "=" + productId,
                            null);
                } else {
                    // For example, products/5 with selection "lock_status=?" becomes "_id=5 and
                    // (lock_status=?)", and the caller's selectionArgs fill the placeholder.
                    rowsDeleted = sqlDB.delete(PRODUCTS_TABLE,
                            COLUMN_ID + "=" + productId
                                    + " and (" + selection + ")",
                            selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers are notified even when rowsDeleted is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsUpdated = 0;
        // Only laws, a single law, products and a single product can be updated.
        switch (uriType) {
            case LAWS:
                // As with delete, a null selection applies the values to every law row.
                rowsUpdated = sqlDB.update(LAWS_TABLE,
                        values,
                        selection,
                        selectionArgs);
                break;
            case LAW_ID:
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update(LAWS_TABLE,
                            values,
                            COLUMN_ID + "=" + id,
                            null);
                } else {
                    rowsUpdated = sqlDB.update(LAWS_TABLE,
                            values,
                            COLUMN_ID + "=" + id
                                    + " and ("
                                    + selection + ")",
                            selectionArgs);
                }
                break;
            case PRODUCTS:
                rowsUpdated = sqlDB.update(PRODUCTS_TABLE,
                        values,
                        selection,
                        selectionArgs);
                break;
            case PRODUCT_ID:
                String productId = uri.getLastPathSegment();
                // Same logic as the LAW_ID branch, written as one expression. For example,
                // products/3 with an empty selection updates where "_id=3".
                rowsUpdated = sqlDB.update(PRODUCTS_TABLE, values, COLUMN_ID + "=" + productId
                        + (TextUtils.isEmpty(selection) ? "" : " and (" + selection + ")"), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Notification is sent regardless of how many rows changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

}
