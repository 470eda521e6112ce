/*
 * Lists the law rows of one kitab as one pager page, narrowed to one buku or bab unless the
 * subtitle is empty. onCreate reads the title, subtitle, keyword and loader id from the arguments.
 * onActivityCreated builds the adapter and starts a CursorLoader; onCreateLoader builds that
 * loader's query and onLoadFinished hands its cursor to the adapter. While binding, blank heading
 * columns are hidden and the encrypted ayat is decrypted, with keyword matches highlighted. A long
 * press opens a context menu whose choice goes to the host's IReadings callbacks together with the
 * row id.
 */
package com.fenvavel.laws.id.readings;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvavel.laws.id.R;
import com.fenvavel.laws.id.services.VolleyDownloadLaw;
import com.fenvavel.utils.CryptoUtils;
import com.google.firebase.crash.FirebaseCrash;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class ReadingsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Created in onActivityCreated and null until then, which onLoadFinished checks for.
     */
    SimpleCursorAdapter mAdapter;
    /**
     * Page position from the "id" argument, used as the loader id; loaders live in the activity's
     * LoaderManager, so each page needs its own id.
     */
    int mPosition = 0;
    String mTitle;
    String mSubTitle;
    /**
     * Search text to highlight in each ayat; an empty string turns highlighting off. reload
     * replaces it before restarting the loader, so the rebind uses the new text.
     */
    public String mKeyword = "";
    /**
     * Decrypts the ayat column; stays null if its constructor throws in onCreate.
     */
    CryptoUtils mCrypt;
    static final String TAG = "ReadingsFragment";
    IReadings mListener;
    /**
     * Titles of the context menu; each entry's index becomes its item id, so indexes 0 and 1 line
     * up with CTX_MENU_COPY and CTX_MENU_SHARE.
     */
    final String[] mContextMenu = {"copy", "share/send"};
    static final int CTX_MENU_COPY = 0;
    static final int CTX_MENU_SHARE = 1;
    static final int CTX_MENU_NOTE = 3;
    static final int CTX_MENU_REPORT_TYPO = 4;
    static final int CTX_MENU_REPORT_BROKEN = 5;

    /**
     * The bundle must carry the keys onCreate reads: search, id, title and subtitle.
     */
    public static ReadingsFragment newInstance(Bundle b){
        FirebaseCrash.logcat(Log.DEBUG, TAG,"ReadingsFragment.newInstance()");
        ReadingsFragment f = new ReadingsFragment();
        f.setArguments(b);
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These are the keys ReadingsPagerAdapter.getItem puts in the bundle.
        mKeyword = getArguments().getString("search");
        mPosition = getArguments().getInt("id");
        mTitle = getArguments().getString("title");
        mSubTitle = getArguments().getString("subtitle");
        FirebaseCrash.logcat(Log.DEBUG, TAG,"ReadingsFragment.onCreate() id:" + mPosition + " keyword:" + mKeyword + " mTitle:" + mTitle + " mSubTitle:" + mSubTitle);

         /*
        *   initialize cryptography class
        */
        try {
            // Built once per fragment and shared by every row bind; on failure a toast is shown,
            // the error is reported and mCrypt stays null.
            mCrypt = new CryptoUtils(getContext().getApplicationContext());
        } catch (NoSuchAlgorithmException | InvalidKeySpecException|UnsupportedEncodingException e) {
            Toast.makeText(getContext().getApplicationContext(),e.getMessage(),Toast.LENGTH_LONG).show();
            FirebaseCrash.report(e);
            e.printStackTrace();
        }

    }

   @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FirebaseCrash.logcat(Log.DEBUG, TAG,"ReadingsFragment.onCreateView()");
        // Uses the default ListFragment layout, which supplies the list view that getListView
        // returns.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        return  rootView;
    }

    @Override
    public void onResume() {
        FirebaseCrash.logcat(Log.DEBUG, TAG,"ReadingsFragment.onResume()");
        super.onResume();
        // Registered here and unregistered in onPause, so a long press opens the menu only while
        // the page is resumed.
        registerForContextMenu(getListView()) ;
    }

    @Override
    public void onPause() {
        FirebaseCrash.logcat(Log.DEBUG, TAG,"ReadingsFragment.onPause()");
        unregisterForContextMenu(getListView());
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FirebaseCrash.logcat(Log.DEBUG, TAG,"ReadingsFragment.onActivityCreated()");
        // fromColumns and toViews pair up by index: column kitab fills R.id.kitab, and so on up to
        // ayat.
        String fromColumns[] = {
                "kitab",
                "buku",
                "bab",
                "bagian",
                "paragraf",
                "pasal",
                "ayat"
        };
        int toViews[] = {
                R.id.kitab,
                R.id.buku,
                R.id.bab,
                R.id.bagian,
                R.id.paragraf,
                R.id.pasal,
                R.id.ayat
        };

        // Starts with no cursor, which onLoadFinished later supplies; flags 0 means the adapter
        // does not requery by itself, since the loader delivers new cursors.
        mAdapter = new SimpleCursorAdapter(getActivity(),R.layout.list_item,null,fromColumns, toViews, 0);
        // Called for every mapped view of every row; for the heading views it only sets visibility
        // and returns false, so the adapter still writes the column text.
        mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // return true - meaning that the binding has already been handled in the code above
                // return false - still needs to map values
                boolean handled = false;

                // Views whose column is blank are hidden, and the others shown again, since rows
                // are recycled.
                if (view.getId() == R.id.kitab) {
                    final String s = cursor.getString(cursor.getColumnIndex("kitab"));
                    if (s.trim().equals(""))
                        view.setVisibility(View.GONE);
                    else
                        view.setVisibility(View.VISIBLE);
                } else if (view.getId() == R.id.buku) {
                    final String s = cursor.getString(cursor.getColumnIndex("buku"));
                    if (s.trim().equals(""))
                        view.setVisibility(View.GONE);
                    else
                        view.setVisibility(View.VISIBLE);
                }else if (view.getId() == R.id.bab) {
                    final String s = cursor.getString(cursor.getColumnIndex("bab"));
                    if (s.trim().equals(""))
                        view.setVisibility(View.GONE);
                    else
                        view.setVisibility(View.VISIBLE);
                }else if (view.getId() == R.id.bagian) {
                    final String s = cursor.getString(cursor.getColumnIndex("bagian"));
                    if (s.trim().equals(""))
                        view.setVisibility(View.GONE);
                    else
                        view.setVisibility(View.VISIBLE);
                }else if (view.getId() == R.id.paragraf) {
                    final String s = cursor.getString(cursor.getColumnIndex("paragraf"));
                    if (s.trim().equals(""))
                        view.setVisibility(View.GONE);
                    else
                        view.setVisibility(View.VISIBLE);
                }else if (view.getId() == R.id.pasal) {
                    final String s = cursor.getString(cursor.getColumnIndex("pasal"));
                    if (s.trim().equals(""))
                        view.setVisibility(View.GONE);
                    else
                        view.setVisibility(View.VISIBLE);
                }else  if(view.getId() == R.id.ayat) {
                    /*
                    *   decrypt ciphertext, if not valid causing exception
                    */
                    // Cleared first, so a row whose text fails to decrypt shows no other row's text.
                    ((TextView) view).setText("");
                    try {
                        String s = cursor.getString(cursor.getColumnIndex("ayat"));
                        // Null or empty values skip decryption and are shown as they are.
                        if (s != null && (s.length() > 0))
                            s = mCrypt.decrypt(s);
                        // With no keyword, the plain text is set as is.
                        if (s == null || mKeyword.equals("") ) {
                            ((TextView) view).setText(s);
                        } else {
                            // The keyword is quoted so characters such as . or ( match literally,
                            // (?i) ignores case, and $0 puts back the matched text in its own
                            // case; newlines become <br /> because Html.fromHtml treats them as
                            // plain spaces. For example, keyword "pidana" turns "Hukum
                            // Pidana\nPasal" into "Hukum <font ...>Pidana</font><br />Pasal".
                            FirebaseCrash.logcat(Log.DEBUG, TAG,"ReadingsFragment.onActivityCreated() highlighting searched keyword:" + mKeyword);


                            ((TextView) view).setText(Html.fromHtml(s.replaceAll("(?i)("+Pattern.quote(mKeyword)+")","<font bgcolor='yellow' color='red' style='background-color:#a0a000;color:red'>$0</font>").replace("\n", "<br />")));
                        }

                    } catch (InvalidKeyException |InvalidAlgorithmParameterException|IllegalBlockSizeException|NoSuchAlgorithmException|NoSuchPaddingException e) {
                        // The other crypto failures are only shown and reported, so the view stays
                        // cleared.
                        Toast.makeText(getContext().getApplicationContext(), e.getClass().getName() + "\n" + e.getMessage(), Toast.LENGTH_LONG).show();
                        FirebaseCrash.report(e);
                        e.printStackTrace();
                    } catch (BadPaddingException e) {
                        // Besides reporting, this path marks the product named mTitle with
                        // delivery_status 0 and starts VolleyDownloadLaw for that kitab with
                        // verboseMode off.
                        Toast.makeText(getContext().getApplicationContext(), e.getClass().getName() + "\n" + e.getMessage(), Toast.LENGTH_LONG).show();
                        FirebaseCrash.report(e);
                        /*
                        *   set delivery_status to false
                        */
                        Uri productsUri = Uri.parse("content://" + getResources().getString(R.string.content_provider_authority) + "/products");
                        ContentValues values = new ContentValues();
                        values.put("delivery_status",0);
                        // Binding can run after the fragment has detached, when getContext returns
                        // null; then neither the update nor the service start happens.
                        if (getContext() != null) {
                            // Matches products rows whose _name equals mTitle, the same value the
                            // laws query matches against tag_kitab.
                            getContext().getApplicationContext().getContentResolver().update(productsUri, values, "_name=?", new String[]{mTitle});

                            /* start volley services*/
                            Intent intent = new Intent(getContext().getApplicationContext(), VolleyDownloadLaw.class);
                            getContext().getApplicationContext().startService(intent.putExtra("kitab", mTitle).putExtra("verboseMode",false));
                        }
                    }
                    // True for the ayat view even after a caught exception, so SimpleCursorAdapter
                    // never writes the raw ciphertext into it.
                    handled = true;
                }
                return handled;
            }
        });

        /*
        *   bundle ini untuk membawa title dan sub title
        *   gunanya di fungsi onCreateLoader() untuk eksekusi query
        */
        Bundle b = new Bundle();
        b.putString("title",mTitle);
        b.putString("subtitle",mSubTitle);
        // initLoader reuses an existing loader with this id and its last cursor instead of
        // querying again; reload uses restartLoader to force a new query.
        getActivity().getSupportLoaderManager().initLoader(mPosition,b, this);

        setListAdapter(mAdapter);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle b) {
        FirebaseCrash.logcat(Log.DEBUG, TAG,"ReadingsFragment.onCreateLoader()");
        // b is either the bundle from onActivityCreated or, after reload, the fragment arguments;
        // both hold title and subtitle under these keys.
        String title = b.getString("title");
        String subtitle = b.getString("subtitle");

        Uri uri = Uri.parse("content://" + getResources().getString(R.string.content_provider_authority) + "/laws");
        // _id is required because the adapter uses it as each row's item id, which the context
        // menu passes on; kitab sits at index 1, which onCreateContextMenu reads.
        String projection[] = {
                "_id",
                "kitab",
                "buku",
                "bab",
                "bagian",
                "paragraf",
                "pasal",
                "ayat"
        };

        String selection;
        String args[];

        // An empty subtitle selects the whole kitab; any other subtitle selects rows whose
        // tag_buku or tag_bab equals it. For example, title X with subtitle "BAB I" gives args X,
        // "BAB I", "BAB I"; String.valueOf turns a null subtitle into the text "null".
        if (subtitle!=null && subtitle.equals("")) {
            selection = "tag_kitab=?  ";
            args = new String[]{title};
        }
        else {
            selection = "tag_kitab=? and " +
                    "(tag_buku=? " +
                    "or tag_bab =?)";
            args = new String[]{title, String.valueOf(subtitle), String.valueOf(subtitle)};
        }

        // Rows come back in _id order, which sets their order on screen.
        CursorLoader cursorLoader = new CursorLoader(
                getContext().getApplicationContext(),
                uri,
                projection,
                selection,
                args,
                "_id asc"
        );
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        FirebaseCrash.logcat(Log.DEBUG, TAG,"ReadingsFragment.onLoadFinished() data.length:" + data.getCount());
        if (mAdapter==null) {
            FirebaseCrash.logcat(Log.DEBUG, TAG,"ReadingsFragment.onLoadFinished() mAdapter is null");
        } else {
            // An empty result is swapped in as no cursor, so the list shows no rows; swapCursor
            // leaves the previous cursor open, because the loader owns and closes it.
            if (data.getCount()==0)
                mAdapter.swapCursor(null);
            else
                mAdapter.swapCursor(data);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        FirebaseCrash.logcat(Log.DEBUG, TAG,"ReadingsFragment.onLoaderReset");
        // Drops the adapter's reference before the loader closes the cursor.
        mAdapter.swapCursor(null);
    }

    /*
    *  loader id , keyword
     */
    public void reload(final int loaderId, final String keyword) {
        FirebaseCrash.logcat(Log.DEBUG, TAG,"ReadingsFragment.reload(" + loaderId + "," + keyword + ")");
        mKeyword = keyword;
        if (getActivity() ==  null) {
            FirebaseCrash.logcat(Log.WARN, TAG,"ReadingsFragment.reload(" + loaderId + "," + keyword + ") getActivity:null");
        } else {
            // Passes the fragment arguments, which hold title and subtitle as onCreateLoader
            // expects; loaderId picks which page's loader is rerun, since pages use their position
            // as id. Without an activity, only the keyword is stored.
            getActivity().getSupportLoaderManager().restartLoader(loaderId, getArguments(), this);
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // A menu is built only for the list view, and only when the pressed position maps to a row
        // of the current cursor.
        if (v.getId() == getListView().getId()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            Cursor cursor = mAdapter.getCursor();
            if (cursor == null) {
                FirebaseCrash.logcat(Log.WARN, TAG,"ReadingsFragment.onCreateContextMenu(). cursor:null");
            } else if (cursor.getCount()==0) {
                FirebaseCrash.logcat(Log.WARN, TAG,"ReadingsFragment.onCreateContextMenu(). cursor.getCount(). cursor:" + cursor.getCount());
            } else if (!cursor.moveToPosition(info.position) ) {
                FirebaseCrash.logcat(Log.WARN, TAG,"ReadingsFragment.onCreateContextMenu(). cursor.moveToFirst(). fail");
            } else {
                // Column 1 is kitab in the projection, so the header shows the row's kitab.
                menu.setHeaderTitle(cursor.getString(1));
                for (int g=0; g<mContextMenu.length; g++)
                    menu.add(Menu.NONE, g, Menu.NONE, mContextMenu[g]);
            }
        }
        super.onCreateContextMenu(menu, v, menuInfo);

    }

    @SuppressLint("NewApi")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        FirebaseCrash.logcat(Log.DEBUG, TAG,"ReadingsFragment.onContextItemSelected()");

        // info.id is the _id of the pressed row.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // Item ids are indexes into mContextMenu, so 0 copies and 1 shares; the listener is null
        // after onDetach, hence the checks.
        switch (item.getItemId()) {
            case CTX_MENU_COPY:
                if (mListener != null)
                    mListener.onClickCopy(info.id);
                break;
            case CTX_MENU_SHARE:
                if (mListener != null)
                    mListener.onClickShare(info.id);
                break;
            case CTX_MENU_NOTE:
                break;
            case CTX_MENU_REPORT_TYPO:
                if (mListener != null)
                    mListener.onClickReportTypo(info.id);
                break;
            case CTX_MENU_REPORT_BROKEN:
                if (mListener != null)
                    mListener.onClickReportBroken(info.id);
                break;
        }
        // Every item is reported as consumed.
        return true;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FirebaseCrash.logcat(Log.DEBUG, TAG,"ReadingsFragment.onAttach()");

        // The host context must implement IReadings; any other host fails here, at attach time.
        if (context instanceof IReadings)
            mListener = (IReadings) context;
        else
            throw new ClassCastException(context.toString() + " must implement IReading");

    }

    @Override
    public void onDetach() {
        FirebaseCrash.logcat(Log.DEBUG, TAG,"ReadingsFragment.onDetach()");
        // Cleared so no callbacks reach a detached host.
        mListener = null;
        super.onDetach();
    }
}
