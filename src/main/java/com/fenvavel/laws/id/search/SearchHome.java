package com.fenvavel.laws.id.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.EditText;

import com.fenvavel.laws.id.R;
import com.fenvavel.laws.id.readings.ReadingsHome;
import com.google.firebase.crash.FirebaseCrash;

/**
 * Lists the downloaded laws that match the extra "search", and opens a tapped one for reading.
 */
public class SearchHome extends AppCompatActivity implements ISearch {

    private static final String TAG = "SearchHome";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseCrash.logcat(Log.DEBUG, TAG, "SearchHome.onCreate()");

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            // The "search" extra is passed on as it is, even when absent.
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, SearchListFragment.newInstance(getIntent().getStringExtra("search")))
                    .commit();
        }
    }

    @Override
    public void onWordSearchClicked(String word) {
        // This callback only logs.
        FirebaseCrash.logcat(Log.DEBUG, TAG, "SearchHome.onWordSearchClicked(" + word + ")");
    }

    /**
     * Opens the law with the word last searched, which the fragment keeps in its search box, so
     * that it is highlighted there.
     */
    @Override
    public void onClickSearchDetail(String name) {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "SearchHome.onClickSearchDetail(" + name + ")");
        // The fragment's view must be attached; before that, findViewById returns null and this
        // line throws.
        String search = ((EditText) findViewById(R.id.searchText)).getText().toString();
        startActivity(new Intent(this, ReadingsHome.class).putExtra("kitab", name).putExtra("search", search));
    }
}
