/*
 * Shows a one-button information dialog about the first download, with a download icon drawn after
 * the message text on Lollipop and later. OK is the only action; it logs and closes the dialog,
 * and nothing is reported back to the host.
 */
package com.fenvavel.laws.id.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;

import com.fenvavel.laws.id.R;
import com.google.firebase.crash.FirebaseCrash;

public class DialogConfirmFirstDownload
        extends DialogFragment
{
    static final String TAG = "DialogConfirmFirstDownload";

    /**
     * Arguments are attached through setArguments so the framework keeps them when it recreates
     * the fragment; the dialog's own content does not read them.
     */
    public static DialogConfirmFirstDownload newInstance(Bundle args)
    {
        DialogConfirmFirstDownload frag = new DialogConfirmFirstDownload();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        // The appended single space carries an ImageSpan, so the icon is drawn in place of that
        // space at the end of the text; older versions show the plain message only.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.append(getString(R.string.dialog_confirm_first_use_message)).append(" ", new ImageSpan(getContext(), R.drawable.ic_file_download_black_24dp), 0);
        else
            builder.append(getString(R.string.dialog_confirm_first_use_message));

        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_info_black_24dp)
                .setTitle(getString(R.string.dialog_confirm_first_use_title))
                .setMessage(builder)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".confirmDownload()");
                        dismiss();
                    }
                })
                .create();
    }

}
