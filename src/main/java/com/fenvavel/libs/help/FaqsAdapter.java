/*
 * RecyclerView adapter that shows a list of FaqsItem entries. Each holder gets a newly inflated
 * help_faqs_item layout. On bind, the holder is filled with the question and answer text of the
 * item at that position. The item count is the size of the list passed to the constructor.
 */
package com.fenvavel.libs.help;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

public class FaqsAdapter extends RecyclerView.Adapter<FaqsViewHolder> implements View.OnClickListener {
	/**
	 * The constructor replaces this empty default, so a null list passed in makes getItemCount
	 * throw.
	 */
	List<FaqsItem> data = Collections.emptyList();
	LayoutInflater inflater;

	public FaqsAdapter(Context context, List<FaqsItem> data) {
		inflater= LayoutInflater.from(context);
		this.data = data;
	}

	@Override
	public FaqsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row view itself. The parent is
		// passed only so layout params can be resolved.
		View layout = inflater.inflate(R.layout.help_faqs_item, parent, false);
		FaqsViewHolder holder = new FaqsViewHolder(layout);

		return holder;
	}

	@Override
	public void onBindViewHolder(FaqsViewHolder holder, int position) {
		// position comes from RecyclerView and stays below getItemCount, so get() stays in range.
		FaqsItem item = data.get(position);
		holder.answer.setText(item.answer);
		holder.question.setText(item.question);
	}

	@Override
	public int getItemCount() {

		return data.size();
	}

	@Override
	public void onClick(View view) {

		return;
	}
}
