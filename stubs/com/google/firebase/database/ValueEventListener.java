/*
 * Stand-in for Firebase Realtime Database's ValueEventListener: told the whole value at a path or
 * query, first when added and then on each change, on the main thread.
 */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
