package com.fenvavel.laws.id.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.fenvavel.laws.id.R;

/**
 * Lists the law names from R.array.laws and reports the chosen name to the host.
 */
public class DialogSelectBooks
        extends DialogFragment
{
    static final String TAG = "DialogSelectBooks";

    // Use this instance of the interface to listen back to calling activity
    public OnDialogResponseListener mListener;

    public String laws[];

    public interface OnDialogResponseListener
    {
        void selectLaw(String name);
    }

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
        catch(ClassCastException e )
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

    public static DialogSelectBooks newInstance()
    {
        return new DialogSelectBooks();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Log.d(TAG, "creating dialog ...");

        // Kept in a field so the click handler can map the clicked index back to the same array
        // shown.
        laws = getResources().getStringArray(R.array.laws);

        return new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.select_laws))
                .setItems(laws, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position of the selected item
                        mListener.selectLaw(laws[which]);
                        dismiss();
                    }
                })
                .create();
    }
}
