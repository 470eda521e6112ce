/*
 * Runs app parts directly rather than from the screens: the catalog, law and sync services through
 * Device.runService, HomeCatalogFragment hosted in a plain activity, ResetData, CursorHandling,
 * VolleyDownloadLaws.loadFromDB and the Play services check in home2. Products and law rows are
 * read back through the provider's products and laws URIs with small helpers. Law text is
 * decrypted with CryptoUtils, whose key is set up before each test.
 */
package com.fenvavel.laws.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvavel.host.Device;
import com.fenvavel.laws.id.home1.HomeCatalogFragment;
import com.fenvavel.laws.id.home2.Home;
import com.fenvavel.laws.id.readings.ReadingsHome;
import com.fenvavel.laws.id.services.ResetData;
import com.fenvavel.laws.id.services.SyncLaw;
import com.fenvavel.laws.id.services.SyncLaws;
import com.fenvavel.laws.id.services.VolleyDownloadCatalog;
import com.fenvavel.laws.id.services.VolleyDownloadLaw;
import com.fenvavel.laws.id.services.VolleyDownloadLaws;
import com.fenvavel.libs.common.CursorHandling;
import com.fenvavel.utils.CryptoUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class UnstartedPartsTest extends LawsTestCase {
    private static final Uri PRODUCTS = Uri.parse("content://" + LawsIndonesiaProvider.AUTHORITY + "/products");
    private static final Uri LAWS = Uri.parse("content://" + LawsIndonesiaProvider.AUTHORITY + "/laws");

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /** The device key, made by the app's start. */
    @Before
    public void deviceKey() throws Exception {
        CryptoUtils.initCrypto(app);
    }

    /**
     * _code is set to the same text as the name; delivery_status is 0 for undelivered and 1 for
     * delivered, as the tests read it.
     */
    private void addProduct(String name, int deliveryStatus) {
        ContentValues values = new ContentValues();
        values.put("_name", name);
        values.put("_code", name);
        values.put("delivery_status", deliveryStatus);
        resolver.insert(PRODUCTS, values);
    }

    /**
     * Rows come sorted by name as name:status pairs, e.g. "KUHP:1 UUD 1945:0"; an empty table
     * yields an empty string.
     */
    private String products() {
        StringBuilder text = new StringBuilder();
        try (Cursor c = resolver.query(PRODUCTS, new String[]{"_name", "delivery_status"}, null, null, "_name")) {
            while (c.moveToNext()) text.append(c.getString(0)).append(':').append(c.getInt(1)).append(' ');
        }
        return text.toString().trim();
    }

    /**
     * Only the count of rows for the kitab matters, so a single column is projected.
     */
    private int lawRows(String kitab) {
        try (Cursor c = resolver.query(LAWS, new String[]{"ayat"}, "tag_kitab=?", new String[]{kitab}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void catalogFillsProductsAndFlagsChangedLawsAgain() {
        Device.runService(new Intent(app, VolleyDownloadCatalog.class));
        runUntilIdle();

        // The first catalog run inserts each product once, all undelivered.
        assertEquals("KUHP:0 UU Lalu Lintas:0 UUD 1945:0", products());
        // the catalog went on to VolleyDownloadLaws, which downloaded the laws
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("status_KUHP", false));

        // delivered since; KUHP's timestamp no longer matches the server's: only KUHP is flagged again
        ContentValues values = new ContentValues();
        values.put("delivery_status", 1);
        // All products are marked delivered first; values still holds delivery_status 1 when
        // timestamp_create is added, so KUHP's update writes both.
        resolver.update(PRODUCTS, values, null, null);
        values.put("timestamp_create", 1);
        resolver.update(PRODUCTS, values, "_name=?", new String[]{"KUHP"});
        Device.runService(new Intent(app, VolleyDownloadCatalog.class));
        runUntilIdle();
        // Only KUHP drops back to 0 after the second catalog run.
        assertEquals("KUHP:0 UU Lalu Lintas:1 UUD 1945:1", products());
    }

    @Test
    public void catalogFragmentListsProductsAndActsOnTaps() {
        addProduct("UUD 1945", 0);
        addProduct("KUHP", 1);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        HomeCatalogFragment fragment = HomeCatalogFragment.newInstance(null);
        // commitNow attaches the fragment at once, so its view exists for the lookups below.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        runUntilIdle();

        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        TextView name = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id._name);
        // Row 0 is KUHP, the delivered product, as the tap on position 0 below shows; its name is
        // drawn dark gray.
        assertEquals(Color.DKGRAY, name.getCurrentTextColor());

        // Tapping an undelivered product starts VolleyDownloadLaw for that kitab and toasts;
        // tapping a delivered one opens ReadingsHome instead.
        list.performItemClick(null, 1, 0);
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(VolleyDownloadLaw.class.getName() + " UUD 1945", download.getComponent().getClassName() + " " + download.getStringExtra("kitab"));
        assertTrue(toasts().contains("Downloading UUD 1945"));

        list.performItemClick(null, 0, 0);
        Intent read = shadowOf(host).getNextStartedActivity();
        assertEquals(ReadingsHome.class.getName() + " KUHP", read.getComponent().getClassName() + " " + read.getStringExtra("kitab"));

        // The action button starts the catalog download again.
        fragment.getView().findViewById(R.id.action_button).performClick();
        assertEquals(VolleyDownloadCatalog.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void resetDataClearsEverythingAndDownloadsTheCatalogAgain() {
        addProduct("KUHP", 1);
        // SyncLaw puts KUHP law rows in place so the reset has something to clear.
        Device.runService(new Intent(app, SyncLaw.class).putExtra("kitab", "KUHP"));
        assertTrue(lawRows("KUHP") > 0);

        Device.runService(new Intent(app, ResetData.class));
        // Idling the main looper lets work posted there during the reset run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, lawRows("KUHP"));
        assertEquals("", products());
        assertTrue(toasts().contains(app.getString(R.string.resetting_contents)));
        // After clearing, the catalog service is started again to refill the products.
        assertEquals(VolleyDownloadCatalog.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void syncServicesPostToTheServerAndStoreEncryptedRows() throws Exception {
        addProduct("UUD 1945", 0);
        addProduct("KUHP", 0);

        Device.runService(new Intent(app, SyncLaw.class).putExtra("kitab", "KUHP"));
        // Syncing one kitab marks only that product delivered.
        assertEquals("KUHP:1 UUD 1945:0", products());
        // Row 201 comes from the KUHP sync; its ayat column is stored encrypted and reads as text
        // only after decrypt.
        try (Cursor c = resolver.query(LAWS, new String[]{"ayat"}, "_id=201", null, null)) {
            c.moveToFirst();
            assertTrue(new CryptoUtils(app).decrypt(c.getString(0)).startsWith("(1) Tidak ada perbuatan"));
        }

        // SyncLaws goes through R.array.laws: KUHP is there already, the others are fetched
        int kuhp = lawRows("KUHP");
        Device.runService(new Intent(app, SyncLaws.class));
        // KUHP's count is unchanged, so rows already present are not fetched again.
        assertEquals(kuhp, lawRows("KUHP"));
        assertEquals(5, lawRows("UUD 1945"));
        assertEquals(3, lawRows("UU Lalu Lintas"));
        // UU Lalu Lintas rows arrive, but no product was added for it, so only the two added
        // products appear.
        assertEquals("KUHP:1 UUD 1945:1", products());
    }

    @Test
    public void cursorHandlingCallsRunOverProducts() {
        CursorHandling activity = Robolectric.buildActivity(CursorHandling.class).setup().get();
        activity.queryN();
        activity.insertSQL();
        addProduct("x", 0);
        activity.queryN();
        activity.query1();
        activity.updateSQL();
        // A count of 2 means addProduct's row plus one row from the activity's own calls remain in
        // products.
        assertEquals(2, resolver.query(PRODUCTS, null, null, null, null).getCount());
    }

    @Test
    public void loadFromDbQueuesUndeliveredProducts() throws Exception {
        for (String name : new String[]{"UUD1945", "KUHP", "UULaluLintas"}) {
            // The status_ keys use names without spaces, unlike the product names; commit writes
            // them before the service reads them.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("status_" + name, true).commit();
        }
        addProduct("KUHP", 0);
        addProduct("UUD 1945", 1);
        Intent intent = new Intent(app, VolleyDownloadLaws.class);
        VolleyDownloadLaws service = Robolectric.buildIntentService(VolleyDownloadLaws.class, intent).create().get();
        // onHandleIntent is protected, so it is called by reflection to run the service's intent
        // handling before loadFromDB.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));

        service.loadFromDB();
        runUntilIdle();

        assertTrue(lawRows("KUHP") > 0);
        // Only the undelivered KUHP product is queued; UUD 1945 is already delivered and gets no
        // rows.
        assertEquals(0, lawRows("UUD 1945"));
    }

    @Test
    public void playServicesCheckWithoutPlayStoreToastsAndBuildsNoClient() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        home.setupGooglePlayService();
        // Robolectric has no Play Store: the check answers SERVICE_INVALID
        assertTrue(toasts().contains("SERVICE_INVALID"));
        // The field is read by reflection; it stays null when the check fails.
        assertNull(ReflectionHelpers.getField(home, "mGoogleApiClient"));
    }
}
