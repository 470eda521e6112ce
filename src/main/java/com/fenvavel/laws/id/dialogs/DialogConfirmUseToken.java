package com.fenvavel.laws.id.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.fenvavel.laws.id.R;

/**
 * Confirms spending tokens on an item and returns that item to the host on OK.
 */
public class DialogConfirmUseToken
        extends DialogFragment
{
    static final String TAG = "DialogConfirmUseSearchToken";

    public interface OnDialogResponseListener
    {
        void confirmUseToken(String item);
    }

    // Use this instance of the interface to listen back to calling activity
    public OnDialogResponseListener mListener;

    /**
     * Filled from the "item" argument when the dialog is built, and passed back unchanged on
     * confirm.
     */
    String mItem = "";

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
        mListener = null;
        super.onDetach();
    }

    public static DialogConfirmUseToken newInstance(Bundle args)
    {
        DialogConfirmUseToken frag = new DialogConfirmUseToken();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Both "num_token" and "item" come from the arguments given to newInstance; a missing
        // count reads as 0 and a missing item as null.
        long numSearchToken = getArguments().getLong("num_token");
        mItem = getArguments().getString("item");

        String message = getString(R.string.dialog_confirm_use_token_message);
        // The "[token]" placeholder in the message is replaced with the count.
        message = message.replace("[token]", String.valueOf(numSearchToken));

        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.ic_warning_black)
                .setTitle(R.string.dialog_confirm_use_token_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        mListener.confirmUseToken(mItem);
                        dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dismiss();
                    }
                })
                .create();
    }

}
