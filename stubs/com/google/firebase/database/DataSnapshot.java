/*
 * Stand-in for Firebase Realtime Database's DataSnapshot: a copy of the value at a path (or of a
 * query's children, in the query's order), read back into model classes through Gson.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference mRef;
    private final Object mValue;

    DataSnapshot(DatabaseReference ref, Object value) {
        mRef = ref;
        mValue = value;
    }

    public String getKey() {
        return mRef.key();
    }

    public DatabaseReference getRef() {
        return mRef;
    }

    /** A String, Long, Double, Boolean or Map of children; null when there is no value. */
    public Object getValue() {
        return FirebaseDatabase.copy(mValue);
    }

    public <T> T getValue(Class<T> valueType) {
        return FirebaseDatabase.convert(mValue, valueType);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (mValue instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) mValue).entrySet()) {
                children.add(new DataSnapshot(mRef.child((String) e.getKey()), e.getValue()));
            }
        }
        return children;
    }
}
