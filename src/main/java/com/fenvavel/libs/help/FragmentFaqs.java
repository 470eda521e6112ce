/*
 * A fragment that pairs the faqs_questions and faqs_answers string arrays index by index into
 * FaqsItem rows and hands them to a FaqsAdapter on a vertical list.
 */
package com.fenvavel.libs.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the FAQs; the questions and the answers arrays must be of the same length.
 */
public class FragmentFaqs extends Fragment {
	static final String TAG = "FragmentFaqs";

	/**
	 * Takes no arguments; everything shown comes from resources.
	 */
	static public FragmentFaqs newInstance() {
		FragmentFaqs f = new FragmentFaqs();

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		FirebaseCrash.logcat(Log.DEBUG, TAG, "FragmentFaqs.onCreateView()");

		View v = inflater.inflate(R.layout.help_faqs, container, false);

		String[] questions = getResources().getStringArray(R.array.faqs_questions);
		String[] answers = getResources().getStringArray(R.array.faqs_answers);
		List<FaqsItem> data = new ArrayList<>();
		// The question count drives the loop: three questions give three items, taking answers[0]
		// to answers[2].
		for (int i = 0; i < questions.length; i++) {
			FaqsItem item = new FaqsItem();
			item.question = questions[i];
			item.answer = answers[i];
			data.add(item);
		}

		RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// The adapter gets the activity and the list built above; the list is made anew on every
		// onCreateView.
		recyclerView.setAdapter(new FaqsAdapter(getActivity(), data));

		return(v);
	}
}
