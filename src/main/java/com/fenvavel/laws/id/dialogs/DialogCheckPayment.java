/*
 * A settings preference whose dialog, on closing, saves whether the positive button was chosen
 * and, only for that positive choice, starts the CheckFixPurchases service.
 */
package com.fenvavel.laws.id.dialogs;

import android.content.Context;
import android.content.Intent;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;

import com.fenvavel.laws.id.services.CheckFixPurchases;
import com.google.firebase.crash.FirebaseCrash;

public class DialogCheckPayment
        extends DialogPreference
{
    final String TAG = "DialogCheckPayment";


    public DialogCheckPayment(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }


    @Override protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".onDialogClosed(" + positiveResult + ")");

        // Written on every close, so a cancel stores false and replaces any earlier true.
        persistBoolean(positiveResult);

        if(positiveResult)
            getContext().getApplicationContext().startService(new Intent(getContext().getApplicationContext(), CheckFixPurchases.class));
    }

}
