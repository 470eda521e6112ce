package com.fenvavel.libs.ui;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Navigation rows kept in four parallel lists that addItem fills in step, so one index matches
 * across all of them.
 */
public class NavigationListAdapter extends BaseAdapter {
	private static final String DEBUG_TAG = "NavigationListAdapter";

	public Context mContext;
	/**
	 * Layout resource inflated for each row; it must contain title, subtitle and icon views.
	 */
	private int layout_item = 0;
	private LayoutInflater mInflater;

	private ArrayList<String> mTitles;
	private ArrayList<String> mSubTitles;
	private ArrayList<Integer> mIcons;
	private ArrayList<Boolean> mLockStatus;

	public NavigationListAdapter(Context c, int _layout_item){
		this.mContext = c;
		this.layout_item = _layout_item;
		mInflater = (LayoutInflater) c.getSystemService(
			Context.LAYOUT_INFLATER_SERVICE
		);

		this.mTitles = new ArrayList<String>();
		this.mSubTitles = new ArrayList<String>();
		this.mIcons = new ArrayList<Integer>();
		this.mLockStatus = new ArrayList<Boolean>();
	}

	/**
	 * Adds one row; all four lists grow together to stay aligned.
	 */
	public void addItem(String title, String subtitle, int icon, boolean lockStatus) {
		mTitles.add(title);
		mSubTitles.add(subtitle);
		mIcons.add(icon);
		mLockStatus.add(lockStatus);
	}

	private static class ViewHolder {
		public TextView title;
		public TextView subtitle;
		public ImageView icon;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// A ViewHolder keeps references to children views to avoid unneccessary calls
		// to findViewById() on each row.
		ViewHolder holder;

		// When convertView is not null, we can reuse it directly, there is no need
		// to re-inflate it. We only inflate a new View when the convertView supplied
		// by ListView is null.
		if (convertView == null) {
			// Inflated without a parent, so the layout's root parameters are not applied.
			convertView = mInflater.inflate(layout_item, null);

			if (convertView == null) {
				// A null layout is only logged; the findViewById call below would then throw.
				Log.e(DEBUG_TAG, "fail to inflate layout item");
			}

			// Creates a ViewHolder and store references to the children views
			// we want to bind data to.
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);

			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
			holder = (ViewHolder) convertView.getTag();
		}

		// Bind the data efficiently with the holder.
		final String title = mTitles.get(position);
		final String subtitle = mSubTitles.get(position);
		final int icon = mIcons.get(position);
		// The lock status is read here but not shown in the row.
		final boolean lock_status = mLockStatus.get(position);

		// Title and subtitle are parsed as HTML, so markup in them is rendered.
		holder.title.setText(Html.fromHtml(title));

		// An empty subtitle hides its view, so recycled rows do not show old text.
		if (subtitle.length() > 0) {
			holder.subtitle.setText(Html.fromHtml(subtitle));
			holder.subtitle.setVisibility(View.VISIBLE);
		} else {
			holder.subtitle.setVisibility(View.GONE);
		}

		holder.icon.setImageDrawable(mContext.getResources().getDrawable(icon));

		return convertView;
	}

	@Override
	public int getCount(){
		return this.mTitles.size();
	}

	@Override
	public Object getItem(int position){
		return this.mTitles.get(position);
	}

	@Override
	public long getItemId(int position){
		// Every row has id 0, so item ids cannot tell rows apart.
		return 0;
	}
}
