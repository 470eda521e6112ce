/*
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfig: the app's XML defaults, and the
 * values fetched and activated over them. There is no Remote Config server here, so fetch fails,
 * unless the system property "firebase.remoteconfig" names a JSON file of server-side values
 * ({"key": "value", ...}) to fetch.
 */
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";
    private static FirebaseRemoteConfig sInstance;

    private FirebaseRemoteConfigSettings mSettings;
    private Map<String, String> mDefaults = new HashMap<>();
    private Map<String, String> mActivated = new HashMap<>();
    private Map<String, String> mFetched;
    private long mFetchedAt;
    private boolean mFetchedNew = false;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    /**
     * The settings are kept but never read: fetch here is never throttled, while Firebase
     * throttles frequent fetches unless developer mode is on.
     */
    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        mSettings = settings;
    }

    /** Reads the app's defaults XML: defaultsMap, of entry elements, each with a key and a value. */
    public synchronized void setDefaults(int resourceId) {
        Map<String, String> defaults = new HashMap<>();
        XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        defaults.put(key, value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "cannot read the defaults", e);
        } finally {
            parser.close();
        }
        mDefaults = defaults;
    }

    /** The activated value, else the default, else "". */
    public synchronized String getString(String key) {
        if (mActivated.containsKey(key)) return mActivated.get(key);
        if (mDefaults.containsKey(key)) return mDefaults.get(key);
        return "";
    }

    /** Values fetched less than cacheExpirationSeconds ago are kept, as Firebase does. */
    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        if (mFetched != null && System.currentTimeMillis() - mFetchedAt < cacheExpirationSeconds * 1000) {
            return Tasks.forResult(null);
        }
        String file = System.getProperty("firebase.remoteconfig");
        if (file == null) {
            return Tasks.forException(new Exception("fetch failed: no Remote Config server"));
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            Map<String, String> fetched = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                fetched.put(e.getKey(), e.getValue().getAsString());
            }
            mFetched = fetched;
            mFetchedAt = System.currentTimeMillis();
            mFetchedNew = true;
            return Tasks.forResult(null);
        } catch (IOException | RuntimeException e) {
            return Tasks.forException(e);
        }
    }

    /** Makes the last fetched values the active ones; false when nothing new was fetched. */
    public synchronized boolean activateFetched() {
        if (!mFetchedNew) return false;
        mActivated = new HashMap<>(mFetched);
        mFetchedNew = false;
        return true;
    }
}
