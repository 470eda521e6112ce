/*
 * Records search terms in the Firebase Realtime Database under the "searches" node and reads the
 * most-searched ones back. pinSearch turns the word into a child key, then either writes a new
 * SearchStats with count 1 or raises the stored count inside a transaction. getTopSearches builds
 * a query over the same node, ordered by wordCount.
 */
package com.fenvavel.laws.id;

import android.util.Log;

import com.fenvavel.laws.id.models.SearchStats;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;

public class FireBaseAPI {
    final private static String TAG = "FireBaseAPI";

    public static void pinSearch(final String word) {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        // Firebase keys cannot contain '.', '$' or '#', so those characters are removed. For
        // example, "Pasal 1.2#" becomes "pasal 1.2#", then "pasal 12#", then "pasal 12".
        String key = word.toLowerCase().replace(".", "").replace("$", "").replace("#", "");
        key = key.trim();
        FirebaseCrash.logcat(Log.DEBUG, TAG, "FireBaseAPI.pinSearch(" + word + ") ref.child(searches):" + (ref.child("searches") == null ? "0" : "1") + " ref.child(searches).child(String.valueOf(" + key + ")) :" + (ref.child("searches").child(key) == null ? "0" : "1"));
        if (ref.child("searches") == null || ref.child("searches").child(key) == null) {
            FirebaseCrash.logcat(Log.DEBUG, TAG, "FireBaseAPI.pinSearch(" + word + ") word not found. creating new stats...");

            // The record stores the word as given, not the key, so its case and punctuation are
            // kept.
            SearchStats stats = new SearchStats(word, 1L);
            ref.child("searches").child(key).setValue(stats);
        } else {
            FirebaseCrash.logcat(Log.DEBUG, TAG, "FireBaseAPI.pinSearch(" + word + ") word found. adding wordcount...");

            ref.child("searches").child(key).runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    // Firebase may run this function more than once and may first pass null before
                    // the server value is known. A missing record is therefore created with count
                    // 1 rather than failing.
                    SearchStats stats = mutableData.getValue(SearchStats.class);
                    if (stats == null) {
                        stats = new SearchStats(word, 1L);
                    } else {
                        stats.setWordCount(stats.getWordCount() + 1L);
                    }

                    // Set value and report transaction success
                    mutableData.setValue(stats);
                    return Transaction.success(mutableData);
                }

                // Only logs the outcome; a transaction that fails or is not committed is not
                // retried here.
                @Override
                public void onComplete(DatabaseError databaseError, boolean committed,
                                       DataSnapshot dataSnapshot) {
                    // Transaction completed
                    FirebaseCrash.logcat(Log.ERROR, TAG, "FireBaseAPI.onComplete() b:" + committed + " error:" + (databaseError == null ? "" : databaseError.getMessage()));
                }
            });
        }
    }

    public static Query getTopSearches(){

        // orderByChild sorts in ascending order, so limitToLast(10) keeps the ten largest
        // wordCount values, delivered lowest first.
        Query result = FirebaseDatabase.getInstance().getReference("searches").orderByChild("wordCount").limitToLast(10);

        return result;
    }

}
