/*
 * Stand-in for Play services ads' AdRequest: the request an AdView loads, built with its Builder,
 * and the error codes an AdListener is given.
 */
package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final Set<String> mTestDevices;

    private AdRequest(Builder builder) {
        mTestDevices = new HashSet<>(builder.mTestDevices);
    }

    public static class Builder {
        private final Set<String> mTestDevices = new HashSet<>();

        /** Requests from this device would get test ads. */
        public Builder addTestDevice(String deviceId) {
            mTestDevices.add(deviceId);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
