/*
 * Stand-in for Firebase Realtime Database's DatabaseReference: a path of the in-memory tree, to
 * write to (setValue, runTransaction) and to listen at (through Query).
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null, 0);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(mDatabase, join(mPath, path));
    }

    /** Objects are stored as the map of their fields; null removes the value. */
    public Task<Void> setValue(Object value) {
        // Gson maps every non-transient field by its name; Firebase maps public getters and public
        // fields instead, so the stored maps can differ.
        mDatabase.write(mPath, FirebaseDatabase.normalize(value));
        return Tasks.forResult(null);
    }

    public void runTransaction(Transaction.Handler handler) {
        mDatabase.runTransaction(this, handler);
    }

    /** The last segment of the path; null at the root. */
    String key() {
        return mPath.isEmpty() ? null : mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    /** Joins paths, dropping empty segments; keys may not hold '.', '#', '$', '[' or ']'. */
    static String join(String parent, String path) {
        StringBuilder result = new StringBuilder(parent);
        for (String key : path.split("/")) {
            if (key.isEmpty()) continue;
            if (key.matches(".*[.#$\\[\\]].*")) {
                throw new DatabaseException("Invalid Firebase Database path: " + path
                        + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            }
            if (result.length() > 0) result.append('/');
            result.append(key);
        }
        return result.toString();
    }
}
