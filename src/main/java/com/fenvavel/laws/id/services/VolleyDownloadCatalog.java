/*
 * Fetches the law catalog with a Volley GET, merges it into the products table, then starts
 * VolleyDownloadLaws. onHandleIntent only queues the request; Volley later calls onResponse or
 * onErrorResponse on this object. Each catalog row holds a code, a name and a server timestamp.
 * Unknown names are inserted as undelivered products, and known names whose stored
 * timestamp_create differs are updated and set back to undelivered, so the next law download
 * fetches them. Messages go out as local broadcasts on the same action string SyncLaws uses.
 */
package com.fenvavel.laws.id.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fenvavel.laws.id.R;
import com.fenvavel.libs.common.MessageResponse;
import com.fenvavel.libs.singleton.VolleySingleton;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

public class VolleyDownloadCatalog extends IntentService implements Response.Listener<String>, Response.ErrorListener
{
	private static String TAG = "VolleyDownloadCatalog";
	public static final String ACTION = "com.fenvavel.laws.events.downloaded";
	/**
	 * Code for JSON failures; progress and network-error messages use 0.
	 */
	public static int BROADCAST_ERROR = 1;
	/**
	 * Read from each intent's verboseMode extra, defaulting to true. It gates the cursor and
	 * network-error broadcasts, but not the JSON failures or the added and updated counts.
	 */
	boolean bVerboseMode = false;

	private FirebaseRemoteConfig mFirebaseRemoteConfig;

	public VolleyDownloadCatalog ()
	{
		super(TAG);
	}
	 
	@SuppressLint("NewApi")
	@Override
	protected void onHandleIntent(Intent intent)
	{
		bVerboseMode = intent.getBooleanExtra("verboseMode", true);

		mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

		FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
				.build();
		mFirebaseRemoteConfig.setConfigSettings(configSettings);

		// in-app defaults for the remote config parameters
		mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

		String urlDownload = mFirebaseRemoteConfig.getString("server_base") + mFirebaseRemoteConfig.getString("url_download");
		// The catalog endpoint is the download URL with /catalog appended.
		StringRequest request = new StringRequest(Request.Method.GET, urlDownload + "/catalog", this, this);

		VolleySingleton.getInstance(getApplicationContext()).getRequestQueue().add(request);
	}
 
