/*
 * Shows a dialog that lists top searches from a database query and lets the user pick one as the
 * search word. onAttach keeps the host as an ISearch listener and onCreate builds the query once.
 * onCreateView finds the views, and onActivityCreated wires row taps, the download-count hint and,
 * unless the premium preference is set, a banner ad. onStart makes a fresh list adapter over the
 * query and onStop cleans it up, so the list tracks data only while started. The ad callbacks
 * record timestamps in default shared preferences, and leaving the app through an ad also grants a
 * token.
 */
package com.fenvavel.laws.id.home2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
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
import com.fenvavel.utils.TokenUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.plus.PlusOneButton;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.Query;

public class HomeSearchDialogFragment extends DialogFragment {
    /**
     * Used both as the log tag and as the tag set on the inflated root view.
     */
    static final String TAG = "HomeSearchFragment";
    PlusOneButton mPlusOneButton = null;
    /**
     * Read from the "hasPremiumUpgrade" preference in onActivityCreated; when true no AdView is
     * created, so mAdView stays null and the pause, resume and destroy calls are skipped.
     */
    private boolean mHasPremiumUpgrade = false;

    /**
     * Refreshes the hint with the stored "num_downloaded" count, defaulting to 0. Call only
     * while attached and after onCreateView, since getContext() and mEditText are used without
     * checks.
     */
    public void reload() {
        // get preference for downloadCount
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        long downloadCount = settings.getLong("num_downloaded", 0);
        // R.string.search_word must hold a format specifier that accepts a long; with a count of
        // 12 that placeholder becomes 12.
        mEditText.setHint(String.format(getString(R.string.search_word), downloadCount));
    }

    /**
     * Turns raw touches on list rows into ClickListener calls through a GestureDetector, while
     * leaving every event to the RecyclerView.
     */
    public static class OnTouchListener implements RecyclerView.OnItemTouchListener {
        GestureDetector gestureDetector;
        ClickListener clickListener;

        public OnTouchListener(Context context, final RecyclerView recyclerView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes the detector's onTouchEvent return true for the up
                    // event of a tap, which is what onInterceptTouchEvent tests before firing
                    // onClick.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // The row is found from the press coordinates; its adapter position can be
                    // RecyclerView.NO_POSITION while the adapter is updating.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        FirebaseCrash.logcat(Log.DEBUG, HomeSearchDialogFragment.TAG, "OnTouchListener.clickListener.onLongClick(" + recyclerView.getChildAdapterPosition(child) + ")");
                        clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Short-circuit order matters: the detector is fed an event only when a row lies under
            // it and a listener exists, and onClick fires only when the detector reports a
            // completed single tap.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                FirebaseCrash.logcat(Log.DEBUG, HomeSearchDialogFragment.TAG, "OnTouchListener.onInterceptTouchEvent(" + rv.getChildAdapterPosition(child) + ")");
                clickListener.onClick(child, rv.getChildAdapterPosition(child));
            }

            // Returning false never claims the gesture, so the RecyclerView still scrolls and this
            // listener's onTouchEvent is not called.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    /**
     * Positions come from getChildAdapterPosition and may be RecyclerView.NO_POSITION.
     */
    public interface ClickListener {
        void onClick(View view, int position);
        void onLongClick(View view, int position);
    }

    private ISearch mListener;
    private EditText mEditText;
    private AdView mAdView;

    private FrameLayout mAdsPlaceHolder;

    /**
     * Before onCreateView has set mEditText this call does nothing.
     */
    public void fillSearchWord(String searchWord) {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "HomeSearchFragment.fillSearchWord(" + searchWord + ")");
        if (mEditText != null) {
            mEditText.setText(searchWord);
        }
    }
    /**
     * Built once in onCreate and handed to every adapter that attachRecyclerViewAdapter creates.
     */
    private Query mQuery;

    private RecyclerView mRecyclerView;
    private LinearLayout mListEmpty;
    private TopSearchListAdapter mRecyclerViewAdapter;

