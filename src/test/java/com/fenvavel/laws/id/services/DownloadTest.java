/*
 * Tests the download services end to end against the local laws server and the Firebase stub. It
 * covers the download-all button, per-row downloads, failures shown as toasts, resets after
 * Firebase changes, and the catalog and sync services. Results are checked through the
 * status_<name> flags and num_downloaded in the default preferences, the laws and products tables
 * of the content provider, and toasts. Some tests start home2.Home and drain the services it
 * starts, so that only the action under test downloads. Others run one service directly with
 * Device.runService and set up crypto themselves.
 */
package com.fenvavel.laws.id.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fenvavel.host.Device;
import com.fenvavel.laws.id.LawsTestCase;
import com.fenvavel.laws.id.R;
import com.fenvavel.laws.id.home2.Home;
import com.fenvavel.utils.CryptoUtils;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lawsserver.LawsServer;

public class DownloadTest extends LawsTestCase {
    /**
     * The laws table holds one row per article, filtered by tag_kitab; the products table holds
     * the catalog with its delivery_status and timestamps.
     */
    private static final Uri LAWS = Uri.parse("content://com.fenvavel.laws.id.providers/laws");
    private static final Uri PRODUCTS = Uri.parse("content://com.fenvavel.laws.id.providers/products");
    /**
     * These are the three laws in the Firebase stub's catalog.
     */
    private static final List<String> NAMES = Arrays.asList("UUD 1945", "KUHP", "UU Lalu Lintas");

    private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void noRemoteConfig() {
        // Clears the property so a later test does not read this test's Remote Config file.
        System.clearProperty("firebase.remoteconfig");
    }

    @Test
    public void downloadButtonDownloadsEveryLaw() {
        Home home = startHome();
        home.findViewById(R.id.action_download).performClick();
        runUntilIdle();

        assertEquals("Downloading", toasts().get(0));
        for (String name : NAMES) {
            // The flag key is the name with spaces removed: "UU Lalu Lintas" becomes
            // status_UULaluLintas.
            assertTrue(name, settings.getBoolean("status_" + name.replace(" ", ""), false));
            assertTrue(toasts().contains(name + " downloaded"));
        }
        assertEquals(3, settings.getLong("num_downloaded", 0));
    }

    @Test
    public void shownOrTappedRowDownloadsThatLawStoredEncrypted() throws Exception {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Only the main looper is idled, so the services started for the shown rows are queued but
        // have not run.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> found = new ArrayList<>();
        // Draining the queue here also drops those downloads, which is why only the tapped law is
        // downloaded below.
        for (Intent service : takeStartedServices()) {
            if (service.getComponent().getClassName().equals(VolleyDownloadLaw.class.getName())) {
                found.add(service.getStringExtra("kitab"));
            }
        }
        assertTrue(found.containsAll(NAMES));

        tap((RecyclerView) home.findViewById(R.id.recyclerView), "UUD 1945");
        runUntilIdle();

        assertTrue(toasts().contains("UUD 1945 downloaded"));
        assertTrue(settings.getBoolean("status_UUD1945", false));
        // Only the tap downloaded anything, so KUHP stays unflagged and the count is 1.
        assertFalse(settings.getBoolean("status_KUHP", false));
        assertEquals(1, settings.getLong("num_downloaded", 0));
        Cursor rows = RuntimeEnvironment.getApplication().getContentResolver()
                .query(LAWS, null, "tag_kitab=?", new String[]{"UUD 1945"}, "_id");
        // UUD 1945 has five articles, one row each.
        assertEquals(5, rows.getCount());
        rows.moveToFirst();
        String ayat = rows.getString(rows.getColumnIndex("ayat"));
        String plain = "(1) Negara ini adalah negara kesatuan yang berbentuk republik.";
        // The stored text differs from the plain article, and CryptoUtils.decrypt gives the plain
        // article back.
        assertNotEquals(plain, ayat.trim());
        assertEquals(plain, new CryptoUtils(RuntimeEnvironment.getApplication()).decrypt(ayat).trim());
        // The pasal column is stored as plain text.
        assertEquals("Pasal 1", rows.getString(rows.getColumnIndex("pasal")));
        rows.close();
    }

    @Test
    public void unknownLawAndServerDownReachTheScreenAsToasts() {
        Map<String, String> unknown = new HashMap<>();
        unknown.put("code", "BARU");
        unknown.put("name", "UU Baru");
        // BARU is in the Firebase catalog, so download-all tries it and gets a server error for
        // it.
        FirebaseDatabase.getInstance().getReference("laws/BARU").setValue(unknown);
        Home home = startHome();
        home.findViewById(R.id.action_download).performClick();
        runUntilIdle();
        assertTrue(toasts().toString(), hasToast("Download failed\nServer error"));
        // KUHP is still downloaded, so one failing law does not stop the others.
        assertTrue(settings.getBoolean("status_KUHP", false));

        // With the server gone, the next attempt fails at the connection.
        LawsServer.stop();
        home.findViewById(R.id.action_download).performClick();
        runUntilIdle();
        assertTrue(toasts().toString(), hasToast("Download failed\nNo connection to the server"));
    }