	private void broadcastMessage(int code, String message)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION);
		intent.putExtra("code", code);
		intent.putExtra("message", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public void onResponse(String response)
	{
		int numAdded = 0, numUpdated = 0;

		FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".onResponse() start. response:" + response);
		ContentValues values = new ContentValues();

		Gson gson = new Gson();
		MessageResponse jsonData = null;
		try
		{
			// JsonSyntaxException extends JsonParseException, so it has to be caught first. Its
			// broadcast also carries the raw response.
			jsonData = gson.fromJson(response, MessageResponse.class);
		}
		catch (JsonSyntaxException e)
		{
			broadcastMessage(BROADCAST_ERROR, e.getMessage() + "\nServer Response : " + response);
			FirebaseCrash.report(e);
			e.printStackTrace();
			return;
		}
		catch (JsonParseException e)
		{
			FirebaseCrash.report(e);
			broadcastMessage(BROADCAST_ERROR, e.getMessage());
			e.printStackTrace();
			return;
		}

		// An empty body parses to null. That ends the callback with no broadcast and no law
		// download.
		if (jsonData == null || jsonData.data == null)
		{
			FirebaseCrash.logcat(Log.WARN, TAG, TAG + ".onResponse() jsonData:null. preventing crash...");

			return;
		}

		for (int i = 0; i < jsonData.data.length; i++)
		{
			// Row layout is 0 code, 1 name, 2 server timestamp as a decimal number; parseLong
			// throws on any other text.
			String code = jsonData.data[i][0];
			String name = jsonData.data[i][1];
			long timestamp_update = Long.parseLong(jsonData.data[i][2]);

			Uri uri = Uri.parse("content://" + this.getResources().getString(R.string.content_provider_authority) + "/products");
			Cursor cursor = getContentResolver().query(uri,
					new String[]{"_id", "timestamp_create"},
					"_name" + "=?",
					new String[]{name},
					"");

			if (cursor == null)
			{
				FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".onResponse() cursor:null. preventing crash ...");
				if (bVerboseMode) broadcastMessage(0, "query failed. cursor null");
				continue;
			}

			// new record
			if (cursor.getCount() == 0)
			{
				// New products start undelivered, unpaid and locked, with both timestamps set to
				// the server value. Only the one name compared here starts as a favourite with one
				// read.
				values.clear();
				values.put("_code", code);
				values.put("_name", name);
				values.put("description", "");
				values.put("purchase_status", 0);
				values.put("delivery_status", 0);
				values.put("favorite_status", name.equals("UUD 1945") ? 1 : 0);
				values.put("num_read", name.equals("UUD 1945") ? 1 : 0);
				values.put("price", 0);
				values.put("lock_status", 1);
				values.put("timestamp_create", timestamp_update);
				values.put("timestamp_update", timestamp_update);

				getContentResolver().insert(uri, values);
				numAdded++;
			}

			// existing record
			else
			{
				if (!cursor.moveToFirst())
				{
					FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".onResponse() cursor.moveToFirst:0. preventing crash ...");
					cursor.close();
					continue;
				}

				long timestampCreate = cursor.getLong(cursor.getColumnIndex("timestamp_create"));
				// Compares the server value with timestamp_create, which holds the server timestamp
				// of the last insert or update (timestamp_update also changes locally, e.g. with the
				// favorite flag).
				if (timestampCreate == timestamp_update)
				{
					FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".onResponse() skip download kitab:" + name);
					cursor.close();
					continue;
				}

				FirebaseCrash.logcat(Log.DEBUG, TAG, TAG + ".onResponse() update kitab:" + name);

				// Setting delivery_status to 0 queues the law for download again. Columns not
				// listed here keep their stored values.
				values.clear();
				values.put("_code", code);
				values.put("delivery_status", 0);
				values.put("timestamp_create", timestamp_update);
				values.put("timestamp_update", timestamp_update);
				getContentResolver().update(uri,
						values,
						"_name" + "=?",
						new String[]{name});
				numUpdated++;
			}

			cursor.close();
		}

		// These counts are broadcast even when verboseMode is off.
		if (numAdded > 0) broadcastMessage(0, numAdded + " new laws added");
		if (numUpdated > 0) broadcastMessage(0, numUpdated + " laws updated");

		// Runs only after the catalog parsed with data, and passes on the same verbose flag. None
		// of the early returns above starts it.
		Intent serviceIntent = new Intent(getApplicationContext(), VolleyDownloadLaws.class);
		serviceIntent.putExtra("verboseMode", bVerboseMode);
		startService(serviceIntent);
	}

	@Override
	public void onErrorResponse(VolleyError e)
	{
		// NoConnectionError is a Volley subclass of NetworkError, so it is tested before
		// NetworkError. An error matching none of these branches sends no broadcast and no report.
		if (e == null)
		{
			if (bVerboseMode) broadcastMessage(0, getString(R.string.download_failed) + "\nVolleyError null");
			FirebaseCrash.logcat(Log.ERROR, TAG,  TAG + ".onErrorResponse() e:null");
		}
		else if (e instanceof NoConnectionError)
		{
			if (bVerboseMode) broadcastMessage(0, getString(R.string.download_failed) + "\n" + getString(R.string.no_connection) + (e.getMessage() == null ? "" : "\n" + e.getMessage()));
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
		else if (e instanceof TimeoutError)
		{
			if (bVerboseMode) broadcastMessage(0, getString(R.string.download_failed) + "\n" + getString(R.string.connection_timeout) + (e.getMessage() == null ? "" : "\n" + e.getMessage()));
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
		else if (e instanceof AuthFailureError)
		{
			if (bVerboseMode) broadcastMessage(0, getString(R.string.download_failed) + "\n" + getString(R.string.authentication_failure) + (e.getMessage() == null ? "" : "\n" + e.getMessage()));
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
		else if (e instanceof ServerError)
		{
			if (bVerboseMode) broadcastMessage(0, getString(R.string.download_failed) + "\n" + getString(R.string.server_error) + (e.getMessage() == null ? "" : "\n" + e.getMessage()));
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
		else if (e instanceof NetworkError)
		{
			if (bVerboseMode) broadcastMessage(0, getString(R.string.download_failed) + "\n" + getString(R.string.network_error) + (e.getMessage() == null ? "" : "\n" + e.getMessage()));
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
		else if (e instanceof ParseError)
		{
			if (bVerboseMode) broadcastMessage(0, getString(R.string.download_failed) + "\n" + getString(R.string.parse_error) + (e.getMessage() == null ? "" : "\n" + e.getMessage()));
			FirebaseCrash.report(e);
			e.printStackTrace();
		}
	}
}