    public static HomeSearchDialogFragment newInstance() {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "HomeSearchFragment.newInstance()");
        HomeSearchDialogFragment frag = new HomeSearchDialogFragment();
        return frag;
    }

    /**
     * The framework re-creates fragments through this empty public constructor when restoring
     * state.
     */
    public HomeSearchDialogFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "HomeSearchFragment.onCreate()");
        super.onCreate(savedInstanceState);

        mQuery = FireBaseAPI.getTopSearches();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "HomeSearchFragment.onCreateView()");
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment machinery adds the returned view to its
        // container.
        View rootView = inflater.inflate(R.layout.home_search, container, false);

        mPlusOneButton = (PlusOneButton) rootView.findViewById(R.id.plus_one_button);
        mEditText = (EditText) rootView.findViewById(R.id.searchText);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Reverse layout places adapter position 0 at the bottom, so the last item the adapter
        // holds appears at the top.
        layoutManager.setReverseLayout(true);
        rootView.setTag(TAG);

        mRecyclerView = (RecyclerView)rootView.findViewById(R.id.recyclerView);
        mListEmpty = (LinearLayout)rootView.findViewById(R.id.list_empty);

        mRecyclerView.setHasFixedSize(false);
        mRecyclerView.setLayoutManager(layoutManager);

        int scrollPosition = 0;
        if (mRecyclerView.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        mRecyclerView.scrollToPosition(scrollPosition);

        // Its visibility is set to VISIBLE only once an ad has loaded, in onAdLoaded.
        mAdsPlaceHolder = (FrameLayout) rootView.findViewById(R.id.ads_placeholder);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "HomeSearchFragment.onActivityCreated()");
        super.onActivityCreated(savedInstanceState);

        // Without a context none of the wiring below runs: no tap handling, no hint and no ad.
        if (getContext() != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
            // get the downloadCount
            long downloadCount = settings.getLong("num_downloaded", 0);

            // mRecyclerViewAdapter is read when a tap happens, not now, so taps reach whichever
            // adapter onStart most recently attached.
            mRecyclerView.addOnItemTouchListener(new OnTouchListener(getContext(), mRecyclerView, new ClickListener() {
                @Override
                public void onClick(View view, int position) {
                    // NO_POSITION (-1) while the adapter is updating; such a tap is ignored.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    SearchStats search = mRecyclerViewAdapter.getItem(position);
                    FirebaseCrash.logcat(Log.DEBUG, TAG, "position:" + position + " v.getName():" + search.getWord());

                    // The field is filled before the host is told, so the search box already shows
                    // the word when onWordSearchClicked runs.
                    mEditText.setText(search.getWord());

                    // mListener is null after onDetach, so late taps fill the field without
                    // notifying anything.
                    if (mListener != null)
                        mListener.onWordSearchClicked(search.getWord());
                }

                @Override
                public void onLongClick(View view, int position) {
                }
            }));

            if (mEditText != null) {
                mEditText.setHint(String.format(getString(R.string.search_word), downloadCount));
                // Returning false lets the editor's default action handling run; this listener
                // adds nothing to it.
                mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        return false;
                    }
                });
            }

            // Create the AdView and load a request unless the premium upgrade was bought.
            mHasPremiumUpgrade = settings.getBoolean("hasPremiumUpgrade", false);
            if (!mHasPremiumUpgrade) {
                mAdView = new AdView(getContext());
                // The AdView is added to mAdsPlaceHolder before the null check below, so the
                // placeholder must exist in the layout.
                mAdsPlaceHolder.addView(mAdView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                if (mAdsPlaceHolder != null && mAdView != null) {
                    // An AdView built in code has no size or unit id, and both must be set before
                    // loadAd.
                    mAdView.setAdSize(AdSize.SMART_BANNER);
                    mAdView.setAdUnitId(getString(R.string.ads_banner_id));
                    mAdView.setAdListener(mAdListener);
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
        // mAdView is null when the premium flag is set or when onActivityCreated had no context.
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

        // get preference for downloadCount
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        long downloadCount = settings.getLong("num_downloaded", 0);
        mEditText.setHint(String.format(getString(R.string.search_word), downloadCount));
    }

    @Override
    public void onDestroy() {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "HomeSearchFragment.onDestroy()");
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FirebaseCrash.logcat(Log.DEBUG, TAG, "HomeSearchFragment.onAttach()");
        // The host activity must implement ISearch; any other host fails at attach time with a
        // ClassCastException.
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
        // Cleared so the fragment does not call into an activity it has left.
        mListener = null;
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();

        FirebaseCrash.logcat(Log.DEBUG, TAG, "HomeSearchFragment.onStart()");
        // Set up the adapter with the top searches query
        attachRecyclerViewAdapter();
    }

    @Override
    public void onStop() {
        super.onStop();

        FirebaseCrash.logcat(Log.DEBUG, TAG, "HomeSearchFragment.onStop()");

        // Clean up the adapter's listener
        if (mRecyclerViewAdapter != null) {
            // The old adapter stays set on the RecyclerView until the next onStart replaces it.
            mRecyclerViewAdapter.cleanup();
        }
    }

    private void attachRecyclerViewAdapter() {
        // The adapter takes the model class, the row layout, the holder class and the shared
        // query, and calls the overrides below for each row and on each data change.
        mRecyclerViewAdapter = new TopSearchListAdapter(SearchStats.class, R.layout.word_count_list_item,
                TopSearchListAdapter.TopSearchResultHolder.class, mQuery) {

            @Override
            protected void populateViewHolder(TopSearchListAdapter.TopSearchResultHolder viewHolder, SearchStats model, int position) {
                FirebaseCrash.logcat(Log.DEBUG, TAG, "HomeSearchFragment.populateViewHolder() position:" + position);

                viewHolder.setWord(model.getWord());
                viewHolder.setWordCount(model.getWordCount());
            }

            @Override
            protected void onDataChanged() {
                FirebaseCrash.logcat(Log.DEBUG, TAG, ".onDataChanged()");
                // The empty-list view shows when the adapter holds zero items; INVISIBLE hides it
                // but keeps its layout space.
                mListEmpty.setVisibility(mRecyclerViewAdapter.getItemCount() == 0 ? View.VISIBLE : View.INVISIBLE);
            }
        };

        mRecyclerView.setAdapter(mRecyclerViewAdapter);
    }

    /**
     * Public and set as the listener on the AdView in onActivityCreated; its callbacks write to
     * the default shared preferences only while an activity is attached.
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

            // Code to be executed when an ad request fails.
            super.onAdFailedToLoad(errorCode);
            if (getActivity() != null) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                SharedPreferences.Editor editor = settings.edit();
                // Stores the wall-clock time in milliseconds of the latest failed ad load.
                editor.putLong("adsFail", System.currentTimeMillis()).apply();
            }
        }

        @Override
        public void onAdLeftApplication() {
            FirebaseCrash.logcat(Log.DEBUG, TAG, "HomeSearchFragment.onAdLeftApplication()");
            super.onAdLeftApplication();
            if (getActivity() != null) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                // Records when an ad click took the user out of the app, then adds a token through
                // TokenUtils and tells the user with a short toast.
                settings.edit().putLong("adsClicked", System.currentTimeMillis()).apply();
                TokenUtils.add1(getActivity().getApplicationContext());
                Toast.makeText(getActivity().getApplicationContext(), "1 free token added for clicking add.",
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onAdOpened() {
            FirebaseCrash.logcat(Log.DEBUG, TAG, "HomeSearchFragment.onAdOpened()");
            super.onAdOpened();

            if (getActivity() != null) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                SharedPreferences.Editor editor = settings.edit();
                // Records the time the ad was last opened, under the key "adsSuccessTimeStamp".
                editor.putLong("adsSuccessTimeStamp", System.currentTimeMillis()).apply();
            }
        }

        /***
         * The banner ads are successfully loaded
         */
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            FirebaseCrash.logcat(Log.DEBUG, TAG, "HomeSearchFragment.onAdLoaded()");
            // The placeholder is made visible only here, so it is shown once an ad has loaded.
            mAdsPlaceHolder.setVisibility(View.VISIBLE);
        }
    };

}
