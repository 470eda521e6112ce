/*
 * Shows a search box whose hint is built from the stored "num_downloaded" count, and forwards
 * chosen words to the host activity through ISearch. For premium users, onStart fills a reversed
 * two-column grid from a Firebase top-searches query, and tapping a row copies its word into the
 * box and notifies the host. For other users, onActivityCreated adds a banner AdView to a
 * placeholder, and the ad callbacks write timestamps to the default SharedPreferences. One
 * callback also grants a token. The lifecycle order matters: onCreateView binds the views,
 * onActivityCreated reads the premium flag, onStart uses that flag, and onStop releases the
 * adapter.
 */
package com.fenvavel.laws.id.home1;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvavel.laws.id.FireBaseAPI;
import com.fenvavel.laws.id.R;
import com.fenvavel.laws.id.models.SearchStats;
import com.fenvavel.laws.id.search.ISearch;
import com.fenvavel.laws.id.search.TopSearchListAdapter;
import com.fenvavel.libs.ui.ListItemDecorationDivider;
import com.fenvavel.utils.TokenUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.plus.PlusOneButton;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.Query;

public class HomeSearchFragment extends Fragment {

    final static String TAG = "HomeSearchFragment";
    PlusOneButton mPlusOneButton = null;
    /**
     * Read from preferences in onActivityCreated and consulted by onStart, which runs later, to
     * choose between the top-search list and ads.
     */
    private boolean mHasPremiumUpgrade = false;
    private RecyclerView mRecyclerView;
    /**
     * Rebuilt on each onStart for premium users and cleaned up in onStop. It stays null for
     * non-premium users.
     */
    private TopSearchListAdapter mRecyclerViewAdapter;
    private EditText mEditText;
    /**
     * Set in onAttach and cleared in onDetach, so clicks after detaching are not forwarded.
     */
    private ISearch mListener;
    private TextView mTopSearch;
    private LinearLayout mListEmpty;
    /**
     * Only created for non-premium users, so the pause, resume and destroy calls below check it
     * for null.
     */
    private AdView mAdView;
    private FrameLayout mAdsPlaceHolder;

