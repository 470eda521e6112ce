/*
 * Stand-in for Play services ads' AdSize: the banner size; SMART_BANNER spans the screen's width.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize("smart_banner");

    private final String mName;

    private AdSize(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
