/*
 * Lists LawItem objects showing only each item's kitab text, reusing rows through a ViewHolder
 * kept in the row's tag. getView inflates a row only when no recycled convertView is supplied and
 * looks up the kitab and _status views once. On every call it sets kitab's text and hides the view
 * when that text is empty.
 */
package com.fenvavel.laws.id.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvavel.laws.id.R;
import com.fenvavel.laws.id.models.LawItem;

import java.util.ArrayList;

public class LawSearchArrayAdapter extends ArrayAdapter<LawItem> {
    static public String TAG = "LawSearchArrayAdapter";
    int layout_item = 0;
    Context context;
    LayoutInflater iInflater;
    private String search_keyword = "";

    public LawSearchArrayAdapter (Context _context, int _layout_item, ArrayList<LawItem> _items) {
        super(_context, _layout_item, _items);
        
        this.context = _context;
        this.layout_item = _layout_item;
        this.iInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setSearchKeyword (String _search_keyword) {
        this.search_keyword = _search_keyword;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // A null convertView means a fresh row must be inflated and its holder built; otherwise
        // the cached holder from the tag is reused.
        if (convertView == null) {
            // With a null parent the inflated root gets no layout params derived from a parent.
            convertView = iInflater.inflate(layout_item, null);

            holder = new ViewHolder();
            holder.kitab = (TextView) convertView.findViewById(R.id.kitab);
            holder._status = (TextView) convertView.findViewById(R.id._status);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final LawItem data = getItem(position);

        // kitab must be non-null because equals is called on it; an empty value hides the view
        // with GONE.
        holder.kitab.setVisibility(data.kitab.equals("") ? View.GONE : View.VISIBLE);
        holder.kitab.setText(data.kitab);

        return convertView;
    }
    
    /**
     * getView fills only kitab and _status in this holder.
     */
    static public class ViewHolder
    {
        public TextView kitab;
        public Drawable icon;
        public TextView num_found;
        public TextView _status;
        
    }
}
