/*
 * Shows one row per law record from a cursor: its name from the _name column plus two status icons
 * driven by the delivery_status and favorite_status integer columns. newView inflates the row and
 * caches the name TextView and both ImageViews, with the row's values, in a LawManagerHolder tag.
 * bindView reloads the values from the current cursor position and updates the text colour and
 * icons. Only a value of exactly 1 counts as set; any other value, including 0, shows the unset
 * state.
 */
package com.fenvavel.laws.id.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvavel.laws.id.R;

public class LawManagerCursorAdapter extends SimpleCursorAdapter {
	/**
	 * Layout inflated by newView for each new row.
	 */
	int mLayout = 0;
	LayoutInflater mInflater;

	public LawManagerCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);

		mLayout = layout;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	}
	
	public static class ViewHolder
	{
	    public TextView code;
	    public TextView name;
	    public TextView delivery_status;
	    public TextView favorite_status;
	}
	

	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot false: the list adds the row to the parent itself.
		View view = mInflater.inflate(mLayout, parent, false);
		LawManagerHolder holder = new LawManagerHolder();
		
		holder.id = cursor.getInt(cursor.getColumnIndex("id"));
		holder.name = cursor.getString(cursor.getColumnIndex("_name"));
		holder.delivery_status = cursor.getInt(cursor.getColumnIndex("delivery_status"));
		holder.favorite_status = cursor.getInt(cursor.getColumnIndex("favorite_status"));
		
		holder.tvName = (TextView) view.findViewById(R.id._name);
		holder.ivDeliveryStatus = (ImageView) view.findViewById(R.id.imgDownload);
		holder.ivFavoriteStatus = (ImageView) view.findViewById(R.id.imgAction);
		
		view.setTag(holder);
		
		return view;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Works only for views built by newView, which stores a LawManagerHolder as the tag.
		LawManagerHolder holder = (LawManagerHolder)view.getTag();

		// Recycled views must show the row the cursor currently points at
		holder.id = cursor.getInt(cursor.getColumnIndex("id"));
		holder.name = cursor.getString(cursor.getColumnIndex("_name"));
		holder.delivery_status = cursor.getInt(cursor.getColumnIndex("delivery_status"));
		holder.favorite_status = cursor.getInt(cursor.getColumnIndex("favorite_status"));

		holder.tvName.setText(holder.name);
		// Example: delivery_status 1 gives black text and the presence_online icon; 0 or 2 gives
		// gray text and presence_invisible.
		holder.tvName.setTextColor(holder.delivery_status == 1 ? Color.BLACK : Color.GRAY);
		// The icons come from the platform's android.R, not the app's R, so no app drawables are
		// needed.
		holder.ivDeliveryStatus.setImageDrawable(context.getResources().getDrawable(holder.delivery_status == 1 ? android.R.drawable.presence_online : android.R.drawable.presence_invisible));
		// favorite_status 1 shows star_on; every other value shows star_off.
		holder.ivFavoriteStatus.setImageDrawable(context.getResources().getDrawable(holder.favorite_status == 1 ? android.R.drawable.star_on : android.R.drawable.star_off));
	}
	
	/**
	 * Holds the row's column values next to its views so they can be read back from the view tag.
	 */
	class LawManagerHolder {
		public int id;
		public String name;
		public int delivery_status;
		public int favorite_status;
		
		public TextView tvName;
		public ImageView ivDeliveryStatus;
		public ImageView ivFavoriteStatus;
	}
}
