package com.fenvavel.libs.help;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

/**
 * The question and answer views of a help_faqs_item row.
 */
public class FaqsViewHolder extends RecyclerView.ViewHolder {
	TextView question;
	TextView answer;

	public FaqsViewHolder(View itemView) {
		super(itemView);

		// The row layout must contain both ids, or these fields stay null.
		question = (TextView) itemView.findViewById(R.id.question);
		answer = (TextView) itemView.findViewById(R.id.answer);
	}
}
