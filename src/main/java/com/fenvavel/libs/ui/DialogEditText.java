/*
 * DialogFragment that shows an editable text field prefilled with content, under a title. OK sends
 * the id and the edited text to the host activity through OnDialogResponseListener and then
 * dismisses the dialog. Cancel only dismisses it. Values come in through newInstance under the
 * keys "id", "title" and "content". The host must implement the listener or attaching fails.
 */
package com.fenvavel.libs.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

public class DialogEditText extends DialogFragment {
	static final String TAG = "DialogEditText";

	/**
	 * The id passed to onSubmit lets one activity tell apart several dialogs of this type.
	 */
	public interface OnDialogResponseListener {
		void onSubmit(int id, String content);
	}

	private int id;
	private String title = "Dialog";
	private String content = "";

	public OnDialogResponseListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof OnDialogResponseListener) {
			mListener = (OnDialogResponseListener) activity;
		} else {
			// A host without the listener fails here at attach time rather than later when OK is
			// pressed.
			throw new ClassCastException(activity.toString() + " must implement ConfirmDialog.OnDialogResponseListener");
		}
	}

	/**
	 * args must not be null. A missing "id" reads as 0, and a missing "title" or "content" reads
	 * as null.
	 */
	static public DialogEditText newInstance(Bundle args) {
		DialogEditText frag = new DialogEditText();
		frag.setArguments(args);
		// Fields are copied from the bundle at creation; onCreateDialog reads them again from the
		// arguments, which are kept when the system recreates the fragment.
		frag.id = args.getInt("id");
		frag.title = args.getString("title");
		frag.content = args.getString("content");

		return frag;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		id = getArguments().getInt("id");
		title = getArguments().getString("title");
		content = getArguments().getString("content");
		// The input view is built in code, so no layout resource is needed.
		final EditText input = new EditText(getActivity());
		input.setText(content);

		AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(title)
			// Set up the input
			.setView(input)
			// Set up the button
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The text is read when OK is clicked, so the user's edits are sent rather
					// than the original content. mListener was set in onAttach.
					mListener.onSubmit(id, input.getEditableText().toString());

					dismiss();
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismiss();
				}
			})
		.create();

		return alertDialog;
	}
}
