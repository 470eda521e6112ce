package com.fenvavel.laws.id.search;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.fenvavel.laws.id.R;
import com.fenvavel.laws.id.models.SearchStats;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.Query;

/**
 * Shows the most searched words, backed by a Firebase query of <code>SearchStats</code> entries.
 */
public class TopSearchListAdapter extends FirebaseRecyclerAdapter<SearchStats, TopSearchListAdapter.TopSearchResultHolder> {

    private static final String TAG = "TopSearchListAdapter";

    /**
     * @param modelClass      The Java class that maps to the type of objects retrieved from the Firebase
     *                        database.
     * @param modelLayout     This is the layout used to represent a single item in the list.
     * @param viewHolderClass The class that hold references to all sub-views in an instance modelLayout.
     * @param ref             The Firebase location to watch for data changes.
     */
    public TopSearchListAdapter(Class modelClass, int modelLayout, Class viewHolderClass, Query ref) {
        super(modelClass, modelLayout, viewHolderClass, ref);
        FirebaseCrash.logcat(Log.DEBUG, TAG, "TopSearchListAdapter.TopSearchListAdapter() ");
    }

    /**
     * Binds a <code>SearchStats</code> entry to its view holder.
     *
     * @param viewHolder A view instance corresponding to the layout we passed to the constructor.
     * @param model      The search statistics entry to show.
     * @param position   The position of the item within the adapter's data set.
     */
    @Override
    protected void populateViewHolder(TopSearchResultHolder viewHolder, SearchStats model, int position) {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "TopSearchListAdapter.populateViewHolder() position:" + position);
        viewHolder.setWord(model.getWord());
        viewHolder.setWordCount(model.getWordCount());
    }

    @Override
    protected void onDataChanged() {
        FirebaseCrash.logcat(Log.DEBUG, TAG, ".onDataChanged()");
    }


    public static class TopSearchResultHolder extends RecyclerView.ViewHolder {
        private final TextView word;
        private final TextView wordCount;

        /**
         * The view ids must exist in the row layout passed to the adapter, otherwise the setters
         * below fail on a null TextView.
         */
        public TopSearchResultHolder(View v) {
            super(v);
            FirebaseCrash.logcat(Log.DEBUG, TAG, "TopSearchListAdapter.TopSearchResultHolder() ");
            word = (TextView) v.findViewById(R.id.word);
            wordCount = (TextView) v.findViewById(R.id.word_count);

            // The row takes clicks but the handler does nothing, so taps are consumed without any
            // action.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        public TextView getWord() {
            return word;
        }

        public TextView getWordCount() {
            return wordCount;
        }


        public void setWord(String word) {
            FirebaseCrash.logcat(Log.DEBUG, TAG, "TopSearchListAdapter.setWord() count:" + word);
            this.word.setText(word);
        }

        /**
         * The count is converted to text explicitly because setText(int) would treat a number as a
         * resource id.
         */
        public void setWordCount(long count) {
            FirebaseCrash.logcat(Log.DEBUG, TAG, "TopSearchListAdapter.setWordCount() count:" + count);
            this.wordCount.setText(String.valueOf(count));
        }
    }
}
