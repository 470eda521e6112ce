/*
 * Pager adapter with two tabs. The page count and titles both come from mTabNames. Index 1 builds
 * FragmentFaqs and every other index builds FragmentManual.
 */
package com.fenvavel.libs.help;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class HelpPagerAdapter extends FragmentPagerAdapter {
	static final String TAG = "HelpPagerAdapter";

	/**
	 * The order must match getItem: "Manual" at index 0 and "FAQs" at index 1.
	 */
	String mTabNames[] = {
		"Manual",
		"FAQs"
	};

	public HelpPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {
		// Index 0, or any index other than 1, falls through to the manual page.
		if (index == 1) {
			return(FragmentFaqs.newInstance());
		}

		return(FragmentManual.newInstance());
	}

	@Override
	public int getCount() {
		return(mTabNames.length);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return(mTabNames[position]);
	}
}