    /**
     * Ad callbacks can arrive after the fragment has left its activity, so the callbacks that
     * touch preferences first check getActivity().
     */
    public AdListener mAdListener = new AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            FirebaseCrash.logcat(Log.DEBUG, TAG, "HomeSearchFragment.onAdClosed()");
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            FirebaseCrash.logcat(Log.DEBUG, TAG, "HomeSearchFragment.onAdFailedToLoad(" + errorCode + ")");
            super.onAdFailedToLoad(errorCode);
            if( getActivity() != null ) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                SharedPreferences.Editor editor = settings.edit();
                // Stores the failure time under "adsFail". The error code itself is only logged.
                editor.putLong("adsFail", System.currentTimeMillis()).apply();
            }
        }

        @Override
        public void onAdLeftApplication() {
            FirebaseCrash.logcat(Log.DEBUG, TAG, "HomeSearchFragment.onAdLeftApplication()");
            super.onAdLeftApplication();
            if( getActivity() != null ) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                // A click that leaves the app records its time under "adsClicked", adds one token
                // through TokenUtils and shows a toast.
                settings.edit().putLong("adsClicked", System.currentTimeMillis()).apply();
                TokenUtils.add1(getActivity().getApplicationContext());
                Toast.makeText(getActivity().getApplicationContext(), "1 free token added for clicking add.", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onAdOpened() {
            FirebaseCrash.logcat(Log.DEBUG, TAG, "HomeSearchFragment.onAdOpened()");
            super.onAdOpened();
            if( getActivity() != null ) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                SharedPreferences.Editor editor = settings.edit();
                editor.putLong("adsSuccessTimeStamp", System.currentTimeMillis()).apply();
            }
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            FirebaseCrash.logcat(Log.DEBUG, TAG, "HomeSearchFragment.onAdLoaded()");
            // Makes the placeholder visible once an ad has loaded.
            mAdsPlaceHolder.setVisibility(View.VISIBLE);
        }

    };

    /**
     * Does the same hint refresh as onResume, so a caller can update the shown count without
     * waiting for a resume.
     */
    public void reload() {


        long numDownload = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).getLong("num_downloaded", 0);
        // Formats the download count into the search hint. Requires the view to exist and the
        // fragment to be attached, since getContext() is used.
        mEditText.setHint(String.format(getString(R.string.search_word), numDownload));
    }

    public void fillSearchWord(String word) {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "HomeSearchFragment.fillSearchWord(" + word + ")");
        // Before onCreateView has run, mEditText is null and the word is dropped rather than kept
        // for later.
        if( mEditText != null ) {
            mEditText.setText(word);
        }
    }

    /**
     * Takes no arguments, so the fragment's state comes entirely from preferences and its host.
     */
    public static HomeSearchFragment newInstance(){
        FirebaseCrash.logcat(Log.DEBUG, TAG, "HomeSearchFragment.newInstance()");
        HomeSearchFragment fragment = new HomeSearchFragment();

        return fragment;
    }

    /**********************************************
     * FRAGMENT CREATE - CREATE VIEW - ACTIVITY CREATED
     *********************************************/

     @Override
     public void onCreate(Bundle savedInstanceState) {
         FirebaseCrash.logcat(Log.DEBUG, TAG, "HomeSearchFragment.onCreate()");
         super.onCreate(savedInstanceState);
     }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "HomeSearchFragment.onCreateView()");

        // The result of super is ignored; the fragment's view is the layout inflated below.
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.home_search, container, false);

        mPlusOneButton = (PlusOneButton) rootView.findViewById(R.id.plus_one_button);

        mEditText = (EditText) rootView.findViewById(R.id.searchText);

        // With reverseLayout true, items fill from the bottom, so item 0 sits in the bottom row
        // beside item 1.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, true);


        rootView.setTag(TAG);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        mTopSearch = (TextView) rootView.findViewById(R.id.txtTopSearch);

        mListEmpty = (LinearLayout) rootView.findViewById(R.id.list_empty);


        // The grid's size may change as query results arrive, so the RecyclerView must not assume
        // a fixed size.
        mRecyclerView.setHasFixedSize(false);

        // Use a reversed two-column grid layout manager
        mRecyclerView.setLayoutManager(layoutManager);

        int scrollPosition = 0;


        // If a layout manager has already been set, get current scroll position.
        if (mRecyclerView.getLayoutManager() != null) {
            // The cast holds because GridLayoutManager extends LinearLayoutManager. The manager
            // was set just above, so this branch always runs here.
            scrollPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }

        mRecyclerView.scrollToPosition(scrollPosition);

        // The divider drawable is applied between rows through the shared
        // ListItemDecorationDivider.
        mRecyclerView.addItemDecoration(new ListItemDecorationDivider(getActivity(), R.drawable.list_item_divider_tag));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        mAdsPlaceHolder = (FrameLayout) rootView.findViewById(R.id.ads_placeholder);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "HomeSearchFragment.onActivityCreated()");

        super.onActivityCreated(savedInstanceState);
        // All wiring depends on an attached context. Without one, no touch listener, hint or ad is
        // set up.
        if( getContext() != null ) {

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
            // The value stored under "num_downloaded" (0 if absent) becomes the format argument of
            // the search_word string. A stored 42 is passed as 42.
            long numDownloaded = settings.getLong("num_downloaded", 0);

            // Taps are caught by the item-touch listener instead of per-row click handlers, and
            // arrive here with the row's adapter position.
            mRecyclerView.addOnItemTouchListener(new OnTouchListener(getContext(), mRecyclerView, new ClickListener() {
                @Override
                public void onClick(View view, int position) {
                    // The position comes from getChildAdapterPosition and is NO_POSITION (-1)
                    // while the adapter is updating; such a tap is ignored. mRecyclerViewAdapter
                    // is only created for premium users; without it no rows exist to tap.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The row's word is copied into the search box first, then the host receives
                    // the same word.
                    SearchStats searchStats = mRecyclerViewAdapter.getItem(position);
                    FirebaseCrash.logcat(Log.DEBUG, TAG, "position:" + position + " v.getName():" + searchStats.getWord());
                    mEditText.setText(searchStats.getWord());

                    if (mListener != null) {
                        mListener.onWordSearchClicked(searchStats.getWord());
                    }
                }

                @Override
                public void onLongClick(View view, int position) {
                }
            }));

            if (mEditText != null) {
                mEditText.setHint(String.format(getString(R.string.search_word), numDownloaded));
                mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Returning false leaves the editor action unconsumed, so the keyboard's
                        // default handling still applies.
                        return false;
                    }
                });
            }


            // The saved premium flag decides which of the two paths this screen uses.
            mHasPremiumUpgrade = settings.getBoolean("hasPremiumUpgrade", false);
            if( !mHasPremiumUpgrade ) {
                // A fresh AdView is made for each new view hierarchy and destroyed again in
                // onDestroyView.
                mAdView = new AdView(getContext());
                mAdsPlaceHolder.addView(mAdView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                if (mAdsPlaceHolder != null && mAdView != null) {
                    // Size, unit id and listener are all set before loadAd, since the request uses
                    // them.
                    mAdView.setAdSize(AdSize.SMART_BANNER);
                    mAdView.setAdUnitId(getString(R.string.ads_banner_id));
                    mAdView.setAdListener(mAdListener);

                    // The request is built with a test device id read from resources.
                    AdRequest adRequest = new AdRequest.Builder()
                            .addTestDevice(getString(R.string.ads_test_device))
                            .build();
                    mAdView.loadAd(adRequest);
                }
            }
        }
    }

    @Override
    public void onPause() {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "HomeSearchFragment.onPause()");
        // The ad is paused before super.onPause and resumed after super.onResume, so it only runs
        // while the fragment is active.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "HomeSearchFragment.onResume()");
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }

        // Reloads the hint on every resume, so a change to "num_downloaded" made while the screen
        // was away shows up on return.
        long numDownload = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).getLong("num_downloaded", 0);
        mEditText.setHint(String.format(getString(R.string.search_word), numDownload));
    }

    @Override
    public void onDestroyView() {
        // The AdView belongs to this view; onActivityCreated makes a new one for the next view.
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "HomeSearchFragment.onDestroy()");
        super.onDestroy();

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FirebaseCrash.logcat(Log.DEBUG, TAG, "HomeSearchFragment.onAttach()");
        // A host that does not implement ISearch makes attaching throw a ClassCastException, so
        // mListener is always a valid ISearch while the fragment is attached.
        if (context instanceof ISearch) {
            mListener = (ISearch) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement ICatalog");
        }
    }

    @Override
    public void onDetach() {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "HomeSearchFragment.onDetach()");
        mListener = null;
        super.onDetach();
    }

    /**********
     OnStart
     ***********/

    @Override
    public void onStart() {
        super.onStart();
        FirebaseCrash.logcat(Log.DEBUG, TAG, "HomeSearchFragment.onStart()");
        // Runs after onActivityCreated has set the flag. Each start builds a new adapter and query
        // listener, matching the cleanup in onStop.
        if( mHasPremiumUpgrade) {
            attachRecyclerViewAdapter();
        }

        // The top-search heading appears only when the list is in use.
        mTopSearch.setVisibility( (mHasPremiumUpgrade) ? View.VISIBLE : View.GONE);
    }

    /**
     * onStop
     */
    @Override
    public void onStop() {
        super.onStop();
        FirebaseCrash.logcat(Log.DEBUG, TAG, "HomeSearchFragment.onStop()");
        // The adapter is released here but the field is kept. The next onStart replaces it.
        if( mRecyclerViewAdapter != null ) {

            mRecyclerViewAdapter.cleanup();
        }
    }

    private void attachRecyclerViewAdapter() {

        // The rows come from the FireBaseAPI top-searches query. The adapter maps each result to a
        // SearchStats through the class arguments below.
        final Query query = FireBaseAPI.getTopSearches();

        this.mRecyclerViewAdapter = new TopSearchListAdapter(
                SearchStats.class,
                R.layout.word_count_list_item,
                TopSearchListAdapter.TopSearchResultHolder.class,
                query) {

            @Override
            protected void populateViewHolder(final TopSearchListAdapter.TopSearchResultHolder viewHolder, final SearchStats model, final int position) {
                FirebaseCrash.logcat(Log.DEBUG, TAG, "HomeSearchFragment.populateViewHolder() position:" + position);
                viewHolder.setWord(model.getWord());
                // Each row shows the word and its count taken from the model.
                viewHolder.setWordCount(model.getWordCount());
            }

            @Override
            protected void onDataChanged() {
                FirebaseCrash.logcat(Log.DEBUG, TAG, ".onDataChanged()");
                // Runs after each data change. An empty result shows the placeholder, and
                // otherwise INVISIBLE hides it while keeping its layout space.
                mListEmpty.setVisibility((mRecyclerViewAdapter.getItemCount() == 0) ? View.VISIBLE : View.INVISIBLE);
            }
        };
        this.mRecyclerView.setAdapter(this.mRecyclerViewAdapter);
    }

    /**
     * Receives the touched child view and its adapter position, which may be NO_POSITION while the
     * adapter is updating.
     */
    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /**
     * Being static, this listener keeps no reference to the fragment. It only holds the callback
     * and the gesture detector.
     */
    public static class OnTouchListener implements RecyclerView.OnItemTouchListener {

        ClickListener clickListener;
        GestureDetector gestureDetector;

        public OnTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {

            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes gestureDetector.onTouchEvent report true when a single
                    // tap lifts, which is what onInterceptTouchEvent treats as a click.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Finds the row under the press point. A long press in empty space between
                    // rows reports nothing.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        FirebaseCrash.logcat(Log.DEBUG, TAG, "OnTouchListener.clickListener.onLongClick(" + recyclerView.getChildAdapterPosition(child) + ")");
                        clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Thanks to the short-circuit order, the detector only sees events that land on a
            // child. A tap is then reported once, on the finger-up event.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                FirebaseCrash.logcat(Log.DEBUG, TAG, "OnTouchListener.onInterceptTouchEvent(" + rv.getChildAdapterPosition(child) + ")");
                clickListener.onClick(child, rv.getChildAdapterPosition(child));
            }
            // Always returning false means the RecyclerView never hands touches to onTouchEvent,
            // so scrolling and the rows' own handling keep working.
            return false;
        }

        /**
         * RecyclerView only calls this after an intercept returns true, which never happens here,
         * so it is left empty.
         */
        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        /**
         * Nothing is tracked between gestures, so a child's request to stop interception needs no
         * handling.
         */
        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }
}
