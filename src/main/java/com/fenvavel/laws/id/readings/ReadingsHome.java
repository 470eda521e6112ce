/*
 * An activity that lists a law's sections from the content provider, pages through them, and
 * serves the IReadings callbacks of its pages. onCreate stores the law name in mKitab first,
 * because getSections and getAyat both use it as the selection value and the copy uses it as the
 * clip label. Copy and share fetch one row by id through getAyat, which decrypts the stored text;
 * the remaining callbacks only log.
 */
package com.fenvavel.laws.id.readings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.Toast;

import com.fenvavel.laws.id.R;
import com.fenvavel.utils.CryptoUtils;
import com.google.firebase.crash.FirebaseCrash;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;

/**
 * Reads the law named by the extra "kitab", one tab per section, with the extra "search"
 * highlighted. Long-pressed articles are copied or shared from here.
 */
public class ReadingsHome extends AppCompatActivity implements IReadings {

    private static final String TAG = "ReadingsHome";

    private String mKitab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseCrash.logcat(Log.DEBUG, TAG, "ReadingsHome.onCreate()");
        setContentView(R.layout.readings_home);

        mKitab = getIntent().getStringExtra("kitab");
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(mKitab);

        // The sections are the books of the law, else its chapters, else the whole law ("").
        ArrayList<String> sections = getSections("buku");
        // Example: a law with no non-empty tag_buku rows but some tag_bab rows gets its bab values
        // as tabs; with neither, the single "" entry still gives the pager one page.
        if (sections.isEmpty()) {
            sections = getSections("bab");
        }
        if (sections.isEmpty()) {
            sections.add("");
        }

        ReadingsPagerAdapter pagerAdapter = new ReadingsPagerAdapter(getSupportFragmentManager(), mKitab, sections);
        // The default "" means no keyword when the extras lack "search".
        pagerAdapter.setSearchKeyword(getIntent().getExtras().getString("search", ""));
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        ((TabLayout) findViewById(R.id.tablayout)).setupWithViewPager(viewPager);
    }

    /**
     * The law's distinct non-empty tag_buku or tag_bab values, in the order they first appear.
     */
    private ArrayList<String> getSections(String tag) {
        ArrayList<String> sections = new ArrayList<>();
        Uri uri = Uri.parse("content://" + getString(R.string.content_provider_authority) + "/" + tag);
        // The "" argument pairs with tag_<tag><>? so rows with an empty tag are dropped.
        Cursor cursor = getContentResolver().query(uri, new String[]{"tag_" + tag},
                "tag_kitab=? and tag_" + tag + "<>?", new String[]{mKitab, ""}, "min(_id)");
        // A null cursor yields an empty list, which sends onCreate on to its next fallback.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                sections.add(cursor.getString(0));
            }
            cursor.close();
        }
        FirebaseCrash.logcat(Log.DEBUG, TAG, "ReadingsHome.getSections(" + tag + ") size:" + sections.size());
        return sections;
    }

    /**
     * The decrypted ayat of the row laws/<id>, or "" when it cannot be read.
     */
    private String getAyat(long id) {
        String ayat = "";
        Uri uri = Uri.parse("content://" + getString(R.string.content_provider_authority) + "/laws/" + id);
        Cursor cursor = getContentResolver().query(uri, new String[]{"ayat"}, null, null, null);
        if (cursor != null) {
            // moveToFirst guards the read, and an empty stored value is not decrypted, leaving the
            // result "".
            if (cursor.moveToFirst() && cursor.getString(0).length() > 0) {
                try {
                    ayat = new CryptoUtils(getApplicationContext()).decrypt(cursor.getString(0));
                } catch (GeneralSecurityException | UnsupportedEncodingException e) {
                    // On a decryption failure the user sees the exception class and message, and
                    // the caller still gets "".
                    Toast.makeText(this, e.getClass().getName() + "\n" + e.getMessage(), Toast.LENGTH_LONG).show();
                    FirebaseCrash.report(e);
                    e.printStackTrace();
                }
            }
            cursor.close();
        }
        return ayat;
    }

    @Override
    public void onClickCopy(long id) {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "ReadingsHome.onClickCopy(" + id + ")");
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is labelled with the law name; its text can be "" when getAyat could not read
        // the row.
        clipboard.setPrimaryClip(ClipData.newPlainText(mKitab, getAyat(id)));
        // Shown after every copy, even one that copied an empty text.
        Toast.makeText(this, getString(R.string.copied), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClickShare(long id) {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "ReadingsHome.onClickShare(" + id + ")");
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getAyat(id));
        sendIntent.setType("text/plain");
        // The chooser is built each time, so the user picks the receiving app on every share.
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_via)));
    }

    /**
     * Like the three callbacks below, this only logs; the pages get no other response from here.
     */
    @Override
    public void onItemClicked(String subTitle) {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "ReadingsHome.onItemClicked(" + subTitle + ")");
    }

    @Override
    public void onLawStatusChanged(String status) {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "ReadingsHome.onLawStatusChanged(" + status + ")");
    }

    @Override
    public void onClickReportTypo(long id) {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "ReadingsHome.onClickReportTypo(" + id + ")");
    }

    @Override
    public void onClickReportBroken(long id) {
        FirebaseCrash.logcat(Log.DEBUG, TAG, "ReadingsHome.onClickReportBroken(" + id + ")");
    }
}
