/*
 * Renders a list of LawItem objects, one row per item, reusing inflated rows through a ViewHolder
 * stored as the row's tag. getView fills six heading TextViews and hides any whose text is empty.
 * It renders ayat as HTML, with line breaks turned into <br /> tags. When setSearchKeyword has
 * been given a non-empty keyword, each literal occurrence of it in ayat is wrapped in highlighting
 * markup before rendering. The keyword is read on every getView call, so it affects rows drawn
 * after it is set.
 */
package com.fenvavel.laws.id.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvavel.laws.id.R;
import com.fenvavel.laws.id.models.LawItem;

import java.util.ArrayList;

public class LawArrayAdapter extends ArrayAdapter<LawItem> {
    static public String TAG = "LawArrayAdapter";
    /**
     * Layout resource inflated for each new row; it is also handed to the superclass.
     */
    int layout_item = 0;
    Context context;
    LayoutInflater iInflater;
    /**
     * An empty string or null turns highlighting off in getView.
     */
    private String search_keyword = "";

    public LawArrayAdapter (Context _context, int _layout_item, ArrayList<LawItem> _items) {
        super(_context, _layout_item, _items);
        
        this.context = _context;
        this.layout_item = _layout_item;
        this.iInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Only stores the keyword; rows already on screen keep their old rendering until the list
     * calls getView for them again.
     */
    public void setSearchKeyword (String _search_keyword) {
        this.search_keyword = _search_keyword;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // A null convertView means no recycled row is available, so one is inflated and its seven
        // TextViews are looked up once and cached in the tag; recycled rows reuse that holder and
        // skip findViewById.
        if (convertView == null) {
            convertView = iInflater.inflate(layout_item, null);

            holder = new ViewHolder();
            holder.kitab = (TextView) convertView.findViewById(R.id.kitab);
            holder.buku = (TextView) convertView.findViewById(R.id.buku);
            holder.bab = (TextView) convertView.findViewById(R.id.bab);
            holder.bagian = (TextView) convertView.findViewById(R.id.bagian);
            holder.paragraf = (TextView) convertView.findViewById(R.id.paragraf);
            holder.pasal = (TextView) convertView.findViewById(R.id.pasal);
            holder.ayat = (TextView) convertView.findViewById(R.id.ayat);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final LawItem data = getItem(position);

        // Each of these fields must be non-null, since equals is called on it; an empty string
        // hides its view with GONE, so the view takes no space.
        holder.kitab.setVisibility(data.kitab.equals("") ? View.GONE : View.VISIBLE);
        holder.buku.setVisibility(data.buku.equals("") ? View.GONE : View.VISIBLE);
        holder.bab.setVisibility(data.bab.equals("") ? View.GONE : View.VISIBLE);
        holder.bagian.setVisibility(data.bagian.equals("") ? View.GONE : View.VISIBLE);
        holder.paragraf.setVisibility(data.paragraf.equals("") ? View.GONE : View.VISIBLE);
        holder.pasal.setVisibility(data.pasal.equals("") ? View.GONE : View.VISIBLE);

        holder.kitab.setText(data.kitab);
        holder.buku.setText(data.buku);
        holder.bab.setText(data.bab);
        holder.bagian.setText(data.bagian);
        holder.paragraf.setText(data.paragraf);
        holder.pasal.setText(data.pasal);

        // Example: keyword "abc" and ayat "x\nabc" become "x<br /><font ...><b>abc</b></font>".
        // Matching is literal and case-sensitive, so "ABC" is left unmarked. The keyword is
        // replaced before newlines are converted.
        if (search_keyword != null && !search_keyword.equals("")) {
            holder.ayat.setText(Html.fromHtml(data.ayat.replace(search_keyword, "<font bgcolor='yellow' color='red'><b>" + search_keyword + "</b></font>").replace("\n", "<br />")));
        } else {
            // ayat is parsed as HTML even without a keyword, so newlines must be turned into <br
            // /> first or they would collapse into spaces.
            holder.ayat.setText(Html.fromHtml(data.ayat.replace("\n", "<br />")));
        }

        return convertView;
    }

    static public class ViewHolder
    {
        public TextView kitab;
        public TextView buku;
        public TextView bab;
        public TextView bagian;
        public TextView paragraf;
        public TextView pasal;
        public TextView ayat;
    }
}
