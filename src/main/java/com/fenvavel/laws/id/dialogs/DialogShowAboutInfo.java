/*
 * A dialog fragment that reads the installed version name from the package manager and formats it
 * into the about_info string under the app name.
 */
package com.fenvavel.laws.id.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.fenvavel.laws.id.R;
import com.google.firebase.crash.FirebaseCrash;

/**
 * Shows the app's name, its version and a line about it; its only button dismisses it.
 */
public class DialogShowAboutInfo
        extends DialogFragment
{
    static final String TAG = "DialogShowAboutInfo";

    public static DialogShowAboutInfo newInstance(Bundle args)
    {
        DialogShowAboutInfo frag = new DialogShowAboutInfo();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Stays "" if the package lookup fails, so the dialog still shows, with an empty version.
        String version = "";
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            FirebaseCrash.report(e);
        }

        // onCreateDialog runs again whenever the fragment builds a new dialog, so the version is
        // looked up each time.
        return new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string.about_info, version))
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".onClick()");
                        // Dismissing through the fragment removes the fragment too, not only its
                        // dialog.
                        dismiss();
                    }
                })
                .create();
    }

}
