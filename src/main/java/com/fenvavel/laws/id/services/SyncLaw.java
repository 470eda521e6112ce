/*
 * Downloads the rows of one kitab from a server and stores them through the app's content
 * provider, running each request on the IntentService worker thread. onHandleIntent builds the
 * address from Firebase Remote Config and POSTs the kitab name. It accepts the reply only when the
 * final host equals the requested one, then hands the body to processJsonResponse. That method
 * parses it with Gson, replaces the kitab's rows in "laws" (verse text encrypted by the
 * CryptoUtils built in onCreate) and marks the product delivered. Progress sits in the
 * "catalog_status" preference, and results go out as local broadcasts under ACTION.
 */
package com.fenvavel.laws.id.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.fenvavel.laws.id.R;
import com.fenvavel.libs.common.MessageResponse;
import com.fenvavel.utils.CryptoUtils;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class SyncLaw extends IntentService {

    public static final String ACTION ="com.fenvavel.laws.events.downloaded";
    /**
     * Values for the "code" extra of the broadcast; -1 is also sent, both for success and for a
     * bad URL or a non-200 reply.
     */
    public static final int ERR_GENERAL=1;
    public static final int ERR_JSON_PARSE=2;
    public static final int ERR_CLIENT_PROTOCOL=3;
    public static final int ERR_IO=4;
    public static final int ERR_SQL=5;
    public static final int ERR_INVALID_SERVER=6;
    public static final int SLEEP_DELAY =3000;
    /**
     * Used both as the worker thread name passed to IntentService and as the log tag.
     */
    private static String TAG = "SyncLaw";
    String mKitab;
    long mTimestamp;
    String mHttpUserAgent;
    CryptoUtils mCrypt;
    /**
     * Starts true and is shared by every intent this instance handles; when true, failure
     * broadcasts are suppressed, while the success broadcast in processJsonResponse is sent
     * regardless.
     */
    boolean isSilentMode=true;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    public SyncLaw() {
        super(TAG);
    }

    @Override
    public void onCreate(){
        super.onCreate();
        try {
            // Built once per service instance, before any intent is handled; processJsonResponse
            // needs it to encrypt the ayat column.
            mCrypt = new CryptoUtils(getApplicationContext());
        } catch (NoSuchAlgorithmException e) {
            if(!isSilentMode)broadcastMessage(ERR_IO, getString(R.string.download_failed) + ": " + e.getMessage());
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            if(!isSilentMode)broadcastMessage(ERR_IO, getString(R.string.download_failed) + ": " + e.getMessage());
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            if(!isSilentMode)broadcastMessage(ERR_IO, getString(R.string.download_failed) + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onHandleIntent(Intent intent) {
        URL url=null;

        Bundle extra=intent.getExtras();
        if(extra!=null){
            // These fields change only when the intent carries extras; otherwise the previous
            // intent's kitab and mode stay in effect for this one.
            isSilentMode=extra.getBoolean("isSilentMode",true);
            mKitab = intent.getStringExtra("kitab");
            mTimestamp = intent.getLongExtra("timestamp", 0);
        }

        SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String downloading="";
        downloading=getString(R.string.downloading)+ " "+mKitab;
        // Shows "downloading <kitab>" until the success path or one of the failure paths below
        // resets it to an empty string.
        settings.edit().putString("catalog_status", downloading).apply();

        String charset = "UTF-8";

        HttpURLConnection urlConnection;
        String jsonResponse = "";

        disableConnectionReuseIfNecessary();

        // A fixed desktop browser User-Agent header is sent with the request.
        mHttpUserAgent ="Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/39.0.2171.95 Safari/537.36";

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // getString below returns the activated remote value or, failing that, the default from
        // remote_config_defaults; nothing here fetches new values.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        // The endpoint is the plain concatenation of two config strings, so any separator has to
        // live inside one of them.
        String urlDownload=mFirebaseRemoteConfig.getString("server_base")+mFirebaseRemoteConfig.getString("url_download");

        try {
            url = new URL(urlDownload);
        } catch (MalformedURLException e) {
            if(!isSilentMode)broadcastMessage(-1, getString(R.string.download_failed) + ":" + mKitab + ". " + e.getMessage());
            e.printStackTrace();
            settings.edit().putString("catalog_status", "").apply();
            return;
        }

        try {

            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setRequestProperty("User-Agent", mHttpUserAgent);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            OutputStreamWriter writer=new OutputStreamWriter(urlConnection.getOutputStream());
            // Form-encoded body: the kitab is URL-encoded as UTF-8, and key is the current epoch
            // second count in lowercase hex, so 4096 seconds would give "1000".
            writer.write("kitab="        +URLEncoder.encode(mKitab, charset)+
                    "&key="+Long.toHexString(System.currentTimeMillis() / 1000));
            writer.close();

            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "retrieving input stream...");
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();
                // readLine strips line breaks, so a multi-line body is joined into a single line
                // before parsing.
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                Log.d(TAG, "checking redirection...");

                // HttpURLConnection follows redirects by itself, so getURL() reports the final
                // address; a changed host is treated as the network intercepting the request
                // rather than as a server reply.
                if (url.getHost().equals(urlConnection.getURL().getHost())) {
                    Log.d(TAG, "processing json...");
                    jsonResponse = response.toString();

                    processJsonResponse(mKitab, jsonResponse);
                }else{
                    Log.d(TAG, "redirected. host:" + url.getHost() + " actual url:" + urlConnection.getURL().getHost());
                    // handleRedirect sends its own message and then sets isSilentMode to true, so
                    // the ERR_JSON_PARSE broadcast just below does not go out.
                    handleRedirect(mKitab);
                    settings.edit().putString("catalog_status", "").commit();
                    // Cuts the text to at most 500 characters; a 1200-character body would
                    // contribute only its first 500.
                    if(!isSilentMode)broadcastMessage(ERR_JSON_PARSE, getString(R.string.download_failed) + ":" + mKitab +" "
                            + jsonResponse.substring(0, (jsonResponse.length()>500)?500:jsonResponse.length()));
                }
            }else{
                if(!isSilentMode)broadcastMessage(-1, getString(R.string.download_failed) + ":" + mKitab +
                        ". server response:"+ urlConnection.getResponseCode()+"("+ urlConnection.getResponseMessage()+")" );
                settings.edit().putString("catalog_status", "").apply();
            }

        }catch(JsonParseException ex){
            settings.edit().putString("catalog_status", "").commit();
            // Also reached by JsonSyntaxException from Gson and by the "no data" throw in
            // processJsonResponse; an empty body or "<HTML></HTML>" is reported as "no response",
            // anything else is cut to 500 characters.
            if(!isSilentMode)broadcastMessage(ERR_JSON_PARSE, getString(R.string.download_failed)+":"+mKitab+". "
                    +ex.getMessage()
                    + " message:"
                    +((jsonResponse.length() == 0)  ? "no response" : ((jsonResponse
                                    .equals("<HTML></HTML>")) ? "no response" : jsonResponse
                                    .substring(0, (jsonResponse.length()>500)?500:jsonResponse.length())
                    )));
            ex.printStackTrace();
        }catch(ProtocolException e){
            settings.edit().putString("catalog_status", "").commit();
            if(!isSilentMode)broadcastMessage(ERR_IO, getString(R.string.download_failed)+":"+mKitab+ ". "+e.getMessage());
            e.printStackTrace();
        }catch(IOException e){
            settings.edit().putString("catalog_status", "").commit();
            if(!isSilentMode)broadcastMessage(ERR_IO, getString(R.string.download_failed)+":"+mKitab+ ". "+e.getMessage());
            e.printStackTrace();
        }catch (InvalidKeyException e) {
            settings.edit().putString("catalog_status", "").commit();
            if(!isSilentMode)broadcastMessage(ERR_IO, getString(R.string.download_failed)+":"+mKitab+ ". "+e.getMessage());
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            settings.edit().putString("catalog_status", "").commit();
            if(!isSilentMode)broadcastMessage(ERR_IO, getString(R.string.download_failed)+":"+mKitab+ ". "+e.getMessage());
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            settings.edit().putString("catalog_status", "").commit();
            if(!isSilentMode)broadcastMessage(ERR_IO, getString(R.string.download_failed)+":"+mKitab+ ". "+e.getMessage());
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            settings.edit().putString("catalog_status", "").commit();
            if(!isSilentMode)broadcastMessage(ERR_IO, getString(R.string.download_failed)+":"+mKitab+ ". "+e.getMessage());
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            settings.edit().putString("catalog_status", "").commit();
            if(!isSilentMode)broadcastMessage(ERR_IO, getString(R.string.download_failed)+":"+mKitab+ ". "+e.getMessage());
            e.printStackTrace();
        } catch (BadPaddingException e) {
            settings.edit().putString("catalog_status", "").commit();
            if(!isSilentMode)broadcastMessage(ERR_IO, getString(R.string.download_failed)+":"+mKitab+ ". "+e.getMessage());
            e.printStackTrace();
        }
    }

    private void broadcastMessage(int code, String message){
        Intent intent=new Intent();

        intent.setAction(ACTION);
        intent.putExtra("code", code);
        intent.putExtra("message",message);

        // A local broadcast reaches only receivers registered in this app process for ACTION.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * This replaces all rows of one kitab with the downloaded rows. Then it clears the status,
     * broadcasts success and marks the product as delivered. A null or empty data array throws
     * before any of this, so it is reported as a parse failure.
     */
    public void processJsonResponse(String kitab, String jsonResponse)
            throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, JsonParseException, JsonSyntaxException {

        MessageResponse jsonData;
        ContentValues values = new ContentValues();

        SharedPreferences settings= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson gson = new Gson();

        String latestKitab= "";
        String latestBuku= "";
        String latestBab= "";

        // Malformed JSON throws a JsonParseException subtype, and so does a body without rows;
        // onHandleIntent reports it as ERR_JSON_PARSE.
        jsonData = gson.fromJson(jsonResponse, MessageResponse.class);
        if (jsonData==null || jsonData.data==null || jsonData.data.length==0){
            throw new JsonParseException("no data");
        }

        Uri uri;
        uri=Uri.parse("content://" + getString(R.string.content_provider_authority) + "/laws");
        // The delete runs before any insert, so a download replaces the whole kitab rather than
        // merging with it.
        getContentResolver().delete(uri, "tag_kitab=?", new String[] {kitab});

        // Each row is read by position: 0 id, 1 kitab, 2 buku, 3 bab, 4 bagian, 5 paragraf, 6
        // pasal, 7 ayat, 8 penjelasan; nulls become empty strings and other values are trimmed.
        for (int row=0;row<jsonData.data.length;row++){
            values.clear();
            values.put("_id"                , Long.valueOf(jsonData.data[row][0]));
            values.put("kitab"              , (jsonData.data[row][1]==null)?"":jsonData.data[row][1].trim());
            values.put("buku"               , (jsonData.data[row][2]==null)?"":jsonData.data[row][2].trim());
            values.put("bab"                , (jsonData.data[row][3]==null)?"":jsonData.data[row][3].trim());
            values.put("bagian"             , (jsonData.data[row][4]==null)?"":jsonData.data[row][4].trim());
            values.put("paragraf"           , (jsonData.data[row][5]==null)?"":jsonData.data[row][5].trim());
            values.put("pasal"              , (jsonData.data[row][6]==null)?"":jsonData.data[row][6].trim());
            values.put("penjelasan"         , (jsonData.data[row][8]==null)?"":jsonData.data[row][8].trim());

            String temp;
            temp=(jsonData.data[row][7]==null)?"":jsonData.data[row][7].trim();
            // Splits on single spaces, so double spaces produce empty tokens that sort first; an
            // empty ayat gives one empty token. Sorting compares UTF-16 code units, so "Bab" sorts
            // before "abc".
            String[] tags = (temp).split(" ");
            Arrays.sort(tags);

            // Only the stored ayat is encrypted; tag_search below is built from the plain words,
            // so searching never needs decryption.
            values.put("ayat"               , (jsonData.data[row][7]==null)?"":mCrypt.encrypt(jsonData.data[row][7].trim()));

            // An empty kitab, buku or bab cell inherits the last non-empty value above it: rows
            // with kitab "A", "", "" all get tag_kitab "A", while leading empty rows get "".
            if((jsonData.data[row][1]==null)||(jsonData.data[row][1].trim().equals(""))) {
                values.put("tag_kitab" , latestKitab);
            }else{
                values.put("tag_kitab" , jsonData.data[row][1].trim());
                latestKitab=jsonData.data[row][1].trim();
            }

            if((jsonData.data[row][2]==null)||(jsonData.data[row][2].trim().equals(""))) {
                values.put("tag_buku" , latestBuku);
            }else{
                values.put("tag_buku" , jsonData.data[row][2].trim());
                latestBuku=jsonData.data[row][2].trim();
            }

            if((jsonData.data[row][3]==null)||(jsonData.data[row][3].trim().equals(""))) {
                values.put("tag_bab"  , latestBab);
            }else{
                values.put("tag_bab"  , jsonData.data[row][3].trim());
                latestBab    =jsonData.data[row][3].trim();
            }

            // search tag: the verse words, sorted and joined by spaces
            temp="";
            // Each word is followed by a space, so "c b a" becomes "a b c " and an empty ayat
            // becomes a single space.
            for (String s : tags) {
                temp+=s+ " ";
            }
            values.put("tag_search", temp);
            values.put("timestamp_create"  , System.currentTimeMillis()/1000);// in seconds
            values.put("timestamp_update"  , System.currentTimeMillis()/1000);// in seconds

            getContentResolver().insert(uri, values);
        }
        // commit writes the preference synchronously, before the success broadcast is sent.
        settings.edit().putString("catalog_status", "").commit();
        broadcastMessage(-1, getString(R.string.download_success) + ":" + kitab);
        Log.d(TAG, "json processed." + jsonData.data.length + " records. updating status.");

        // Marks the catalog entry whose _name equals the kitab as delivered, writing 1 as its
        // timestamp_update.
        uri = Uri.parse("content://" + getResources().getString(R.string.content_provider_authority) + "/products");
        values.clear();
        values.put("delivery_status", 1);
        values.put("timestamp_update", 1);
        getContentResolver().update(uri, values,
                "_name=?", new String[]{kitab});
    }
    /**
     * Counts the stored rows tagged with this kitab; if there are any, it marks the matching
     * product delivered and returns true, otherwise it changes nothing and returns false.
     */
    boolean isExistLaw(String kitab) {
        ContentValues values = new ContentValues();
        String[] reqCol;
        Cursor cursor;
        Uri uri;

        uri=Uri.parse("content://" + getResources().getString(R.string.content_provider_authority) + "/laws");
        reqCol=new String[]{"kitab"};
        cursor=getContentResolver().query(uri, reqCol, " tag_kitab=? ", new String[]{kitab}, " _id asc");

        int numRow=cursor.getCount();
        // Only the row count is needed, so the cursor is closed before the optional update.
        cursor.close();

        if(numRow!=0) {
            uri = Uri.parse("content://" + getResources().getString(R.string.content_provider_authority) + "/products");
            values.clear();
            values.put("delivery_status", 1);
            getContentResolver().update(uri, values,
                    "_name=?", new String[]{kitab});
        }
        return numRow!=0;
    }

    private void disableConnectionReuseIfNecessary() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            // This is a JVM-wide property, so on those versions keep-alive is off for every
            // HttpURLConnection in the process, not just this service.
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * This reports a blocked or redirected download, with wording chosen by the active network
     * type. It always returns true.
     */
    boolean handleRedirect(String kitab) {
        boolean isRetryConnect=true;
        String message="";
        // The message depends on the active connection type: Wi-Fi, any of the mobile variants, or
        // anything else.
        NetworkInfo info=((ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

        switch(info.getType()){
            case ConnectivityManager.TYPE_WIFI:
                message=getString(R.string.download_failed)+":"+kitab+". "
                        +getString(R.string.network_blocked_by_wifi);
                break;
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                isRetryConnect=true;
                message=getString(R.string.download_failed)+":"+kitab+". "
                        +getString(R.string.network_blocked_by_operator);
                break;
            default:
                message=getString(R.string.download_failed)+":"+kitab+". "
                        + "Network blocked by unknown network provider.";
                break;
        }
        if(!isSilentMode)broadcastMessage(ERR_INVALID_SERVER, message);
        // Staying true also silences failure broadcasts of later intents that carry no extras,
        // since only extras reset the flag.
        isSilentMode=true;
        return isRetryConnect;
    }

}
