/*
 * Imports one downloaded law from a JSON file in app-private storage into the content provider's
 * laws table. Each intent names the file. The service reads it whole, deletes it, and parses it
 * with Gson into a MessageResponse. It takes the title from the first row's column 1, then deletes
 * that title's old rows and re-inserts every row. Each row's column 7 is decrypted with AES and
 * re-encrypted through the CryptoUtils built in onCreate. On success it sets a per-title status
 * flag, sends local broadcasts and increments a download counter.
 */
package com.fenvavel.laws.id.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.fenvavel.laws.id.AppConfig;
import com.fenvavel.laws.id.R;
import com.fenvavel.libs.common.MessageResponse;
import com.fenvavel.utils.CryptoUtils;
import com.fenvavel.utils.HashUtils;
import com.google.firebase.crash.FirebaseCrash;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class VolleyInstallLaw extends IntentService {

    /**
     * Used both as the log tag and as the name IntentService gives its worker thread.
     */
    private static String TAG = "VolleyInstallLaw";

    public static final String ACTION  = "com.fenvavel.laws.events.downloaded";
    CryptoUtils mCrypt;
    /**
     * Set from each intent's "verboseMode" extra. When false, error broadcasts are suppressed, but
     * the success broadcasts are still sent.
     */
    boolean verboseMode = false;

    public VolleyInstallLaw() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, before any intent is handled, so mCrypt exists before
        // onHandleIntent uses it.
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".onCreate()");
        try {
            this.mCrypt = new CryptoUtils(getApplicationContext());
        } catch (
                NoSuchAlgorithmException |
                        UnsupportedEncodingException |
                        InvalidKeySpecException e) {
            if(verboseMode) broadcastMessage(AppConfig.BROADCAST_ERROR, getString(R.string.download_failed) +": "+e.getMessage());
            FirebaseCrash.report(e);
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    @Override
    protected void onHandleIntent(Intent intent) {

        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".onHandleIntent() start");
        String serverResponse = "";
        // IntentService runs this on its worker thread, handling one intent at a time, so this
        // field and the counter update below are not touched concurrently.
        this.verboseMode = intent.getBooleanExtra("verboseMode", false);
        String file = intent.getStringExtra("file");

        //reading file
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".onHandleIntent() reading file...." +
                "file:" + file);
        try {
            InputStream inputStream = openFileInput(file);
            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String receiveString = "";
                try {
                    // readLine drops line terminators, so a multi-line file is joined into one
                    // string; JSON parsing tolerates this.
                    while ( (receiveString = bufferedReader.readLine()) != null ) {
                        stringBuilder.append(receiveString);
                    }
                } finally {
                    inputStream.close();
                }
                serverResponse = stringBuilder.toString();
            }
        }
        catch (IOException e) {
            if(verboseMode)broadcastMessage(AppConfig.BROADCAST_ERROR, getString(R.string.download_failed) + e.toString());
            FirebaseCrash.report(e);
            e.printStackTrace();
            // A read failure returns before the file is deleted, so the cached file stays on disk.
            return;
        }

        //deleting cache
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".onHandleIntent() file read. cleaning file...." +
                "file:" + file);
        // The file is deleted once its contents are in memory, whatever the parse below yields. A
        // failed delete is only reported and does not stop processing.
        if(!getApplicationContext().deleteFile(file)){
            if(verboseMode)broadcastMessage(AppConfig.BROADCAST_ERROR, getString(R.string.download_failed)+
                    "\ncannot delete downloaded cache" );
        }
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".onHandleIntent() file cleaned.");

        ContentValues values = new ContentValues();
        Gson gson  = new Gson();
        MessageResponse jsonData = null;

        String latestBuku = "";
        String latestBab  = "";
        String latestKitab = "";
        String kitab  = "";

        //reading Law Title
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".onHandleIntent() identifying UU ...");
        try {
            // Gson returns null for an empty response string, which falls into the else branch
            // below.
            jsonData = gson.fromJson(serverResponse, MessageResponse.class);
            if(jsonData!=null
                    && jsonData.data!=null
                    && jsonData.data[0]!=null
                    && jsonData.data[0][1]!=null){
                // The title from column 1 of the first row is the key for deleting old rows,
                // deriving the AES key and naming the status preference.
                kitab = jsonData.data[0][1].trim();
            }else{
                if(verboseMode)broadcastMessage(AppConfig.BROADCAST_ERROR, getString(R.string.download_failed)+
                        "\ncannot retrieve law name" );
            }
        }catch (JsonParseException e){
            if(verboseMode)broadcastMessage(AppConfig.BROADCAST_ERROR, getString(R.string.download_failed)+ "\n" +
                    e.getMessage() + "\nserver response:\n" + serverResponse );
            FirebaseCrash.report(e);
            e.printStackTrace();
        }

        //creating instances from jsonData
        if(kitab.equals("")){
            // Reached on a parse error, on missing fields, or on a blank title; nothing is deleted
            // or inserted.
            FirebaseCrash.logcat(Log.WARN, TAG, TAG + ".onHandleIntent() " +
                    "kitab:null. exit to prevent crash...");
            return;
        }
        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".onHandleIntent() UU identified. Processing "
                +kitab +"...");
        try{
            // Old rows with this tag_kitab are deleted before insertion, so re-downloading a title
            // replaces its rows. A failure partway through returns with only the rows inserted so
            // far present.
            Uri content_uri = Uri.parse("content://" + getString(R.string.content_provider_authority) + "/laws");

            //delete instance having matching TAG_KITAB (because this one is gonna be update)
            getContentResolver().delete(content_uri, "tag_kitab=?", new String[]{kitab});

            //decrypt content
            SecretKeySpec key = new SecretKeySpec(HashUtils.SHA256(kitab.getBytes()), "AES");
            // The key is the SHA-256 hash of the title's bytes in the default charset, and the IV
            // comes from the response meta. Both sides must hash the same title text.
            IvParameterSpec iv = new IvParameterSpec(Base64.decode(jsonData.meta.iv,Base64.DEFAULT));
            // After each doFinal the cipher returns to its initialized state with the same key and
            // IV, so one instance serves every row.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, iv);

            Log.w(TAG, "decrypting " + kitab + " iv:" + jsonData.meta.iv + " secreyKey:" );

            for(int c=0; c < jsonData.data.length; c++){
                values.clear();
                // A non-numeric id throws NumberFormatException, an IllegalArgumentException,
                // which the catch below handles by aborting the import.
                values.put("_id", Long.valueOf(jsonData.data[c][0]));
                values.put("kitab", jsonData.data[c][1]==null? "" : jsonData.data[c][1].trim());
                values.put("buku", jsonData.data[c][2]==null? "" : jsonData.data[c][2].trim());
                values.put("bab", jsonData.data[c][3]==null? "" : jsonData.data[c][3].trim());
                values.put("bagian", jsonData.data[c][4]==null? "" : jsonData.data[c][4].trim());
                values.put("paragraf", jsonData.data[c][5]==null? "" : jsonData.data[c][5].trim());
                values.put("pasal", jsonData.data[c][6]==null? "" : jsonData.data[c][6].trim());
                // Row layout: 0 is the id, 1 to 6 and 8 are plain text, and 7 is the encrypted
                // field handled below.
                values.put("penjelasan", jsonData.data[c][8]==null? "" : jsonData.data[c][8].trim());
                String searchTag ="";
                if(jsonData.data[c][7]==null ||jsonData.data[c][7].length()==0){
                    values.put("ayat", "");
                }else{
                    //decrypt ayat
                    byte[] ayatIv = null;
                    byte[] data = null;
                    byte[] encrypted = Base64.decode(jsonData.data[c][7],Base64.DEFAULT);
                    // The first 16 bytes are split off, and only the bytes after them are passed
                    // to doFinal. A value shorter than 16 bytes makes the second copyOfRange throw
                    // IllegalArgumentException, which is caught below.
                    ayatIv = Arrays.copyOfRange(encrypted, 0, 16);
                    data = Arrays.copyOfRange(encrypted, 16, encrypted.length);
                    Log.w(TAG, "decrypting " + kitab + ". encrypted:" + encrypted.length
                                        +" iv:"+ ayatIv.length + ".  encryptedData:"+data.length+". ");
                    // With NoPadding the data length must be a multiple of 16 bytes; otherwise
                    // IllegalBlockSizeException aborts the import.
                    byte[] decrypted = cipher.doFinal(data);
                    String ayat = new String(decrypted, Charset.forName("UTF-8"));
                    // Only the search tag is trimmed; the stored value below keeps the decrypted
                    // text as is.
                    searchTag = ayat.equals("")? "" : ayat.trim();
                    values.put("ayat", this.mCrypt.encrypt(ayat));
                }

                //split search tag
                String[] tags = searchTag.split(" ");
                // Splitting on single spaces and sorting gives a word list in order. For example,
                // "b a c" becomes a, b, c; an empty text gives one empty word.
                Arrays.sort(tags);
                //tagBuku and tagBab is like cache. -->if tagBuku/tagBab posistion-0 data is empty,
                // then use the value from last processed data.
                if(jsonData.data[c][1]!=null && !jsonData.data[c][1].trim().equals("")){
                    values.put("tag_kitab", jsonData.data[c][1].trim());
                    latestKitab = jsonData.data[c][1].trim();
                }else{
                    values.put("tag_kitab", latestKitab);
                }
                if(jsonData.data[c][2]!=null && !jsonData.data[c][2].trim().equals("")){
                    values.put("tag_buku", jsonData.data[c][2].trim());
                    latestBuku = jsonData.data[c][2].trim();
                }else{
                    values.put("tag_buku", latestBuku);
                }
                if(jsonData.data[c][3]!=null && !jsonData.data[c][3].trim().equals("")){
                    values.put("tag_bab", jsonData.data[c][3].trim());
                    latestBab = jsonData.data[c][3].trim();
                }else{
                    values.put("tag_bab", latestBab);
                }

                //concatenate the sorted words into the search tag
                String concatenatedTag = "";
                for (String tag : tags){
                    // Each word gets a trailing space, so the words a, b, c give "a b c " and an
                    // empty text gives " ".
                    concatenatedTag =concatenatedTag +tag + " ";
                }
                values.put("tag_search", concatenatedTag);

                // Both timestamps are Unix seconds from two separate clock reads.
                values.put("timestamp_create", System.currentTimeMillis()/1000);
                values.put("timestamp_update", System.currentTimeMillis()/1000);
                getContentResolver().insert(content_uri, values);
            }

        } catch(InvalidKeyException |
                NoSuchAlgorithmException |
                InvalidAlgorithmParameterException |
                NoSuchPaddingException |
                UnsupportedEncodingException |
                IllegalBlockSizeException |
                BadPaddingException |
                IllegalArgumentException e){
            if(verboseMode)broadcastMessage(AppConfig.BROADCAST_ERROR, getString(R.string.download_failed)+ ":"+kitab+ ".\n" +
                    e.getClass().getName()+ "\n"+e.getMessage()  );
            FirebaseCrash.report(e);
            e.printStackTrace();
            return;
        }

        FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".onHandleIntent() " + kitab +" processed. data length:+"+
                jsonData.data.length + " updating status");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() );
        // The key drops spaces from the title, so "Law A" becomes "status_LawA". apply writes
        // asynchronously.
        settings.edit().putBoolean("status_" + kitab.replace(" ",""), true).apply();
        // Sends the success event without an item extra. The broadcast built below uses the same
        // channel and code and also carries the title under "item".
        broadcastMessage(AppConfig.BROADCAST_EVENT_LAW_DOWNLOADED, kitab+" "+getString(R.string.downloaded));

        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(AppConfig.BROADCAST_CHANNEL);
        intentBroadcast.putExtra("code", AppConfig.BROADCAST_EVENT_LAW_DOWNLOADED);
        intentBroadcast.putExtra("message", kitab+" "+getString(R.string.downloaded));
        intentBroadcast.putExtra("item", kitab);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentBroadcast);

        //increase num downloaded
        long numDownload = settings.getLong("num_downloaded", 0) + 1;
        // Read-increment-write of the counter. A missing value counts from 0, and commit writes
        // synchronously before the intent finishes.
        settings.edit().putLong("num_downloaded", numDownload).commit();
    }

    /**
     * Sends the code and message on the app's local broadcast channel, so only receivers in this
     * process get them.
     */
    private void broadcastMessage(int code, String msg){
        Intent intentBroadcast = new Intent();
        intentBroadcast.setAction(AppConfig.BROADCAST_CHANNEL);
        intentBroadcast.putExtra("code", code);
        intentBroadcast.putExtra("message", msg);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intentBroadcast);
    }
}
