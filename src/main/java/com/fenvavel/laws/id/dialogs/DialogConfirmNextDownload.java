/*
 * Asks whether to download now or later, and reports a "now" answer to the host activity through
 * OnDialogResponseListener. The host is captured as the listener in onAttach and released in
 * onDetach, so the button callbacks depend on the fragment being attached. "Later" only closes the
 * dialog. The title and message reuse the first-use strings.
 */
package com.fenvavel.laws.id.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.fenvavel.laws.id.R;

public class DialogConfirmNextDownload
        extends DialogFragment
{
    static final String TAG = "DialogConfirmNextDownload";

    /**
     * Must be implemented by whichever activity hosts this dialog; onAttach rejects any other
     * host.
     */
    public interface OnDialogResponseListener
    {
        void confirmDownload();
    }

    // Use this instance of the interface to listen back to calling activity
    public OnDialogResponseListener mListener;

    /**
     * Fails at attach time with a ClassCastException naming the host and the required interface.
     * This surfaces a wrong host immediately instead of on the first button press.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try
        {
            // Keep the host as listener so we can send events to it
            mListener = (OnDialogResponseListener)context;
        }
        catch(ClassCastException e)
        {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement " + TAG + ".OnDialogResponseListener");
        }
    }

    @Override
    public void onDetach()
    {
        // Cleared before detaching so the fragment keeps no reference to an activity that may be
        // destroyed.
        mListener = null;
        super.onDetach();
    }

    public static DialogConfirmNextDownload newInstance(Bundle args)
    {
        DialogConfirmNextDownload frag = new DialogConfirmNextDownload();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(getString(R.string.dialog_confirm_first_use_title))
                .setMessage(getString(R.string.dialog_confirm_first_use_message))
                .setPositiveButton(getString(R.string.now), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // The host is notified before dismissing, while mListener is still set.
                        mListener.confirmDownload();
                        dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.later), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dismiss();
                    }
                })
                .create();
    }

}
