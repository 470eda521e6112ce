/*
 * A RecyclerView adapter over a shared list of SearchResult: each row is inflated from
 * search_list_item, its two TextViews are looked up once in the holder, and binding only sets
 * their texts.
 */
package com.fenvavel.laws.id.search;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvavel.laws.id.R;
import com.fenvavel.laws.id.models.SearchResult;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;

/**
 * Shows the search results, one row per law with its number of hits. The list passed in is kept,
 * not copied, so the fragment's changes show after notifyDataSetChanged.
 */
public class SearchListAdapter extends RecyclerView.Adapter<SearchListAdapter.SearchResultHolder> {

    private static final String TAG = "SearchListAdapter";

    private ArrayList<SearchResult> mDataSet;

    public SearchListAdapter(ArrayList<SearchResult> dataSet) {
        mDataSet = dataSet;
    }

    @Override
    public SearchResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_list_item, parent, false);
        return new SearchResultHolder(v);
    }

    @Override
    public void onBindViewHolder(SearchResultHolder viewHolder, int position) {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "SearchListAdapter.onBindViewHolder() position:" + position);
        // position is below getItemCount, which is the list's current size.
        SearchResult item = mDataSet.get(position);
        viewHolder.name.setText(item.getName());
        // String.valueOf keeps the count from being taken as a string resource id by setText(int).
        viewHolder.numFound.setText(String.valueOf(item.getNumFound()));
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Found once per inflated row, so rebinding a recycled row skips findViewById.
     */
    public static class SearchResultHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final TextView numFound;

        public SearchResultHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.name);
            numFound = (TextView) v.findViewById(R.id.num_found);
        }
    }
}
