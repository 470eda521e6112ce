/*
 * Stand-in for Firebase Realtime Database's DatabaseException: thrown on a bad path or a value that
 * cannot be read into the asked class.
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}
