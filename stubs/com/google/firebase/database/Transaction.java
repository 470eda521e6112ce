/*
 * Stand-in for Firebase Realtime Database's Transaction: the handler that
 * DatabaseReference.runTransaction runs on the current value, and its result.
 */
package com.google.firebase.database;

public class Transaction {

    public static Result success(MutableData resultData) {
        return new Result(resultData.value());
    }

    /** The value to store. */
    public static class Result {
        final Object mValue;

        Result(Object value) {
            mValue = value;
        }
    }

    public interface Handler {
        /** May run more than once, when the value changed meanwhile; null aborts. */
        Result doTransaction(MutableData currentData);

        /** Called on the main thread. */
        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }
}