    @Test
    public void bodyThatIsNotJsonReachesTheScreenAsToast() throws Exception {
        // the Remote Config server points the downloads at the ping, whose answer is "0"
        File config = File.createTempFile("remoteconfig", ".json");
        config.deleteOnExit();
        // The file is written before startHome because, as remoteConfig describes, the Home
        // fetches and activates Remote Config when it starts.
        Files.write(config.toPath(), "{\"url_download\": \"ping?\"}".getBytes("UTF-8"));
        System.setProperty("firebase.remoteconfig", config.getPath());
        Home home = startHome();
        home.findViewById(R.id.action_download).performClick();
        runUntilIdle();

        // The toast carries both the failure and the body the server answered, "0".
        assertTrue(toasts().toString(), hasToast("Download failed\n") && hasToast("\nserver response:\n0"));
        assertFalse(settings.getBoolean("status_KUHP", false));
    }

    @Test
    public void lawChangedOrRemovedInFirebaseIsResetAndDownloadedAgain() {
        Robolectric.buildActivity(Home.class).setup();
        runUntilIdle();

        // Changing KUHP's code in Firebase makes the running Home start ResetLaw for it.
        FirebaseDatabase.getInstance().getReference("laws/KUHP/code").setValue("KUHP 2");
        shadowOf(Looper.getMainLooper()).idle();
        Intent reset = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ResetLaw.class.getName(), reset.getComponent().getClassName());
        // runService runs the reset at once; the checks right after show that it clears the flag
        // and removes every KUHP row before anything is downloaded again.
        Device.runService(reset);
        assertFalse(settings.getBoolean("status_KUHP", false));
        assertEquals(0, count("KUHP"));
        // Running the pending work downloads KUHP again, giving four rows.
        runUntilIdle();
        assertTrue(settings.getBoolean("status_KUHP", false));
        assertEquals(4, count("KUHP"));

