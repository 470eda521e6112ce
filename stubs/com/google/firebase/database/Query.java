/*
 * Stand-in for Firebase Realtime Database's Query: a path of the in-memory tree, optionally ordered
 * by a child and limited to the last n children. Listeners are called on the main thread.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase mDatabase;
    final String mPath;
    final String mOrderByChild;
    final int mLimitToLast;

    Query(FirebaseDatabase database, String path, String orderByChild, int limitToLast) {
        mDatabase = database;
        mPath = path;
        mOrderByChild = orderByChild;
        mLimitToLast = limitToLast;
    }

    public Query orderByChild(String path) {
        // A second orderByChild call here simply replaces the earlier ordering, while Firebase
        // throws IllegalArgumentException when a query combines more than one orderBy call.
        return new Query(mDatabase, mPath, DatabaseReference.join("", path), mLimitToLast);
    }

    public Query limitToLast(int limit) {
        if (limit <= 0) throw new IllegalArgumentException("Limit must be a positive integer!");
        // Calling limitToLast on a query that already has a limit replaces the old limit in this
        // stub, while Firebase throws IllegalArgumentException for a query with a limit already
        // set.
        return new Query(mDatabase, mPath, mOrderByChild, limit);
    }

    /** The whole tree is in memory, so it is always synced. */
    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        mDatabase.register(this, listener, null);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        mDatabase.register(this, null, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        mDatabase.unregister(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        mDatabase.unregister(this, listener);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(mDatabase, mPath);
    }

    boolean isDefault() {
        return mOrderByChild == null && mLimitToLast == 0;
    }

    boolean sameSpec(Query other) {
        return mLimitToLast == other.mLimitToLast
                && (mOrderByChild == null ? other.mOrderByChild == null : mOrderByChild.equals(other.mOrderByChild));
    }

    /**
     * The node's children in this query's order: by key, or by the value of the ordering child
     * (missing first, then false, true, numbers, strings, objects; ties by key); then the last n.
     */
    LinkedHashMap<String, Object> children(Object node) {
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        if (!(node instanceof Map)) return result;
        @SuppressWarnings("unchecked")
        List<Map.Entry<String, Object>> entries = new ArrayList<>(((Map<String, Object>) node).entrySet());
        if (mOrderByChild != null) {
            Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    return compareValues(childValue(a.getValue()), childValue(b.getValue()));
                }
            });
        }
        int from = mLimitToLast > 0 ? Math.max(0, entries.size() - mLimitToLast) : 0;
        for (Map.Entry<String, Object> e : entries.subList(from, entries.size())) {
            result.put(e.getKey(), e.getValue());
        }
        return result;
    }

    private Object childValue(Object node) {
        for (String key : FirebaseDatabase.segments(mOrderByChild)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    private static int compareValues(Object a, Object b) {
        int rank = rank(a) - rank(b);
        if (rank != 0) return rank;
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        return 4;
    }
}
