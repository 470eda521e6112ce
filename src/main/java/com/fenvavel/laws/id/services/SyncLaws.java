/*
 * Downloads the text of each law named in a string-array resource, one POST per law, and stores
 * its rows through the app's content provider. onHandleIntent builds the server address from
 * Firebase Remote Config, skips laws that isExistLaw finds already stored, and passes each
 * successful body to processJsonResponse. processJsonResponse inserts the rows, encrypts the ayat
 * text with the CryptoUtils built in onCreate, and marks the product delivered. Progress reaches
 * the UI through the catalog_status preference and, unless silent, through local broadcasts on
 * ACTION. handleRedirect turns a redirect to another host into a network-blocked message and
 * silences the rest of the run.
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

public class SyncLaws extends IntentService
{
	private static String TAG = "SyncLaws";
 
	/**
	 * Starts true, so onCreate's failure messages are never broadcast. An intent with extras
	 * overwrites it, and handleRedirect forces it back to true until another intent with extras
	 * sets it again.
	 */
	boolean isSilentMode = true;
 
	/**
	 * The same action string VolleyDownloadCatalog uses, with the same code and message extras.
	 */
	public static final String ACTION = "com.fenvavel.laws.events.downloaded";
 
	public static final int SLEEP_DELAY = 3000;
	/**
	 * Values for the code extra of a broadcast. This class sends 0 for progress messages and may
	 * send -1 for a failed request.
	 */
	public static final int ERR_GENERAL = 1;
	public static final int ERR_JSON_PARSE = 2;
	public static final int ERR_CLIENT_PROTOCOL = 3;
	public static final int ERR_IO = 4;
	public static final int ERR_SQL = 5;
	public static final int ERR_INVALID_SERVER = 6;
	 
	/**
	 * Sent as the User-Agent header on every download request.
	 */
	String mHttpUserAgent;
	/**
	 * Only assigned when construction in onCreate succeeds. It is used by processJsonResponse to
	 * encrypt each ayat.
	 */
	CryptoUtils mCrypt;
	
	private FirebaseRemoteConfig mFirebaseRemoteConfig;

	public SyncLaws ()
	{
		super(TAG);
		
	}
	 
	@Override
	public void onCreate()
	{
		super.onCreate();
 
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Each of the three construction failures clears catalog_status and prints the stack
		// trace. The service still goes on to handle intents.
		try
		{
			
			mCrypt = new CryptoUtils(getApplicationContext());
		}
		catch (NoSuchAlgorithmException e)
		{
			settings.edit().putString("catalog_status", "").commit();
			if (!isSilentMode) broadcastMessage(ERR_IO, getString(R.string.download_failed) + ": " + e.getMessage());
			e.printStackTrace();
		}
		catch (UnsupportedEncodingException e)
		{
			settings.edit().putString("catalog_status", "").commit();
			if (!isSilentMode) broadcastMessage(ERR_IO, getString(R.string.download_failed) + ": " + e.getMessage());
			e.printStackTrace();
		}
		catch (InvalidKeySpecException e)
		{
			settings.edit().putString("catalog_status", "").commit();
			if (!isSilentMode) broadcastMessage(ERR_IO, getString(R.string.download_failed) + ": " + e.getMessage());
			e.printStackTrace();
		}
		
	}
	 
	@SuppressLint("NewApi")
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Counts laws found already stored or downloaded in this run. It feeds the early stop at
		// the bottom of the loop.
		int numSuccess = 0;
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			// A missing key keeps the silent default.
			isSilentMode = extras.getBoolean("isSilentMode", true);
		}
		
		// Laws are processed in resource order. Each name is both the product's _name and the
		// kitab POST parameter.
		String[] kitabArray = getResources().getStringArray(R.array.laws);
		
		ContentValues values = new ContentValues();
		// Stays empty until a body has been read, so the parse-failure broadcast below is only
		// sent once a body exists.
		String jsonResponse = "";

		String kitab = "";
		String charset = "UTF-8"; 
        
		disableConnectionReuseIfNecessary();
		URL url = null;

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// Values come from the last activated config or, without one, from the in-app defaults set
		// just below.
		mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
		        .build();
		mFirebaseRemoteConfig.setConfigSettings(configSettings);

		// in-app defaults for the remote config parameters
		mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
		
		// The two config strings are joined as they are, with no separator added.
		String urlDownload = mFirebaseRemoteConfig.getString("server_base") + mFirebaseRemoteConfig.getString("url_download");
		
		try
		{
			// A malformed address ends the whole run before any law is tried, because every law
			// uses this one URL.
			url = new URL(urlDownload);

			//
			// get product list that have not been downloaded
			//
			
			Uri products_uri = Uri.parse("content://" + this.getResources().getString(R.string.content_provider_authority) + "/products");
			Cursor cursor = getContentResolver().query(  products_uri, 
					new String[] { "_id", "timestamp_update" }, 
					"delivery_status" + "=?", 
					new String[]{"0"},
					"" );
			
			if (cursor.getCount() != 0)
			{
	
				// process each line.
				if (cursor.moveToFirst())
				{
					while (!cursor.isAfterLast())
					{ 
						cursor.moveToNext();
					}
				}	
			}
			cursor.close();
		}	
		catch (MalformedURLException e)
		{
			if (!isSilentMode) broadcastMessage(-1, getString(R.string.download_failed) + ":" + kitab + ". " + e.getMessage());
			e.printStackTrace();
			return;
		}

		
		for (int i=0; i<kitabArray.length; i++)
		{
			kitab = kitabArray[i];
		
			// look for laws on database
			values.clear();
			
			
			// check for law on laws table
			boolean blnExist = this.isExistLaw(kitab);
			// A law counts as downloaded once any laws row carries its name in tag_kitab.
			// isExistLaw also marks that product as delivered, and it counts as a success.
			if (blnExist)
			{
				numSuccess++;
				continue;
			}
			
			// update status
			settings.edit().putString("catalog_status", getString(R.string.downloading) + " " + kitab).apply();
			
			if (!isSilentMode) broadcastMessage(0, getString(R.string.downloading) + ":" + kitab);

			
			Uri products_uri = Uri.parse("content://" + this.getResources().getString(R.string.content_provider_authority) + "/products");
			values.clear();
			// Resets the product to undelivered before the request. A download that fails or stops
			// part-way therefore leaves it at 0, and only processJsonResponse sets it to 1.
			values.put("delivery_status", 0);
			getContentResolver().update(  products_uri,
											values,
											"_name" + "=?", 
											new String[]{kitab});
			try
			{
				// open connection. set request method and parameter
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("User-Agent", mHttpUserAgent);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                OutputStreamWriter osw = new OutputStreamWriter(urlConnection.getOutputStream());
                // Form-encoded body: the law name URL-encoded in UTF-8, and key set to the current
                // Unix time in seconds as lowercase hex. For example, 4096 seconds gives 1000.
                osw.write("kitab=" + URLEncoder.encode(kitab, charset) + "&key=" + Long.toHexString(System.currentTimeMillis() / 1000));
                osw.close();
                
                // Any status other than 200 skips this law without counting it as a success.
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                	Log.d(TAG, kitab + ". http response not OK " + urlConnection.getResponseCode());
                	if (!isSilentMode) broadcastMessage(-1, getString(R.string.download_failed) + ":" + kitab + ". server response:" + urlConnection.getResponseCode());
                	settings.edit().putString("catalog_status", "").apply();
                	continue;		// move to the next product
                }
                
                Log.d(TAG, "retrieving input stream...");

				// readLine drops the line breaks, so the body's lines are joined directly.
				BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

				String inputLine;
				StringBuffer response = new StringBuffer();
				while ((inputLine = in.readLine()) != null)
				{
					response.append(inputLine);
				}
				in.close();
				
				Log.d(TAG, "checking redirection...");
				// a different final host means the request was intercepted
				if (!url.getHost().equals(urlConnection.getURL().getHost()))
				{
					Log.d(TAG, "redirected. host:" + url.getHost() + " actual url:" + urlConnection.getURL().getHost());
					// Reports the block by network type, then forces silent mode. As a result, the
					// broadcast on the next line and every later one in this run are suppressed.
					handleRedirect(kitab);
					if (!isSilentMode) broadcastMessage(ERR_JSON_PARSE, getString(R.string.download_failed) + ":" + kitab + " " + jsonResponse.substring(1, jsonResponse.length() > 500 ? 500 : jsonResponse.length()));
					settings.edit().putString("catalog_status", "").apply();
					continue;
				}

				Log.d(TAG, "processing json...");
				// Kept in a variable outside the try so the parse-failure handler can quote the
				// body.
				jsonResponse = response.toString();
				processJsonResponse(kitab, jsonResponse);
				// A download counts only when processJsonResponse returns without throwing.
				numSuccess++;
				
				
			}	
			catch (JsonParseException e)
			{
				settings.edit().putString("catalog_status", "").apply();
				// Quotes at most the first 500 characters of the body. A JsonSyntaxException from
				// processJsonResponse also lands here, since it extends JsonParseException.
				if (!isSilentMode && jsonResponse.length() > 0) broadcastMessage(ERR_JSON_PARSE, getString(R.string.download_failed) + ":" + kitab + ". " + e.getMessage() + " message:" + jsonResponse.substring(0, jsonResponse.length() > 500 ? 500 : jsonResponse.length()));
				e.printStackTrace();
			}
			catch (NoSuchPaddingException e)
			{
				// Cipher failures from the ayat encryption are reported with the I/O code, like
				// network failures.
				settings.edit().putString("catalog_status", "").apply();
				if (!isSilentMode) broadcastMessage(ERR_IO, getString(R.string.download_failed) + ":" + kitab + ". " + e.getMessage());
				e.printStackTrace();
			}
			catch (InvalidKeyException e)
			{
				settings.edit().putString("catalog_status", "").apply();
				if (!isSilentMode) broadcastMessage(ERR_IO, getString(R.string.download_failed) + ":" + kitab + ". " + e.getMessage());
				e.printStackTrace();
			}
			catch (IOException e)
			{
				settings.edit().putString("catalog_status", "").apply();
				if (!isSilentMode) broadcastMessage(ERR_IO, getString(R.string.download_failed) + ":" + kitab + ". " + e.getMessage());
				e.printStackTrace();
			}
			catch (IllegalBlockSizeException e)
			{
				settings.edit().putString("catalog_status", "").apply();
				if (!isSilentMode) broadcastMessage(ERR_IO, getString(R.string.download_failed) + ":" + kitab + ". " + e.getMessage());
				e.printStackTrace();
			}
			catch (BadPaddingException e)
			{
				settings.edit().putString("catalog_status", "").apply();
				if (!isSilentMode) broadcastMessage(ERR_IO, getString(R.string.download_failed) + ":" + kitab + ". " + e.getMessage());
				e.printStackTrace();
			}
			catch (NoSuchAlgorithmException e)
			{
				settings.edit().putString("catalog_status", "").apply();
				if (!isSilentMode) broadcastMessage(ERR_IO, getString(R.string.download_failed) + ":" + kitab + ". " + e.getMessage());
				e.printStackTrace();
			}
			catch (InvalidAlgorithmParameterException e)
			{
				settings.edit().putString("catalog_status", "").apply();
				if (!isSilentMode) broadcastMessage(ERR_IO, getString(R.string.download_failed) + ":" + kitab + ". " + e.getMessage());
				e.printStackTrace();
			}
				
			Log.d(TAG, kitab + ". disconnecting...");
			
			// Stops once more than three laws beyond the successes have been reached, for example
			// at i = 4 with numSuccess = 0. Laws already present count as successes.
			if (i - numSuccess > 3) break;
		}
	}
 
	/**
	 * Sends the code and message as extras of a LocalBroadcastManager broadcast, so only receivers
	 * registered in this process get it, and logs the message.
	 */
	private void broadcastMessage(int code, String message)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION);
		intent.putExtra("code", code);		
		intent.putExtra("message", message);		
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
		Log.d(TAG, "sending broadcast:" + message);
	}
	
	 
	/**
	 * Inserts every row of the response into the laws table, then marks the product delivered and
	 * clears the catalog status. Each row is read by position: 0 id, 1 kitab, 2 buku, 3 bab, 4
	 * bagian, 5 paragraf, 6 pasal, 7 ayat, 8 penjelasan. A row shorter than nine entries, or a
	 * non-numeric id, throws, and so does a body without a data array.
	 */
	public void processJsonResponse (String kitab, String jsonResponse) 
			throws InvalidKeyException,  NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException, JsonParseException, JsonSyntaxException
	{
		ContentValues values = new ContentValues();
		// Last non-empty kitab, buku and bab seen. Rows that leave one of these blank inherit it
		// as their tag, so row order matters.
		String latest_kitab = "", latest_buku = "", latest_bab = "";

		Log.d(TAG, "processing json response. length:" + jsonResponse.length() + " bytes" + (jsonResponse.length() < 500 ? jsonResponse : ""));
		Gson gson = new Gson();
		Uri laws_uri = Uri.parse("content://" + this.getResources().getString(R.string.content_provider_authority) + "/laws");
		MessageResponse jsonData = gson.fromJson(jsonResponse, MessageResponse.class);
		// An empty body parses to null; like malformed JSON, it is a parse failure.
		if (jsonData == null || jsonData.data == null) throw new JsonParseException("no data");
											
		// insert into db
		for (int k = 0; k < jsonData.data.length; k++)
		{
			values.clear();
			// The server's id becomes the local _id instead of one assigned by the database.
			values.put("_id", Long.valueOf(jsonData.data[k][0]));
			values.put("kitab", jsonData.data[k][1] == null ? "" : jsonData.data[k][1].trim());
			values.put("buku", jsonData.data[k][2] == null ? "" : jsonData.data[k][2].trim());
			values.put("bab", jsonData.data[k][3] == null ? "" : jsonData.data[k][3].trim());
			values.put("bagian", jsonData.data[k][4] == null ? "" : jsonData.data[k][4].trim());
			values.put("paragraf", jsonData.data[k][5] == null ? "" : jsonData.data[k][5].trim());
			values.put("pasal", jsonData.data[k][6] == null ? "" : jsonData.data[k][6].trim());
			values.put("penjelasan", jsonData.data[k][8] == null ? "" : jsonData.data[k][8].trim());

			// tag for searching ayat
			String ayatText = (jsonData.data[k][7] == null ? "" : jsonData.data[k][7].trim());
			// The search tag is the plain, trimmed ayat split on single spaces and sorted. For
			// example, "b a c" gives "a b c " with a trailing space, and "a  b" gives " a b ",
			// because the empty word sorts first.
			final String[] words = ayatText.split(" ");
			Arrays.sort(words);
            
			// Only the stored ayat column is encrypted. tag_search keeps the plain words, so a
			// search can match without decrypting.
			values.put("ayat", jsonData.data[k][7] == null ? "" : mCrypt.encrypt(jsonData.data[k][7].trim()));

			// For example, rows whose kitab is "X", "", then null all get tag_kitab "X".
			if (jsonData.data[k][1] == null || jsonData.data[k][1].trim().equals("")) values.put("tag_kitab", latest_kitab);
			else
			{	
				values.put("tag_kitab", jsonData.data[k][1].trim());
				latest_kitab = jsonData.data[k][1].trim();
			}
			if (jsonData.data[k][2] == null || jsonData.data[k][2].trim().equals("")) values.put("tag_buku", latest_buku);
			else
			{	
				values.put("tag_buku", jsonData.data[k][2].trim());
				latest_buku = jsonData.data[k][2].trim();
			}
			if (jsonData.data[k][3] == null || jsonData.data[k][3].trim().equals("")) values.put("tag_bab", latest_bab);
			else
			{	
				values.put("tag_bab", jsonData.data[k][3].trim());
				latest_bab = jsonData.data[k][3].trim();
			}
            

            String hashtags = "";
			for (String word : words)
			{
				hashtags += word + " ";
			}
			values.put("tag_search", hashtags);

			// Both timestamps are the insert time in Unix seconds.
			long lCurrentTimestamp = System.currentTimeMillis() / 1000;
			values.put("timestamp_create", lCurrentTimestamp);
			values.put("timestamp_update", lCurrentTimestamp);

			getContentResolver().insert(laws_uri, values);						
		}
		
		Log.d(TAG, "json processed." + jsonData.data.length + " records. updating status.");
		
		// mark that we have downloaded the products
		Uri products_uri = Uri.parse("content://" + this.getResources().getString(R.string.content_provider_authority) + "/products");
		// Reached only after every row was inserted. A throw part-way leaves the rows already
		// inserted and delivery_status at 0.
		values.clear();
		values.put("delivery_status", 1);
		getContentResolver().update(  products_uri,
										values,
										"_name" + "=?", 
										new String[]{kitab});
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// commit writes the empty status synchronously before the method returns.
		settings.edit().putString("catalog_status", "").commit();
	}
	 
	/**
	 * Counts laws rows whose tag_kitab equals the given name exactly. Only the row count is used,
	 * so the single projected column is never read.
	 */
	boolean isExistLaw (String kitab)
	{
		ContentValues values = new ContentValues();
		Uri uri = Uri.parse("content://" + this.getResources().getString(R.string.content_provider_authority) + "/laws");

		String[] projection = { "kitab" };
		Cursor cursor = getContentResolver().query(uri, projection, " " + "tag_kitab" + "=? ", new String[]{kitab}, " _id asc");

		int numRow = cursor.getCount();
		cursor.close();

		// already downloaded
		if (numRow != 0)
		{
			Uri products_uri = Uri.parse("content://" + this.getResources().getString(R.string.content_provider_authority) + "/products");
			values.clear();
			values.put("delivery_status", 1);
			getContentResolver().update(  products_uri,
										values,
										"_name" + "=?", 
										new String[]{kitab});
		}
		
		return numRow != 0;
	}
	
	private void disableConnectionReuseIfNecessary()
	{
	    // Work around pre-Froyo bugs in HTTP connection reuse.
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
	    {
	        System.setProperty("http.keepAlive", "false");
	    }
	}
	
	/**
	 * Picks the message by the active network's type: Wi-Fi, any of the five mobile types, or
	 * anything else. It broadcasts with ERR_INVALID_SERVER unless silent, then sets silent mode.
	 */
	boolean handleRedirect (String kitab)
	{
		final ConnectivityManager manager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		int networkType = manager.getActiveNetworkInfo().getType();
		
		boolean retVal = true;
		
		String message = "";
		switch (networkType)
		{
			case ConnectivityManager.TYPE_WIFI:
			{
				message = getString(R.string.download_failed) + ":" + kitab + ". " + getString(R.string.network_blocked_by_wifi);
				
				break;
			}
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
			case ConnectivityManager.TYPE_MOBILE_MMS: 
			case ConnectivityManager.TYPE_MOBILE_SUPL:
			{
				message = getString(R.string.download_failed) + ":" + kitab + ". " + getString(R.string.network_blocked_by_operator);
				retVal = true;
				break;
			}
				
			default:
			{
				message = getString(R.string.download_failed) + ":" + kitab + ". " + "Network blocked by unknown network provider.";
				break;
			}
		}
	
		Log.d(TAG, message);
		
		if (!isSilentMode) broadcastMessage(ERR_INVALID_SERVER, message);
		
		isSilentMode = true;			// suppress all further messages
			
		return retVal; 
	}
}
