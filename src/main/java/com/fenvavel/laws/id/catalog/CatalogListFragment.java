/*
 * Shows the catalog of law entries stored under the "laws" node of Firebase Realtime Database in a
 * RecyclerView. Each entry is marked downloaded or not from a boolean in the default
 * SharedPreferences, keyed by "status_" plus the entry name with spaces removed. The same database
 * reference feeds the adapter, which is built in onStart and cleaned up in onStop, and also this
 * fragment's own child listener, which is registered in onCreate, removed in onDestroy, and
 * forwards changed and removed entries to the host. The host activity must implement ICatalog,
 * which onAttach enforces, and taps, the download button and undownloaded rows are reported
 * through it.
 */
package com.fenvavel.laws.id.catalog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.fenvavel.laws.id.R;
import com.fenvavel.laws.id.models.Laws;
import com.fenvavel.libs.ui.ListItemDecorationDivider;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class CatalogListFragment extends Fragment
        implements View.OnClickListener, ChildEventListener {

    /**
     * Log tag, also set as the tag of the inflated root view.
     */
    static final String TAG = "CatalogListFragment";
    /**
     * Guards reload against re-entry; it is set when reload starts, cleared when reload ends, and
     * also cleared whenever the adapter reports a data change.
     */
    boolean mIsReloading = false;
    /**
     * Host callback, set in onAttach and cleared in onDetach, so it is null while the fragment is
     * detached.
     */
    private ICatalog mListener;
    // recyclerview
    private RecyclerView mRecyclerView;
    /**
     * Rebuilt on every onStart and read by reload, the item click handler and onDataChanged.
     */
    private CatalogListAdapter mRecyclerViewAdapter;
    /**
     * Made visible only when the adapter holds no items.
     */
    private LinearLayout mListEmpty;

    /**
     * Reference to the "laws" node, set in onCreate and shared by the adapter and this fragment's
     * child listener, so it must exist before onStart runs.
     */
    private DatabaseReference mRef;

    /**
     * Creates the fragment with the given bundle stored as its arguments.
     */
    public static CatalogListFragment newInstance(Bundle b) {
        FirebaseCrash.logcat(Log.DEBUG, CatalogListFragment.TAG, "CatalogListFragment.newInstance()");
        CatalogListFragment f = new CatalogListFragment();
        f.setArguments(b);
        return f;
    }

    /**
     * Rebinds the row whose name equals kitab and, in the same pass, counts entries whose download
     * flag is true. For example, with rows "A B" and "C", where status_AB is true and status_C is
     * false, reload("C") calls notifyItemChanged(1) and stores a count of 1. The synchronized
     * keyword serialises calls made on this instance.
     */
    synchronized public void reload(String kitab) {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "CatalogListFragment.reload(" + kitab + ") mIsReloading:" + mIsReloading);

        // skip incoming request if reloading is still in process
        if (mIsReloading) {
            FirebaseCrash.logcat(Log.WARN, TAG, "CatalogListFragment.reload() reload in progress. skip incoming request.");
            return;
        }
        // The flag is claimed before any work, so a call arriving in the meantime returns at the
        // check above.
        mIsReloading = true;

        // Without a context the preferences cannot be opened, so the method stops here.
        if (getContext() == null) {
            FirebaseCrash.logcat(Log.WARN, TAG, "CatalogListFragment.reload(" + kitab + ") getContext:null. preventing process...");
            return;
        }

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());

        // refresh the changed entry and count the downloaded ones
        int numDownload = 0;
        // Only items the adapter currently holds are counted, so the total reflects what has
        // loaded from the database so far.
        for (int i = 0; i < mRecyclerViewAdapter.getItemCount(); i++) {
            Laws item = mRecyclerViewAdapter.getItem(i);
            // An item without a name is skipped, as populateViewHolder does.
            if (item.getName() == null) {
                continue;
            }
            if (item.getName().equals(kitab)) {
                mRecyclerViewAdapter.notifyItemChanged(i);
            }
            // Uses the same key format as populateViewHolder; for example, "Kitab A" is read from
            // "status_KitabA", and a missing key counts as not downloaded.
            boolean isDownloaded = settings.getBoolean("status_" + item.getName().replace(" ", ""), false);
            if (isDownloaded) {
                numDownload++;
            }
        }
        // The guard is cleared before the count is saved; the count is stored as a long, and apply
        // writes it asynchronously.
        mIsReloading = false;
        // store the number of downloaded entries
        settings.edit().putLong("num_downloaded", numDownload).apply();

        FirebaseCrash.logcat(Log.DEBUG, TAG, "CatalogListFragment.reload() end");
    }

    /**
     * Additions are only logged here.
     */
    @Override
    public void onChildAdded(DataSnapshot dataSnapshot, String s) {
        FirebaseCrash.logcat(Log.DEBUG, CatalogListFragment.TAG, "CatalogListFragment.onChildAdded() s:" + s);
    }

    /**
     * Converts the changed child to Laws and reports its name to the host through
     * onLawStatusChanged.
     */
    @Override
    public void onChildChanged(DataSnapshot dataSnapshot, String s) {
        FirebaseCrash.logcat(Log.DEBUG, CatalogListFragment.TAG, "CatalogListFragment.onChildChanged() s:" + s);

        // get changed item
        Laws item = dataSnapshot.getValue(Laws.class);
        FirebaseCrash.logcat(Log.DEBUG, CatalogListFragment.TAG, "CatalogListFragment.onChildChanged() item.name:" + item.getName());

        if (mListener != null) {
            mListener.onLawStatusChanged(item.getName());
        }
    }

    /**
     * Removed entries are reported through the same onLawStatusChanged callback as changed ones.
     */
    @Override
    public void onChildRemoved(DataSnapshot dataSnapshot) {
        FirebaseCrash.logcat(Log.DEBUG, CatalogListFragment.TAG, "CatalogListFragment.onChildRemoved() ");

        // get removed item
        Laws item = dataSnapshot.getValue(Laws.class);
        FirebaseCrash.logcat(Log.DEBUG, CatalogListFragment.TAG, "CatalogListFragment.onChildChanged() item.name:" + item.getName());

        if (mListener != null) {
            mListener.onLawStatusChanged(item.getName());
        }
    }

    /**
     * Moves and cancellations are only logged.
     */
    @Override
    public void onChildMoved(DataSnapshot dataSnapshot, String s) {
        FirebaseCrash.logcat(Log.DEBUG, CatalogListFragment.TAG, "CatalogListFragment.onChildMoved() s:" + s);
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        FirebaseCrash.logcat(Log.DEBUG, CatalogListFragment.TAG, "CatalogListFragment.onCancelled() error:" + databaseError.getMessage());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FirebaseCrash.logcat(Log.DEBUG, CatalogListFragment.TAG, "CatalogListFragment.onCreate()");
        super.onCreate(savedInstanceState);
        // The reference and listener are created once per fragment instance, so they stay active
        // across view recreation and stop/start cycles until onDestroy.
        mRef = FirebaseDatabase.getInstance().getReference("laws");
        mRef.addChildEventListener(this);
    }

    @Override
    public void onDestroy() {
        // Unregisters before calling super so that no child events reach a destroyed fragment.
        mRef.removeEventListener(this);
        super.onDestroy();
    }

    /**
     * Inflates catalog_list and sets up the RecyclerView's layout, divider, animator and download
     * button; the adapter is attached later, in onStart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        FirebaseCrash.logcat(Log.DEBUG, CatalogListFragment.TAG, "CatalogListFragment.onCreateView()");

        // RecyclerView layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        final View rootView = inflater.inflate(R.layout.catalog_list, container, false);
        rootView.setTag(TAG);

        // RecyclerView init
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // message for empty list
        mListEmpty = (LinearLayout) rootView.findViewById(R.id.list_empty);

        // save index of scroll
        int scrollPosition = 0;
        // Reads the first fully visible row from any layout manager already on the view; otherwise
        // the position stays 0.
        if (mRecyclerView.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setLayoutManager(layoutManager);
        // scroll to restored index
        mRecyclerView.scrollToPosition(scrollPosition);

        // row divider init
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Draws a list_item_divider drawable between rows.
        mRecyclerView.addItemDecoration(new ListItemDecorationDivider(getActivity(), R.drawable.list_item_divider));
        // default animation
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Floating Action Button init
        FloatingActionButton fabDownload = (FloatingActionButton) rootView.findViewById(R.id.action_download);
        // The fragment itself handles the button in onClick.
        fabDownload.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FirebaseCrash.logcat(Log.DEBUG, CatalogListFragment.TAG, "CatalogListFragment.onActivityCreated()");

        // add ClickListener on RecyclerView item
        if (getActivity() != null) {
            // Routes item taps through OnTouchListener, which relies on mRecyclerView having been
            // assigned in onCreateView.
            mRecyclerView.addOnItemTouchListener(new OnTouchListener(getActivity(), mRecyclerView, new ClickListener() {
                @Override
                public void onClick(View v, int position) {
                    // position comes from getChildAdapterPosition and is NO_POSITION (-1) while
                    // the list is changing layout; such a tap is ignored.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Looks the row up in the adapter at the moment of the tap, so the position
                    // must still be valid for the current data.
                    Laws item = mRecyclerViewAdapter.getItem(position);
                    FirebaseCrash.logcat(Log.DEBUG, CatalogListFragment.TAG, "position:" + position + " v.getName():" + item.getName());
                    if (mListener != null) {
                        // The host receives only the entry's name, not its position.
                        mListener.onItemClicked(item.getName());
                    }
                }

                @Override
                public void onLongClick(View v, int position) {
                }
            }));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FirebaseCrash.logcat(Log.DEBUG, CatalogListFragment.TAG, "CatalogListFragment.onAttach()");
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (context instanceof ICatalog) {
            // The host is stored for every later callback in this fragment.
            mListener = (ICatalog) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement ICatalog");
        }
    }

    @Override
    public void onDetach() {
        FirebaseCrash.logcat(Log.DEBUG, CatalogListFragment.TAG, "CatalogListFragment.onDetach()");
        // Once cleared, onChildChanged and onChildRemoved stop reporting to the host.
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onClick(View view) {
        // user click on button
        switch (view.getId()) {
            // Only the download button is handled; any other id falls through with no effect.
            case R.id.action_download:
                mListener.onButtonClickedDownloadAll();
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        FirebaseCrash.logcat(Log.DEBUG, CatalogListFragment.TAG, "CatalogListFragment.onStart()");
        // A new adapter is built on every start, replacing the one cleaned up in onStop.
        attachRecyclerViewAdapter();
    }

    @Override
    public void onStop() {
        super.onStop();
        FirebaseCrash.logcat(Log.DEBUG, CatalogListFragment.TAG, "CatalogListFragment.onStop()");
        // Stop listening to changes and free up resources
        if (mRecyclerViewAdapter != null) {
            mRecyclerViewAdapter.cleanup();
        }
    }

    /**
     * Builds a CatalogListAdapter over mRef using catalog_list_item rows and LawsHolder,
     * overriding row binding and data-change handling, then sets it on the RecyclerView. If
     * construction throws, the stack trace is printed and the field and view keep the previous
     * adapter, if there was one.
     */
    private void attachRecyclerViewAdapter() {

        // Captured by the anonymous adapter so download flags are read at bind time.
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());

        // instantiate adapter
        try {
            mRecyclerViewAdapter = new CatalogListAdapter(Laws.class, R.layout.catalog_list_item, CatalogListAdapter.LawsHolder.class, mRef) {

                @Override
                protected void populateViewHolder(CatalogListAdapter.LawsHolder viewHolder, Laws model, final int position) {
                    FirebaseCrash.logcat(Log.DEBUG, CatalogListFragment.TAG, "CatalogListFragment.attachRecyclerViewAdapter() position:" + position);

                    viewHolder.setCode(model.getCode());
                    viewHolder.setName(model.getName());
                    boolean isDownloaded = false;
                    // A nameless entry has no key to look up, so it is logged and shown as not
                    // downloaded.
                    if (model.getName() == null) {
                        FirebaseCrash.logcat(Log.ERROR, CatalogListFragment.TAG, "CatalogListFragment.attachRecyclerViewAdapter() model.getName():null code:" + model.getCode() + " name:" +  model.getName());
                    } else {
                        isDownloaded = settings.getBoolean("status_" + model.getName().replace(" ", ""), false);
                        if (!isDownloaded) {
                            // This runs on each bind of an undownloaded row, so the host can
                            // receive the same name more than once as rows are rebound.
                            mListener.onUndownloadedFound(model.getName());
                        }
                    }
                    viewHolder.setStatus(isDownloaded);
                    FirebaseCrash.logcat(Log.DEBUG, CatalogListFragment.TAG, "CatalogListFragment.attachRecyclerViewAdapter() position:" + position + " done");
                }

                // Toggles the empty-list view, using INVISIBLE so it keeps its layout space, and
                // clears mIsReloading so that reload can run again after a data update.
                @Override
                protected void onDataChanged() {
                    FirebaseCrash.logcat(Log.DEBUG, CatalogListFragment.TAG, ".onDataChanged()");
                    // show the empty view when there are no laws
                    mListEmpty.setVisibility(mRecyclerViewAdapter.getItemCount() == 0 ? View.VISIBLE : View.INVISIBLE);
                    mIsReloading = false;
                }
            };
            // update UI
            mRecyclerView.setAdapter(mRecyclerViewAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns raw touches on a RecyclerView into ClickListener calls with the adapter position:
     * single taps are detected in onInterceptTouchEvent, and long presses in the gesture
     * detector's onLongPress.
     */
    static class OnTouchListener implements RecyclerView.OnItemTouchListener {

        GestureDetector gestureDetector;
        ClickListener clickListener;

        OnTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true here makes gestureDetector.onTouchEvent return true for the
                    // tap-up event, which onInterceptTouchEvent treats as a click.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Finds the row under the press point, which is null when the press lands
                    // between or past rows.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        FirebaseCrash.logcat(Log.DEBUG, CatalogListFragment.TAG, "OnTouchListener.clickListener.onLongClick(" + recyclerView.getChildAdapterPosition(child) + ")");
                        clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });

        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Because the child check comes first, the gesture detector only sees events that
            // start over a row.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                FirebaseCrash.logcat(Log.DEBUG, CatalogListFragment.TAG, "OnTouchListener.onInterceptTouchEvent(" + rv.getChildAdapterPosition(child) + ")");
                clickListener.onClick(child, rv.getChildAdapterPosition(child));
            }
            // Returning false never takes over the touch stream, so the RecyclerView keeps
            // scrolling and rows still receive their own touches.
            return false;
        }

        /**
         * Left empty because events are never intercepted.
         */
        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    /**
     * Receives the touched row view and its adapter position, which can be
     * RecyclerView.NO_POSITION.
     */
    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }
}
