/*
 * Stand-in for the in-app billing helper's IabResult: the response code and message of a billing
 * operation.
 */
package com.fenvavel.laws.id.utils.billing;

public class IabResult {
    private final int mResponse;
    private final String mMessage;

    /**
     * The message is kept as given; the real one appends the response description.
     */
    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
