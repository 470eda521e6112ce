/*
 * Supplies the two home pages to a ViewPager, catalog list first and search second, and keeps weak
 * references to whichever page fragments are currently instantiated. instantiateItem records each
 * fragment by position and destroyItem removes it. getListFragment and getSearchFragment then
 * return the live fragment for position 0 or 1, or null when none is held or it has been
 * garbage-collected.
 */
package com.fenvavel.laws.id.home1;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.SparseArrayCompat;
import android.util.Log;
import android.view.ViewGroup;

import com.fenvavel.laws.id.catalog.CatalogListFragment;
import com.google.firebase.crash.FirebaseCrash;

import java.lang.ref.WeakReference;

public class HomePagerAdapter
        extends FragmentPagerAdapter
{

    /**
     * Its length sets the page count and its entries set the titles, so getPageTitle expects
     * position 0 or 1.
     */
    String[] mTitles = {"Catalog", "Search"};

    private final SparseArrayCompat<WeakReference<Fragment>> instantiatedFragments = new SparseArrayCompat<WeakReference<Fragment>>();

    static final String TAG = "HomePagerAdapter";

    public HomePagerAdapter(FragmentManager fm)
    {
        super(fm);
    }

    @Override
    public Fragment getItem(int position)
    {
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".getItem(" + position + ")");

        Fragment fragment = null;

        // Position 0 is the catalog list; every other position, in practice 1, creates the search
        // page.
        switch(position)
        {
            case 0:
                fragment = CatalogListFragment.newInstance(null);
                break;

            default:
                fragment = HomeSearchFragment.newInstance();
                break;
        }

        return fragment;
    }

    @Override
    public int getCount()
    {
        return mTitles.length;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        return mTitles[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".instantiateItem() position:" + position);
        // The superclass may return a fragment the FragmentManager already holds instead of
        // calling getItem. Recording it here rather than in getItem therefore also captures
        // fragments restored after recreation.
        Fragment fragment = (Fragment)super.instantiateItem(container, position);
        instantiatedFragments.put(position, new WeakReference<Fragment>(fragment));
        return fragment;
    }

    public CatalogListFragment getListFragment()
    {
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".getListFragment()");

        WeakReference<Fragment> wr = instantiatedFragments.get(0);
        return wr == null ? null : (CatalogListFragment)wr.get();
    }

    public HomeSearchFragment getSearchFragment()
    {
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".getSearchFragment()");

        WeakReference<Fragment> wr = instantiatedFragments.get(1);
        return wr == null ? null : (HomeSearchFragment)wr.get();
    }



    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".destroyItem() position:" + position);
        // Removed before the superclass call, so the getters return null for a destroyed page
        // rather than a stale fragment.
        instantiatedFragments.remove(position);
        super.destroyItem(container, position, object);
    }

}
