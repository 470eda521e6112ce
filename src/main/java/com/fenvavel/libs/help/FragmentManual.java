/*
 * Fragment that shows the app manual in a WebView. onCreateView inflates the layout and stores the
 * WebView in mWebView. onActivityCreated then either restores saved WebView state or builds HTML
 * from the html_manual string. onSaveInstanceState writes the WebView state for the next restore.
 * Every later lifecycle method relies on mWebView having been set in onCreateView.
 */
package com.fenvavel.libs.help;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

public class FragmentManual extends Fragment {
	static final String TAG = "FragmentManual";

	WebView mWebView;

	static public FragmentManual newInstance() {
		FragmentManual f = new FragmentManual();

		return f;
	}

	@Override
	public void onDestroy() {
		// The WebView is hidden before super.onDestroy runs.
		mWebView.setVisibility(View.GONE);

		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.webview, container, false);

		mWebView = (WebView) v.findViewById(R.id.webview);

		return(v);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A saved state restores the earlier page, so the HTML is only built and loaded on first
		// creation.
		if (savedInstanceState != null) {
			mWebView.restoreState(savedInstanceState);
		} else {
			mWebView.getSettings().setBuiltInZoomControls(true);

			// The manual resource is wrapped in a minimal html/head/body document before the
			// placeholders are replaced.
			String content = "<html><head><title></title></head><body>";
			content += getActivity().getResources().getString(R.string.html_manual);
			content += "</body></html>";

			String name = getResources().getString(R.string.app_name);
			Log.d(TAG, "app_name:" + name);
			content = content.replace("[APP_NAME]", name);
			// Both words are stripped and the result is trimmed. For example, the name "Foo
			// Tryout" gives the purpose "Foo".
			content = content.replace("[APP_PURPOSE]", name.replace("Tryout", "").replace("TuneSkill", "").trim());
			// replaceAll treats "\n" as a regex, and every newline is removed from the HTML.
			content = content.replaceAll("\n", "");

			Log.d(TAG, content);
			// The null encoding argument leaves the encoding choice to WebView.
			mWebView.loadData(content, "text/html", null);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		mWebView.saveState(outState);

		super.onSaveInstanceState(outState);
	}
}
