/*
 * Robolectric tests for the app's static utility classes, run against an emulated Android
 * application: date and duration text, encryption and hashing, a daily token counter, byte and
 * string helpers, and network and device info. Some steps depend on state left by earlier steps in
 * the same test. The crypto test needs initCrypto to run before any CryptoUtils is built. The
 * token test reads the count and its timestamp back from default shared preferences. The network
 * and device test sets connectivity and Build values through Robolectric shadows before each call
 * it checks.
 */
package com.fenvavel.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * JUnit builds a new instance for each test, so this is the application Robolectric set up for
     * that test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void socialMediaTimeByAge() {
        // getSocialMediaTime takes seconds since the epoch, not milliseconds.
        long now = System.currentTimeMillis() / 1000;
        long day = 86400;
        // A time in the future gives an empty string.
        assertEquals("", DateTimeUtils.getSocialMediaTime(now + 100, "en"));
        // Minutes round down: 150 s is 2.5 minutes, shown as 2.
        assertEquals("2 minutes ago", DateTimeUtils.getSocialMediaTime(now - 150, "en"));
        // The language code "in" selects Indonesian wording.
        assertEquals("2 menit yg lalu", DateTimeUtils.getSocialMediaTime(now - 150, "in"));
        assertEquals("3 hours ago", DateTimeUtils.getSocialMediaTime(now - 3 * 3600 - 100, "en"));
        // One day and 100 s back is shown as a word, not as "1 day ago".
        assertEquals("yesterday", DateTimeUtils.getSocialMediaTime(now - day - 100, "en"));
        assertEquals("a week ago", DateTimeUtils.getSocialMediaTime(now - 7 * day - 100, "en"));
        // At 10 days the text is still counted in days.
        assertEquals("10 days ago", DateTimeUtils.getSocialMediaTime(now - 10 * day - 100, "en"));
        // from 30 days on a date, with the year when it is another year
        assertTrue(DateTimeUtils.getSocialMediaTime(1500000000L, "en").matches("Jul 1[345], 2017"));
    }

    @Test
    public void shortDateTimeAndDuration() {
        // A time from today shows only hours and minutes.
        assertTrue(DateTimeUtils.getShortDateTime(System.currentTimeMillis() / 1000).matches("\\d\\d:\\d\\d"));
        // The pattern allows three day numbers so the check holds in any default time zone.
        assertTrue(DateTimeUtils.getShortDateTime(1500000000L).matches("Jul 1[345], 2017"));

        // 694861 s = 604800 (1w) + 86400 (1d) + 3600 (1h) + 60 (1m) + 1 (1s).
        assertEquals("1w 1d 1h 1m 1s", DateTimeUtils.displayDuration(694861));
        // Zero seconds gives an empty string, not "0s".
        assertEquals("", DateTimeUtils.displayDuration(0));
    }

    @Test
    public void cryptoNeedsInitCryptoThenRoundTrips() throws Exception {
        // Building CryptoUtils before initCrypto throws.
        assertThrows(IllegalArgumentException.class, () -> new CryptoUtils(app));

        CryptoUtils.initCrypto(app);
        String sealed = new CryptoUtils(app).encrypt("(1) Negara Indonesia ialah negara kesatuan.");
        assertNotEquals("(1) Negara Indonesia ialah negara kesatuan.", sealed);
        // a later start keeps the device key, so what was stored still reads back
        CryptoUtils.initCrypto(app);
        assertEquals("(1) Negara Indonesia ialah negara kesatuan.", new CryptoUtils(app).decrypt(sealed));

        // The hash comes back as 40 lowercase hex digits.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", HashUtils.SHA1("abc"));
    }

    @Test
    public void tokensResetOnANewDay() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        // The first setup stores 5; minus1 lowers it to 4, and a second setup on the same day
        // keeps 4 instead of resetting.
        TokenUtils.setup(app, 5);
        TokenUtils.minus1(app);
        TokenUtils.setup(app, 5);
        assertEquals(4, settings.getInt("numToken", -1));

        // The timestamp is in milliseconds; moving it back two days makes the next setup reset the
        // count to 5.
        settings.edit().putLong("tokenTimestamp", System.currentTimeMillis() - 2 * 86400000L).commit();
        TokenUtils.setup(app, 5);
        assertEquals(5, settings.getInt("numToken", -1));
        // 5 + 3 + 1 gives 9.
        TokenUtils.add(app, 3);
        TokenUtils.add1(app);
        assertEquals(9, settings.getInt("numToken", -1));

        // With no stored timestamp at all, setup also resets the count.
        settings.edit().remove("tokenTimestamp").commit();
        TokenUtils.setup(app, 5);
        assertEquals(5, settings.getInt("numToken", -1));
    }

    @Test
    public void commonRules() {
        // The key is not repeated: 1^1 gives 0, and bytes past the key's length keep their values.
        assertArrayEquals(new byte[]{0, 2, 3}, CommonUtils.xor(new byte[]{1, 2, 3}, new byte[]{1}));
        // Upper and lower case hex digits both parse; "FF" becomes the byte 0xff (-1 signed).
        assertArrayEquals(new byte[]{0x0a, (byte) 0xff}, CommonUtils.parseHexStringToByteArray("0aFF"));
        // The first letter is upper-cased and the rest lower-cased.
        assertEquals("Hello", CommonUtils.initCap("hELLO"));
        assertNull(CommonUtils.initCap(null));
    }

    @Test
    public void networkAndDevice() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is a Wi-Fi network that is still connecting but marked available.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        // A network that is only connecting still counts as available.
        assertTrue(NetworkUtils.isNetworkAvailable(app));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network, isConnected gives false.
        assertFalse(NetworkUtils.isConnected(app));

        ShadowBuild.setManufacturer("Samsung");
        ShadowBuild.setModel("Samsung SM-G900");
        // A model that already starts with the manufacturer is not prefixed again.
        assertEquals("Samsung SM-G900", DeviceUtils.getDeviceName());
        ShadowBuild.setModel("SM-G900");
        // A model without the manufacturer gets it and a space in front.
        assertEquals("Samsung SM-G900", DeviceUtils.getDeviceName());

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        // A null Android ID comes back as an empty string, not null.
        assertEquals("", DeviceUtils.getAndroidId(app));
    }
}
