/*
 * Opens the laws.db SQLite file and defines its schema. onCreate drops five tables and three
 * indexes, then creates the laws table with its idxLaws index and the products table. onUpgrade
 * calls onCreate, so any version change discards all stored rows and rebuilds the schema.
 * LawsIndonesiaProvider reads and writes these tables through this helper.
 */
package com.fenvavel.laws.id;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

public class MySQLiteHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which here wipes
     * every table's data.
     */
    private static final int DATABASE_VERSION = 89;
    private static final String DATABASE_NAME = "laws.db";
    final String TAG = "MySQLiteHelper";
    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "MySQLiteHelper.onCreate()");

        //drop table
        database.execSQL("DROP TABLE IF EXISTS laws;");
        database.execSQL("DROP TABLE IF EXISTS laws_bookmark;");
        database.execSQL("DROP TABLE IF EXISTS laws_notes;");
        database.execSQL("DROP TABLE IF EXISTS products;");
        database.execSQL("DROP TABLE IF EXISTS searches;");

        // Indexes are dropped explicitly so that the create index below cannot fail on a leftover
        // idxLaws.
        database.execSQL("DROP INDEX IF EXISTS idxLaws;");
        database.execSQL("DROP INDEX IF EXISTS idxFav;");
        database.execSQL("DROP INDEX IF EXISTS idxDelivery;");

        // Only laws and products are recreated; the other dropped tables are not rebuilt here.
        database.execSQL("create table laws(_id int primary key, kitab text not null, buku text not null, " +
                "bab text not null, bagian text not null, paragraf text not null, " +
                "pasal text not null, ayat text not null, " +
                "penjelasan text not null, tag_kitab text not null, tag_buku text not null, " +
                "tag_bab text not null, tag_search text not null," +
                "timestamp_create int, timestamp_update int);");
        // The composite index on (tag_kitab, tag_bab) serves filters on tag_kitab alone or
        // together with tag_bab.
        database.execSQL("create index idxLaws on laws(tag_kitab, tag_bab); ");
        database.execSQL("create table products(_id integer primary key autoincrement, _code text, _name text, " +
                "description text, purchase_status int, delivery_status int, favorite_status int, num_read int, " +
                "num_searched int, price int, lock_status int, created_by text, updated_by text, " +
                "timestamp_create int, timestamp_update int);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "MySQLiteHelper.onUpgrade() from version " + oldVersion + " to " + newVersion);
        // Existing rows are not migrated. Both tables start empty after any upgrade.
        onCreate(database);
    }

}
