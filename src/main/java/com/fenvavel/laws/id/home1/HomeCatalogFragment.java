/*
 * Lists the catalog of laws from the app's content provider and lets the user open or download
 * each one. A CursorLoader feeds its cursor into a SimpleCursorAdapter, and a custom ViewBinder
 * styles each row by delivery_status, where 1 means already downloaded. Tapping a downloaded row
 * opens ReadingsHome, and tapping any other row starts the VolleyDownloadLaw service. The floating
 * button starts VolleyDownloadCatalog. While resumed, the fragment listens for local
 * VolleyDownloadLaw broadcasts, then redraws the list and refreshes the catalog status text.
 */
package com.fenvavel.laws.id.home1;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvavel.laws.id.R;
import com.fenvavel.laws.id.readings.ReadingsHome;
import com.fenvavel.laws.id.services.VolleyDownloadCatalog;
import com.fenvavel.laws.id.services.VolleyDownloadLaw;
import com.google.firebase.crash.FirebaseCrash;

public class HomeCatalogFragment
        extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener
{
    ListView mListView;
    SimpleCursorAdapter mAdapter;
    FloatingActionButton mFabDownload;

    /**
     * Becomes true at the end of onActivityCreated, once the binder, loader and click listener are
     * in place.
     */
    boolean isViewReady = false;


    static final String TAG = "HomeCatalogFragment";

    public static HomeCatalogFragment newInstance(Bundle b)
    {
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".newInstance()");
        HomeCatalogFragment f = new HomeCatalogFragment();
        f.setArguments(b);
        return f;
    }


    // method to automatically update list
    private BroadcastReceiver mLawsDownloadedReceiver = new BroadcastReceiver()
    {
        // Runs for each VolleyDownloadLaw.ACTION broadcast received between onResume and onPause.
        // It redraws rows from the adapter's current cursor and rereads the catalog status text.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            mAdapter.notifyDataSetChanged();
            updateStatus();
        }
    };

    @Override
    public void onResume()
    {
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".onResume()");
        super.onResume();
        // Paired with the unregister in onPause, so broadcasts that arrive while the fragment is
        // paused are not handled.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLawsDownloadedReceiver, new IntentFilter(VolleyDownloadLaw.ACTION));
        registerForContextMenu(mListView);
    }

    @Override
    public void onPause()
    {
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".onPause()");
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLawsDownloadedReceiver);
        unregisterForContextMenu(mListView);
        super.onPause();
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".onCreate()");
        super.onCreate(savedInstanceState);

        // delivery_status is listed twice so the same column reaches both image views, and the
        // ViewBinder decides what each one shows. The four names pair by position with the four
        // view ids below.
        String [] from = {"_code", "_name", "delivery_status", "delivery_status"};
        // Created without a cursor; rows appear only once onLoadFinished swaps in the loader's
        // cursor.
        mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item_laws, null, from,
                new int[] {R.id._code, R.id._name, R.id.imgDownload, R.id.imgAction}, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".onCreateView()");

        View v = inflater.inflate(R.layout.home_catalog, container, false);
        mListView = (ListView)v.findViewById(android.R.id.list);
        mFabDownload = (FloatingActionButton)v.findViewById(R.id.action_button);
        mFabDownload.setOnClickListener(this);
        return v;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".onActivityCreated()");

        // Installed before setAdapter at the end of this method, so even the first rows are bound
        // through it.
        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex)
            {
                // Name and code follow the same rule: delivery_status 1 gives dark gray text, and
                // any other value gives lighter gray. For example, a status of 0 shows the name in
                // Color.GRAY.
                if(view.getId() == R.id._name)
                {
                    int deliveryStatus = cursor.getInt(cursor.getColumnIndex("delivery_status"));
                    TextView tv = (TextView)view;
                    tv.setText(cursor.getString(columnIndex));
                    tv.setTextColor((deliveryStatus == 1 ? Color.DKGRAY : Color.GRAY));
                    return true;
                }
                else
                if(view.getId() == R.id._code)
                {
                    int deliveryStatus = cursor.getInt(cursor.getColumnIndex("delivery_status"));
                    TextView tv = (TextView)view;
                    tv.setText(cursor.getString(columnIndex));
                    tv.setTextColor((deliveryStatus == 1 ? Color.DKGRAY : Color.GRAY));
                    return true;
                }
                else
                if(view.getId() == R.id.imgAction)
                {
                    // Returning true marks the view as handled, so the adapter's default ImageView
                    // binding is skipped for the status value. The icon defined in the layout
                    // stays as it is.
                    return true;
                }
                else
                if(view.getId() == R.id.imgDownload)
                {
                    ImageView imageView = (ImageView)view;

                    int deliveryStatus = cursor.getInt(cursor.getColumnIndex("delivery_status"));

                    // Status 1 shows the presence_online dot; any other status shows
                    // presence_invisible.
                    imageView.setImageDrawable(getActivity().getApplicationContext().getResources().getDrawable(deliveryStatus == 1 ? android.R.drawable.presence_online : android.R.drawable.presence_invisible));

                    return true;
                }

                return false;
            }
        });

        // Uses loader id 0 on the activity's loader manager. If a loader with that id already
        // exists there, it is reused and its results are delivered to this fragment.
        getActivity().getSupportLoaderManager().initLoader(0, null, this);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Cursor cursor = mAdapter.getCursor();
                // the cursor is left on the last bound row, so move it to the clicked one
                cursor.moveToPosition(position);

                int deliveryStatus = cursor.getInt(cursor.getColumnIndex("delivery_status"));
                String kitab = cursor.getString(cursor.getColumnIndex("_name"));

                // Only delivered rows (status 1) are opened; any other row starts a download of
                // that law by name, with verboseMode on.
                if(deliveryStatus == 1)
                {
                    readLaw(kitab);
                }
                else
                {
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.downloading) + " " + kitab, Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(getActivity().getApplicationContext(), VolleyDownloadLaw.class);
                    getActivity().startService(intent.putExtra("kitab", kitab).putExtra("verboseMode", true));
                }

            }
        });

        isViewReady = true;

        mListView.setAdapter(mAdapter);
    }



    /**
     * Queries the provider's products table, whose authority comes from a string resource, with no
     * filter and rows sorted by _name. _id is projected because SimpleCursorAdapter requires that
     * column.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle b)
    {
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".onCreateLoader()");

        String[] projection = {
                "_id",
                "_code",
                "_name",
                "delivery_status"
        };

        Uri uri = Uri.parse("content://" + getResources().getString(R.string.content_provider_authority) + "/products");
        return new CursorLoader(getActivity(), uri, projection, "", null, "_name");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".onLoadFinished()");
        // swapCursor does not close the old cursor, which leaves closing to the loader that owns
        // it.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".onLoaderReset()");
        // Drops the adapter's reference before the loader closes the cursor, so the list stops
        // reading from it.
        mAdapter.swapCursor(null);
    }



    /**
     * The law's name travels as the "kitab" extra, the same key used when starting a download.
     */
    public void readLaw(String kitab)
    {
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".readLaw(" + kitab + ")");
        Intent intent = new Intent(getActivity(), ReadingsHome.class);
        intent.putExtra("kitab", kitab);
        startActivity(intent);
    }

    /**
     * Toggles rather than sets, because status is the current value: 1 writes favorite_status 0,
     * and any other value, e.g. 0, writes 1. Every row whose _name equals name is updated, and
     * timestamp_update gets the current Unix time in seconds.
     */
    public void markContentFavorite(String name, int status)
    {
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".markContentFavorite()");
        Uri uri = Uri.parse("content://" + getResources().getString(R.string.content_provider_authority) + "/products");
        ContentValues values = new ContentValues();
        values.put("favorite_status", (status == 1 ? 0 : 1));
        values.put("timestamp_update", (System.currentTimeMillis()/1000));
        getActivity().getContentResolver().update(uri, values, "_name" + "=?", new String[]{name});
        // This only redraws rows from the cursor already held; it does not query the provider
        // again.
        mAdapter.notifyDataSetChanged();
    }


    public void updateStatus()
    {
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".updateStatus()");

        // Looked up in the activity's layout, not in this fragment's view, and skipped when the
        // activity has no such view. A missing catalog_status preference shows empty text.
        TextView tv = (TextView)getActivity().findViewById(R.id.statusCatalog);
        if(tv != null)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            String catalogStatus = prefs.getString("catalog_status", "");
            tv.setText(catalogStatus);
        }
    }


    @Override
    public void onClick(View view)
    {
        switch(view.getId())
        {
            case R.id.action_button:
                // Guards against a click arriving after the fragment has been detached from its
                // activity.
                if(getActivity() != null)
                {
                    Toast.makeText(getActivity(), getString(R.string.downloading), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(getActivity().getApplicationContext(), VolleyDownloadCatalog.class);
                    intent.putExtra("verboseMode", true);
                    getActivity().startService(intent);
                }
                break;

            default:
                break;
        }
    }
}
