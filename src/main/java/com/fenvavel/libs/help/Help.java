/*
 * An activity whose pager shows the pages of HelpPagerAdapter, with the tab bar driven by that
 * pager.
 */
package com.fenvavel.libs.help;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;

/**
 * The help screen: the manual and the FAQs, one tab each.
 */
public class Help extends AppCompatActivity {
	static final String TAG = "Help";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FirebaseCrash.logcat(Log.DEBUG, TAG, "Help.onCreate()");

		setContentView(R.layout.help);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		// Takes a resource id, so the title comes from the app's string resources.
		setTitle(R.string.help);

		ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
		// setupWithViewPager below reads the tabs from this adapter.
		viewPager.setAdapter(new HelpPagerAdapter(getSupportFragmentManager()));
		((TabLayout) findViewById(R.id.tablayout)).setupWithViewPager(viewPager);
	}
}
