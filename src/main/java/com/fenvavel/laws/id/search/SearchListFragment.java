/*
 * Searches the app's content provider and lists the matches; a tapped match's name goes to the
 * host activity. The search word comes from the fragment arguments on first creation or from saved
 * state later. It fills the text box and is read back from it when the user presses the search
 * button or the keyboard's search action. performSearch checks the length, then reload sets the
 * word and calls setupData, which queries the provider on the calling thread and refills mDataSet,
 * the list shared with the adapter. Taps reach the host through ISearch, which onAttach requires
 * and onDetach clears.
 */
package com.fenvavel.laws.id.search;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvavel.laws.id.FireBaseAPI;
import com.fenvavel.laws.id.R;
import com.fenvavel.laws.id.models.SearchResult;
import com.fenvavel.libs.ui.ListItemDecorationDivider;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;

public class SearchListFragment extends Fragment
        implements View.OnClickListener {

    private static final String TAG = "SearchListFragment";

    /**
     * The adapter is built from this list in onCreateView. setupData clears and refills this same
     * instance and then notifies mAdapter.
     */
    ArrayList<SearchResult> mDataSet = new ArrayList<SearchResult>();

    protected SearchListAdapter mAdapter;

    protected RecyclerView mRecyclerView;

    private LinearLayout mListEmpty;
    private ProgressBar mProgress;
    private EditText mEditText;
    private ImageView mSearchButton;
    private String mSearchWord;

    /**
     * Stores the word under the key search_word, the same key that onCreate and
     * onSaveInstanceState use, so the word survives recreation of the fragment.
     */
    public static SearchListFragment newInstance(String searchWord) {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "SearchListFragment.newInstance(" + searchWord + ")");
        SearchListFragment fragment = new SearchListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("search_word", searchWord);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "SearchListFragment.onCreate(" + (savedInstanceState == null ? "null" : "not null") + ")");
        super.onCreate(savedInstanceState);

        // The arguments supply the word only on first creation. After recreation the value saved
        // by onSaveInstanceState wins, so the last searched word is kept instead of the initial
        // one.
        if (savedInstanceState == null) {
            mSearchWord = getArguments().getString("search_word");
        } else {
            mSearchWord = savedInstanceState.getString("search_word");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "SearchListFragment.onCreateView()");

        // This count appears in the search hint and stays 0 when the preference was never written.
        long numDownload =
                PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext())
                        .getLong("num_downloaded", 0);

        View rootView = inflater.inflate(R.layout.search_list, container, false);
        rootView.setTag(TAG);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        mListEmpty = (LinearLayout) rootView.findViewById(R.id.list_empty);
        mProgress = (ProgressBar) rootView.findViewById(R.id.progressBar1);

        mSearchButton = (ImageView) rootView.findViewById(R.id.btnSearch);
        mSearchButton.setOnClickListener(this);


        mEditText = (EditText) rootView.findViewById(R.id.searchText);
        // The hint string is used as a format pattern with numDownload as its only argument.
        mEditText.setHint(String.format(getString(R.string.search_word), numDownload));
        mEditText.setText(mSearchWord);
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action is consumed; other actions return false, so
                // the editor keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                    handled = true;
                }
                return handled;
            }
        });


        mAdapter = new SearchListAdapter(mDataSet);

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.addItemDecoration(
                new ListItemDecorationDivider(getActivity(), R.drawable.list_item_divider));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // OnTouchListener detects item taps and delivers them here with the adapter position of
        // the tapped row.
        mRecyclerView.addOnItemTouchListener(
                new OnTouchListener(getActivity(), mRecyclerView, new ClickListener() {
                    @Override
                    public void onClick(View view, final int position) {
                        FirebaseCrash.logcat(Log.DEBUG, TAG, "addOnItemTouchListener.onClick(" + position + ")");

                        // getChildAdapterPosition gives -1 (RecyclerView.NO_POSITION) for a row
                        // with no current position, and setupData may have cleared the list, so an
                        // out-of-range position is only logged.
                        if (position < 0 || position >= mDataSet.size()) {
                            FirebaseCrash
                                    .logcat(Log.ERROR, TAG, "position:" + position + " mDataSet.size:" + mDataSet.size());
                        } else {
                            SearchResult result = mDataSet.get(position);
                            // mListener is null between onDetach and the next onAttach, so a late
                            // tap is logged instead of delivered.
                            if (mListener == null) {
                                FirebaseCrash.logcat(Log.ERROR, TAG,
                                        "addOnItemTouchListener.onClick(" + position + "). mListener:null");
                            } else {
                                mListener.onClickSearchDetail(result.getName());
                            }

                        }
                    }

                    @Override
                    public void onLongClick(View view, int position) {
                    }
                }));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FirebaseCrash.logcat(Log.DEBUG, TAG, "SearchListFragment.onActivityCreated(" + (savedInstanceState == null ? "null" : "not null") + ")");

        // Restore scrolling position if the RecyclerView can be scrolled. Otherwise leave
        // it at the top.
        if (mRecyclerView.getLayoutManager() != null) {
            LinearLayoutManager llm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            int scrollPosition = llm.findFirstCompletelyVisibleItemPosition();
            mRecyclerView.scrollToPosition(scrollPosition);
        }

        // The first search runs here, after onCreateView has set up every view that setupData
        // touches.
        setupData();

    }

    @Override
    public void onResume() {
        super.onResume();
        FirebaseCrash.logcat(Log.DEBUG, TAG, "ModuleFragment.onResume()");
        // Refreshes the rows when the fragment comes back to the foreground; mAdapter is the same
        // object the RecyclerView was given in onCreateView.
        mAdapter.notifyDataSetChanged();
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "ModuleFragment.onPause()");
        super.onPause();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keeps the current word, including one changed by performSearch, for onCreate to read
        // back after recreation.
        savedInstanceState.putString("search_word", mSearchWord);
        super.onSaveInstanceState(savedInstanceState);
    }


    /**
     * Guard flag for reload; setupData also resets it to false when it finishes.
     */
    boolean mIsReloading = false;

    /**
     * Because setupData runs synchronously, the flag is set and cleared within one call. A second
     * call sees it set only if it arrives while setupData is still running, and then the new word
     * is dropped, not queued.
     */
    public synchronized void reload(String searchWord) {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "reloading....mIsReloading:" + mIsReloading);
        if (mIsReloading) {
            FirebaseCrash.logcat(Log.DEBUG, TAG, "already reloading....reloading canceled");
        } else {
            mSearchWord = searchWord;
            mIsReloading = true;
            setupData();
            mIsReloading = false;
        }
    }

    public void setupData() {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "setupData. start. mDataSet.size:" + mDataSet.size());

        // The progress bar replaces the search button while the query runs, and both are swapped
        // back at the end.
        mProgress.setVisibility(View.VISIBLE);
        mSearchButton.setVisibility(View.GONE);


        // Clearing and notifying first means a null cursor or a query with no rows leaves an empty
        // list rather than the previous results.
        mDataSet.clear();
        mAdapter.notifyDataSetChanged();

        // Splits on single spaces only, so "tax  law" with two spaces yields an empty middle word.
        // Its pattern %% matches any non-null column value.
        String[] words = mSearchWord.split(" ");

        // The tag_kitab column is aliased to name, which is also the sort order passed to query,
        // and count(*) is aliased to num_found; both aliases are read back by name below.
        String[] projection = {"tag_kitab name", "count(*) as num_found"};
        Uri uri = Uri.parse("content://" + getResources().getString(R.string.content_provider_authority) + "/laws/search");

        // Every word must match at least one of the searchable columns
        String selection = "1=1 ";
        // Each word adds an AND group of six LIKE tests. For example, "tax law" builds 1=1 and
        // (six tests) and (six tests) with twelve arguments: six of %tax% followed by six of
        // %law%.
        ArrayList<String> selectionArgList = new ArrayList<String>();
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            // The word goes in as a bound argument, so any % or _ it contains still acts as a LIKE
            // wildcard. Both sides pass through lower(), so letter case is folded by the database.
            String pattern = "%" + word + "%";
            selection += "and (" +
                    "(" +
                    "lower(tag_buku) like lower(?) or " +
                    "lower(bagian) like lower(?) or " +
                    "lower(tag_bab) like lower(?) or " +
                    "lower(paragraf) like lower(?) or " +
                    "lower(pasal) like lower(?) or " +
                    "lower(tag_search) like lower(?) " +

                    ")" +
                    ")  ";

            // one argument per column placeholder above
            for (int j = 0; j < 6; j++) {
                selectionArgList.add(pattern);
            }
        }
        String[] selectionArgs = selectionArgList.toArray(new String[selectionArgList.size()]);
        // Runs on the calling thread, which is the UI thread when reached from the lifecycle or a
        // click, so the screen waits until the provider answers.
        Cursor cursor = getContext().getApplicationContext().getContentResolver().query(
                uri, projection, selection, selectionArgs, "name");

        // A null cursor and a cursor with no rows both fall through to the empty-list view below.
        if (cursor != null) {
            if (cursor.getCount() != 0) {
                if (cursor.moveToFirst()) {
                    FirebaseCrash.logcat(Log.DEBUG, TAG, "loading " + cursor.getCount() + " ");

                    // Looked up once before the loop; getColumnIndex returns -1 if the provider
                    // leaves a column out.
                    int nameIndex = cursor.getColumnIndex("name");
                    int numFoundIndex = cursor.getColumnIndex("num_found");

                    while (cursor.isAfterLast() == false) {
                        SearchResult item = new SearchResult(
                                cursor.getString(nameIndex), cursor.getLong(numFoundIndex)
                        );

                        mDataSet.add(item);
                        cursor.moveToNext();
                    }
                }
            }
            // Closed inside the null check, so only a real cursor is released.
            cursor.close();
        }


        FirebaseCrash.logcat(Log.DEBUG, TAG, "setupData(). stop. mDataSet ready. size:" + mDataSet.size());
        mAdapter.notifyDataSetChanged();

        // INVISIBLE, not GONE, keeps the empty view's space in the layout.
        mListEmpty.setVisibility(mDataSet.size() == 0 ? View.VISIBLE : View.INVISIBLE);

        // Clearing the flag here too means a direct call to setupData also leaves reload
        // unblocked.
        mIsReloading = false;
        mProgress.setVisibility(View.GONE);
        mSearchButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Only the search button is registered with this listener, and any other id is ignored.
        switch (view.getId()) {
            case R.id.btnSearch:
                performSearch();
                break;
            default:
                break;
        }
    }

    /**
     * Callback for clicks on list items
     */
    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    private ISearch mListener;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FirebaseCrash.logcat(Log.DEBUG, TAG, "SearchListFragment.onAttach()");
        // A host that does not implement ISearch fails at attach time with ClassCastException
        // rather than later on the first tap.
        if (context instanceof ISearch)
        {
            mListener = (ISearch)context;
        }
        else {
            throw new ClassCastException(context.toString() + " must implement ISearch");
        }
    }


    @Override
    public void onDetach() {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "SearchListFragment.onDetach()");
        // Dropping the host reference lets the click handler detect a detached fragment.
        mListener = null;
        super.onDetach();
    }


    /**
     * Add touch listener to make RecyclerView items clickable
     */
    static class OnTouchListener implements RecyclerView.OnItemTouchListener {
        GestureDetector gestureDetector;
        ClickListener clickListener;

        public OnTouchListener(final Context context, final RecyclerView recyclerView,
                               final ClickListener clickListener) {
            FirebaseCrash.logcat(Log.DEBUG, TAG, "OnTouchListener()");
            this.clickListener = clickListener;

            // onSingleTapUp returns true, so gestureDetector.onTouchEvent reports true on the
            // finger-up of a tap. onInterceptTouchEvent uses that result to fire onClick.
            this.gestureDetector =
                    new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            return true;
                        }

                        @Override
                        public void onLongPress(MotionEvent e) {
                            FirebaseCrash.logcat(Log.DEBUG, TAG, "GestureDetector.onLongPress()");
                            // A long press finds the row under the press point and forwards it.
                            // The fragment's onLongClick has no body, so long presses have no
                            // effect there.
                            View child = recyclerView.findChildViewUnder(e.getX(), e.getY());

                            if (child != null && clickListener != null) {
                                clickListener
                                        .onLongClick(child, recyclerView.getChildAdapterPosition(child));
                            }
                        }
                    });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            FirebaseCrash.logcat(Log.DEBUG, TAG, "onInterceptTouchEvent()");

            // The child under the touch point is looked up for every event, but onClick fires only
            // when the detector recognises a completed tap.
            View child = rv.findChildViewUnder(e.getX(), e.getY());

            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {

                FirebaseCrash.logcat(Log.DEBUG, TAG, "clickListener.onClick.rv.");
                clickListener.onClick(child, rv.getChildAdapterPosition(child));
            }

            // Returning false never claims the gesture, so the RecyclerView still scrolls and the
            // rows still get their own touches.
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
     * mSearchWord is taken from the box before the length check, so a rejected word under three
     * characters still replaces the stored one, and onSaveInstanceState keeps it.
     */
    void performSearch() {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "SearchListFragment.performSearch()");
        mSearchWord = mEditText.getText().toString();
        InputMethodManager inputManager =
                (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // Length counts the raw text, spaces included, so "ab " passes with length 3.
        if (mEditText.getText().toString().length() < 3) {
            Toast.makeText(getContext().getApplicationContext(), getResources().getString(R.string.keyword_too_short), Toast.LENGTH_LONG).show();
        } else {
            // FireBaseAPI.pinSearch receives only words that passed the length check.
            FireBaseAPI.pinSearch(mSearchWord);
            reload(mSearchWord);
        }
    }
}