        // Removing the UU22 node resets the law it held, UU Lalu Lintas, which is then downloaded
        // again as well.
        FirebaseDatabase.getInstance().getReference("laws/UU22").setValue(null);
        shadowOf(Looper.getMainLooper()).idle();
        reset = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("UU Lalu Lintas", reset.getStringExtra("kitab"));
        Device.runService(reset);
        assertFalse(settings.getBoolean("status_UULaluLintas", false));
        runUntilIdle();
        assertTrue(settings.getBoolean("status_UULaluLintas", false));
    }

    @Test
    public void startedAgainDownloadAllFetchesALawNewInTheCatalogOnce() throws Exception {
        // Crypto is initialised directly because no activity is started in this test.
        CryptoUtils.initCrypto(RuntimeEnvironment.getApplication());
        // KUHP is removed from the catalog before the first run.
        FirebaseDatabase.getInstance().getReference("laws/KUHP").setValue(null);
        Intent downloadAll = new Intent(RuntimeEnvironment.getApplication(), VolleyDownloadLaws.class);
        Device.runService(downloadAll);
        runUntilIdle();
        // The second run must not count the two laws again, so num_downloaded stays 2.
        Device.runService(downloadAll);
        runUntilIdle();
        assertEquals(2, settings.getLong("num_downloaded", 0));

        Map<String, String> kuhp = new HashMap<>();
        kuhp.put("code", "KUHP");
        kuhp.put("name", "KUHP");
        FirebaseDatabase.getInstance().getReference("laws/KUHP").setValue(kuhp);
        // Once KUHP is back, a third run adds just that one, bringing the count to 3.
        Device.runService(downloadAll);
        runUntilIdle();
        assertTrue(settings.getBoolean("status_KUHP", false));
        assertEquals(3, settings.getLong("num_downloaded", 0));
    }

    @Test
    public void catalogFlagsALawChangedOnTheServerOnlyOnce() throws Exception {
        CryptoUtils.initCrypto(RuntimeEnvironment.getApplication());
        Intent catalog = new Intent(RuntimeEnvironment.getApplication(), VolleyDownloadCatalog.class);
        // The first run fills the products table from the server's catalog.
        Device.runService(catalog);
        runUntilIdle();
        // delivered since; KUHP was listed when the server's timestamp was still 1
        ContentValues values = new ContentValues();
        // Every product is marked delivered first; then only KUHP also gets its create and update
        // timestamps set to 1.
        values.put("delivery_status", 1);
        resolver().update(PRODUCTS, values, null, null);
        values.put("timestamp_create", 1);
        values.put("timestamp_update", 1);
        resolver().update(PRODUCTS, values, "_name=?", new String[]{"KUHP"});

        Device.runService(catalog);
        runUntilIdle();
        // The server's timestamp for KUHP differs from the stored 1, so the run marks it
        // undelivered.
        assertEquals(0, deliveryStatus("KUHP"));
        // downloaded again; the server's timestamp has not moved since
        values.clear();
        // values was cleared, so this update carries only delivery_status and keeps the timestamps
        // the last run stored; keeping the old 1s would make KUHP look changed again.
        values.put("delivery_status", 1);
        resolver().update(PRODUCTS, values, "_name=?", new String[]{"KUHP"});
        Device.runService(catalog);
        runUntilIdle();
        // The stored timestamp now matches the server's, so KUHP stays delivered, and a change is
        // flagged once.
        assertEquals(1, deliveryStatus("KUHP"));
    }

    @Test
    public void syncLawWithAMalformedDownloadAddressFailsWithoutCrashing() throws Exception {
        CryptoUtils.initCrypto(RuntimeEnvironment.getApplication());
        // This base has no scheme, so it does not form a usable URL.
        remoteConfig("{\"server_base\": \"localhost:8080/\"}");
        // The service is run without idling; it must return without throwing, leave catalog_status
        // empty and store no KUHP rows.
        Device.runService(new Intent(RuntimeEnvironment.getApplication(), SyncLaw.class).putExtra("kitab", "KUHP"));
        assertEquals("", settings.getString("catalog_status", null));
        assertEquals(0, count("KUHP"));
    }

    @Test
    public void syncLawsGivenAnEmptyAnswerFailsWithoutCrashing() throws Exception {
        CryptoUtils.initCrypto(RuntimeEnvironment.getApplication());
        // Port 0 lets the system pick a free port, which is then read back to build the Remote
        // Config base.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the 200 status with no body at all.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            remoteConfig("{\"server_base\": \"http://127.0.0.1:" + server.getAddress().getPort() + "/\"}");
            Device.runService(new Intent(RuntimeEnvironment.getApplication(), SyncLaws.class));
        } finally {
            server.stop(0);
        }
        // The empty answer leaves catalog_status empty and stores no rows.
        assertEquals("", settings.getString("catalog_status", null));
        assertEquals(0, count("UUD 1945"));
    }

    /** The Remote Config server's values, fetched and activated as the Homes do at start. */
    private static void remoteConfig(String json) throws Exception {
        File config = File.createTempFile("remoteconfig", ".json");
        config.deleteOnExit();
        Files.write(config.toPath(), json.getBytes("UTF-8"));
        System.setProperty("firebase.remoteconfig", config.getPath());
        // fetch(0) allows no cached values, so the file just written is fetched, and
        // activateFetched makes its values current.
        FirebaseRemoteConfig.getInstance().fetch(0);
        FirebaseRemoteConfig.getInstance().activateFetched();
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static int deliveryStatus(String name) {
        // The name must have a products row, since the first row is read without checking.
        Cursor rows = resolver().query(PRODUCTS, new String[]{"delivery_status"}, "_name=?", new String[]{name}, null);
        rows.moveToFirst();
        int status = rows.getInt(0);
        rows.close();
        return status;
    }

    /** home2.Home started, its first run's downloads left unrun. */
    private static Home startHome() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        takeStartedServices();
        return home;
    }

    private static List<Intent> takeStartedServices() {
        List<Intent> started = new ArrayList<>();
        // Takes started-service intents in start order until the queue is empty.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            started.add(i);
        }
        return started;
    }

    private static boolean hasToast(String part) {
        // Matches substrings, because failure toasts join a "Download failed" header with details.
        for (String toast : toasts()) {
            if (toast.contains(part)) return true;
        }
        return false;
    }

    private static int count(String kitab) {
        // All columns are queried, but only the row count is used.
        Cursor rows = RuntimeEnvironment.getApplication().getContentResolver()
                .query(LAWS, null, "tag_kitab=?", new String[]{kitab}, null);
        int count = rows.getCount();
        rows.close();
        return count;
    }

    private static void tap(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.name)).getText().toString().equals(name)) {
                // Taps one pixel inside the row's top left corner with 10 ms between down and up,
                // and returns after the first match; AssertionError is thrown if no laid-out row
                // has the name.
                float x = row.getLeft() + 1, y = row.getTop() + 1;
                long now = SystemClock.uptimeMillis();
                list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }
}
