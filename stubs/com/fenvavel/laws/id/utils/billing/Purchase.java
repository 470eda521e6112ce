/*
 * Stand-in for the in-app billing helper's Purchase: a purchase and the developer payload it was
 * made with.
 */
package com.fenvavel.laws.id.utils.billing;

public class Purchase {
    private final String mDeveloperPayload;

    Purchase(String developerPayload) {
        mDeveloperPayload = developerPayload;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
