/*
 * Binds database cursor rows to list rows, reading the id, kitab, buku, bab, pasal and ayat
 * columns by name and showing five of them as plain text. newView inflates a row and caches its
 * TextViews, together with the current row's values, in a LawHolder set as the view's tag.
 * bindView reads that tag back, so it depends on each view it receives having been made by
 * newView. The cursor must contain all six named columns, otherwise getColumnIndex yields -1 and
 * the read fails.
 */
package com.fenvavel.laws.id.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvavel.laws.id.R;

public class LawCursorAdapter extends SimpleCursorAdapter {
	/**
	 * Layout inflated by newView; it is also passed to the superclass.
	 */
	int mLayout = 0;
	LayoutInflater mInflater;
	private String search_keyword = "";

	public LawCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);

		mLayout = layout;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	}
	
	public void setSearchKeyword (String _search_keyword) {
        this.search_keyword = _search_keyword;
    }

	public static class ViewHolder
	{
		public TextView buku;
		public TextView bab;
		public TextView pasal;
		public TextView ayat;
	}


	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflating with the parent and attachToRoot false gives the row the parent's layout
		// params without adding it, since the list adds the row itself.
		View view = mInflater.inflate(mLayout, parent, false);
		LawHolder holder = new LawHolder();

		// These values are read again by bindView for the same row, so here they only fill the
		// holder until binding.
		holder.id = cursor.getInt(cursor.getColumnIndex("id"));
		holder.kitab = cursor.getString(cursor.getColumnIndex("kitab"));
		holder.buku = cursor.getString(cursor.getColumnIndex("buku"));
		holder.bab   = cursor.getString(cursor.getColumnIndex("bab"));
		holder.pasal = cursor.getString(cursor.getColumnIndex("pasal"));
		holder.ayat  = cursor.getString(cursor.getColumnIndex("ayat"));

		holder.kitabTV = (TextView) view.findViewById(R.id.kitab);
		holder.bukuTV = (TextView) view.findViewById(R.id.buku);
		holder.babTV = (TextView) view.findViewById(R.id.bab);
		holder.pasalTV = (TextView) view.findViewById(R.id.pasal);
		holder.ayatTV = (TextView) view.findViewById(R.id.ayat);

		view.setTag(holder);
		
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The cast only works for views made by newView, which set a LawHolder as tag.
		LawHolder holder = (LawHolder)view.getTag();

		// Recycled views must show the row the cursor currently points at
		holder.id = cursor.getInt(cursor.getColumnIndex("id"));
		holder.kitab = cursor.getString(cursor.getColumnIndex("kitab"));
		holder.buku = cursor.getString(cursor.getColumnIndex("buku"));
		holder.bab   = cursor.getString(cursor.getColumnIndex("bab"));
		holder.pasal = cursor.getString(cursor.getColumnIndex("pasal"));
		holder.ayat  = cursor.getString(cursor.getColumnIndex("ayat"));

		// Values are shown as plain text, with no HTML parsing or keyword highlighting.
		holder.kitabTV.setText(holder.kitab);
		holder.bukuTV.setText(holder.buku);
		holder.babTV.setText(holder.bab);
		holder.pasalTV.setText(holder.pasal);
		holder.ayatTV.setText(holder.ayat);
	}

	/**
	 * Keeps the bound row's values next to its views, so code holding a row view can read them
	 * back through getTag.
	 */
	class LawHolder {
		public int id;
		public String kitab;
		public String buku;
		public String bab;
		public String pasal;
		public String ayat;
		
		public TextView kitabTV;
		public TextView bukuTV;
		public TextView babTV;
		public TextView pasalTV;
		public TextView ayatTV;
	}
}
