/*
 * Feeds a RecyclerView from a Firebase Realtime Database query through FirebaseUI's
 * FirebaseRecyclerAdapter. The library turns each query result into a Laws model and hands it,
 * with a LawsHolder, to populateViewHolder, which copies the model's code and name into the
 * holder's TextViews. The data-change callback only logs. LawsHolder looks up its views once in
 * its constructor and exposes them through getters and setters.
 */
package com.fenvavel.laws.id.catalog;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.fenvavel.laws.id.R;
import com.fenvavel.laws.id.models.Laws;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.Query;

public class CatalogListAdapter extends FirebaseRecyclerAdapter<Laws, CatalogListAdapter.LawsHolder> {
    private static final String TAG = "CatalogListAdapter";

    /**
     * modelClass must be Laws and viewHolderClass LawsHolder to match the generic parameters,
     * because the library builds models and holders from these Class objects.
     */
    public CatalogListAdapter(Class modelClass, int modelLayout, Class viewHolderClass, Query ref) {
        super(modelClass, modelLayout, viewHolderClass, ref);
    }

    @Override
    protected void populateViewHolder(LawsHolder viewHolder, Laws model, int position) {
        // FirebaseCrash.logcat writes to logcat and also keeps the message with any later crash
        // report.
        FirebaseCrash.logcat(Log.DEBUG, TAG, "CatalogListAdapter.populateViewHolder() position:" + position);
        viewHolder.setCode(model.getCode());
        viewHolder.setName(model.getName());
    }

    @Override
    protected void onDataChanged() {
        // Called by the library after query updates have been applied to its list; here it only
        // logs.
        FirebaseCrash.logcat(Log.DEBUG, TAG, ".onDataChanged()");
    }

    public static class LawsHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final TextView code;
        private final TextView timestamp;

        private final ImageView status;

        /**
         * Views are looked up once here and kept in final fields; the click listener is set on the
         * whole row view.
         */
        public LawsHolder(View v) {
            super(v);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            name = (TextView) v.findViewById(R.id.name);
            code = (TextView) v.findViewById(R.id.code);
            timestamp = (TextView) v.findViewById(R.id.timestamp);

            status = (ImageView) v.findViewById(R.id.imgDownload);
        }

        public TextView getCode() {
            return code;
        }

        public TextView getName() {
            return name;
        }

        public TextView getTimestamp() {
            return timestamp;
        }

        public ImageView getStatus() {
            return status;
        }

        /**
         * code must be non-null because equals is called on it; an empty code hides the view with
         * GONE.
         */
        public void setCode(String code) {
            this.code.setText(code);
            this.code.setVisibility(code.equals("") ? View.GONE : View.VISIBLE);
        }

        public void setName(String name) {
            this.name.setText(name);
        }

        /**
         * true shows presence_online, false shows presence_invisible.
         */
        public void setStatus(boolean status) {
            this.status.setImageResource(status ? android.R.drawable.presence_online : android.R.drawable.presence_invisible);
        }
    }
}
