/*
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings: the settings built with its
 * Builder (the app sets none).
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
