/*
 * Supplies one ReadingsFragment page per subtitle of a single title, and each page's tab shows its
 * subtitle. getItem packs four values into the new fragment's arguments: the position, which the
 * fragment uses as its loader id, the title, that position's subtitle and the current search
 * keyword.
 */
package com.fenvavel.laws.id.readings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;

public class ReadingsPagerAdapter extends FragmentPagerAdapter {
    private ArrayList<String> mSections;
    private String mTitle="";
    private String mSearchKeyword = "";

    static final String TAG = "ReadingsPagerAdapter";

    ReadingsPagerAdapter(FragmentManager fm,String title, ArrayList<String> subtitles) {
        super(fm);
        FirebaseCrash.logcat(Log.DEBUG, TAG,"ReadingsPagerAdapter.ReadingsPagerAdapter() title:" + title + " subtitles.length:" + subtitles.size());
        mTitle = title;
        // The caller's list is kept by reference, so page count and titles read from it directly.
        mSections = subtitles;
    }

    @Override
    public Fragment getItem(int position) {
        FirebaseCrash.logcat(Log.DEBUG, TAG,"ReadingsPagerAdapter.getItem(" + position + ")");
        Bundle b = new Bundle();
        b.putInt("id",position);
        b.putString("title",mTitle);
        b.putString("subtitle",mSections.get(position));
        b.putString("search",mSearchKeyword);
        return ReadingsFragment.newInstance(b);
    }

    @Override
    public int getCount() {
        return mSections.size();
    }


    /**
     * Only fragments made by later getItem calls receive the keyword; FragmentPagerAdapter keeps
     * pages it has already created, and those take a new keyword through ReadingsFragment.reload.
     */
    public void setSearchKeyword(final String keyword) {
        mSearchKeyword = keyword;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mSections.get(position);
    }
}
