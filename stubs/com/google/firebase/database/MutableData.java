/*
 * Stand-in for Firebase Realtime Database's MutableData: the value a transaction handler reads and
 * sets.
 */
package com.google.firebase.database;

public class MutableData {
    private Object mValue;

    MutableData(Object value) {
        mValue = value;
    }

    public <T> T getValue(Class<T> valueType) {
        return FirebaseDatabase.convert(mValue, valueType);
    }

    public void setValue(Object value) {
        mValue = FirebaseDatabase.normalize(value);
    }

    Object value() {
        return mValue;
    }
}
