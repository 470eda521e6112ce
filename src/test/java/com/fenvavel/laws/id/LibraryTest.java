/*
 * Exercises library pieces on their own: dialogs answering a recording Host activity, a
 * DialogCheckPayment preference on an empty PreferenceActivity, the list adapters fed with
 * hand-built items and MatrixCursors, the analytics singleton and Payload. The helpers show a
 * DialogFragment and click buttons, each followed by idling the main looper, because the fragment
 * transaction and the click handling are posted rather than run at once. LawsTestCase resets the
 * singletons and starts the server before every test.
 */
package com.fenvavel.laws.id;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvavel.laws.id.adapters.LawArrayAdapter;
import com.fenvavel.laws.id.adapters.LawCursorAdapter;
import com.fenvavel.laws.id.adapters.LawManagerCursorAdapter;
import com.fenvavel.laws.id.adapters.LawSearchArrayAdapter;
import com.fenvavel.laws.id.dialogs.DialogCheckPayment;
import com.fenvavel.laws.id.dialogs.DialogConfirmNextDownload;
import com.fenvavel.laws.id.dialogs.DialogConfirmUseToken;
import com.fenvavel.laws.id.dialogs.DialogSelectBooks;
import com.fenvavel.laws.id.models.LawItem;
import com.fenvavel.laws.id.services.CheckFixPurchases;
import com.fenvavel.libs.billing.Payload;
import com.fenvavel.libs.singleton.AnalyticsSingleton;
import com.fenvavel.libs.ui.DialogEditText;
import com.fenvavel.libs.ui.NavigationListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LibraryTest extends LawsTestCase {

    /** Answers every dialog of the library and records the answers. */
    public static class Host extends AppCompatActivity implements DialogConfirmNextDownload.OnDialogResponseListener,
            DialogConfirmUseToken.OnDialogResponseListener, DialogSelectBooks.OnDialogResponseListener,
            DialogEditText.OnDialogResponseListener {
        /**
         * One list per Host instance, in call order; a recreated activity starts with an empty
         * one.
         */
        final List<String> answers = new ArrayList<>();

        public void confirmDownload() { answers.add("download"); }
        public void confirmUseToken(String item) { answers.add("token " + item); }
        public void selectLaw(String name) { answers.add("law " + name); }
        /**
         * onSubmit(7, "Pasal 1") records "7 Pasal 1".
         */
        public void onSubmit(int id, String content) { answers.add(id + " " + content); }
    }

    public static class Prefs extends PreferenceActivity {
    }

    /**
     * Read when JUnit creates the test instance, once per test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static AlertDialog show(AppCompatActivity activity, DialogFragment dialog) {
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        // commit() is posted, so the dialog exists only after the main looper has run; getDialog
        // would return null otherwise.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) dialog.getDialog();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean visible(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the posted button handling, so the host has its answer when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogsReportTheChoiceToTheirHost() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();

        // The negative click records nothing: the expected list starts with one "download", from
        // the positive click on the next line.
        click(show(host, DialogConfirmNextDownload.newInstance(null)), DialogInterface.BUTTON_NEGATIVE);
        click(show(host, DialogConfirmNextDownload.newInstance(null)), DialogInterface.BUTTON_POSITIVE);

        Bundle args = new Bundle();
        args.putLong("num_token", 3);
        args.putString("item", "KUHP");
        AlertDialog token = show(host, DialogConfirmUseToken.newInstance(args));
        // The "3" must come from the num_token argument formatted into the message.
        assertTrue(shadowOf(token).getMessage().toString().contains("3"));
        click(token, DialogInterface.BUTTON_POSITIVE);

        AlertDialog books = show(host, DialogSelectBooks.newInstance());
        // Item index 1 is expected to answer "law KUHP".
        shadowOf(books).clickOnItem(1);

        args = new Bundle();
        args.putInt("id", 7);
        args.putString("title", "Note");
        args.putString("content", "old");
        AlertDialog edit = show(host, DialogEditText.newInstance(args));
        // The dialog's custom view is expected to be the EditText, preloaded from "content".
        EditText input = (EditText) shadowOf(edit).getView();
        assertEquals("old", input.getText().toString());
        input.setText("Pasal 1");
        click(edit, DialogInterface.BUTTON_POSITIVE);

        // One answer per confirming action, in the order the dialogs were answered.
        assertEquals(Arrays.asList("download", "token KUHP", "law KUHP", "7 Pasal 1"), host.answers);
    }

    @Test
    public void editDialogKeepsItsTextWhenTheScreenIsRecreated() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Bundle args = new Bundle();
        args.putInt("id", 7);
        args.putString("title", "Note");
        args.putString("content", "old");
        show(controller.get(), DialogEditText.newInstance(args));
        // recreate destroys this Host and builds a new one; the fragment manager restores the
        // "dialog" fragment into it.
        controller.recreate();
        // Lets the restored fragment show its dialog before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        Host host = controller.get();
        AlertDialog edit = (AlertDialog) ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        assertEquals("Note", shadowOf(edit).getTitle().toString());
        assertEquals("old", ((EditText) shadowOf(edit).getView()).getText().toString());
        click(edit, DialogInterface.BUTTON_POSITIVE);
        // The answer lands in the new Host's list, with the text "old" kept across recreation.
        assertEquals(Arrays.asList("7 old"), host.answers);
    }

    @Test(expected = ClassCastException.class)
    public void dialogRefusesAHostWithoutItsListener() {
        // This activity implements none of the dialog listeners, so the test expects a
        // ClassCastException while show() runs.
        AppCompatActivity plain = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        show(plain, DialogConfirmNextDownload.newInstance(null));
    }

    @Test
    public void checkPaymentPreferenceStoresTheAnswerAndStartsTheCheck() {
        Prefs activity = Robolectric.buildActivity(Prefs.class).setup().get();
        PreferenceScreen screen = activity.getPreferenceManager().createPreferenceScreen(activity);
        DialogCheckPayment preference = new DialogCheckPayment(activity, null);
        // The key is where the answer is stored in the default preferences, as the assertion below
        // reads it.
        preference.setKey("checkPayment");
        screen.addPreference(preference);
        activity.setPreferenceScreen(screen);

        // Negative first, then positive; the two assertions at the end allow exactly one started
        // service across both answers.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            // onClick is protected in DialogPreference, hence the reflective call that opens the
            // dialog.
            ReflectionHelpers.callInstanceMethod(preference, "onClick");
            click((AlertDialog) ShadowAlertDialog.getLatestDialog(), button);
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("checkPayment", false));
        assertEquals(CheckFixPurchases.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void adaptersBindRowsAndResetRecycledOnes() {
        LinearLayout parent = new LinearLayout(app);
        LawArrayAdapter laws = new LawArrayAdapter(app, R.layout.list_item, new ArrayList<>(Arrays.asList(
                new LawItem("KUHP", "", "BAB I", "", "", "Pasal 1", "aturan pidana\nyang ada"),
                new LawItem("", "Buku II", "", "", "", "", "Pidana"))));
        // Lower-case keyword; the bold span is expected over "pidana" at 7 to 13 of "aturan
        // pidana\nyang ada".
        laws.setSearchKeyword("pidana");
        View row = laws.getView(0, null, parent);
        assertTrue(visible(row, R.id.kitab));
        assertFalse(visible(row, R.id.buku));
        Spanned ayat = (Spanned) ((TextView) row.findViewById(R.id.ayat)).getText();
        assertEquals("aturan pidana\nyang ada", ayat.toString());
        StyleSpan bold = ayat.getSpans(0, ayat.length(), StyleSpan.class)[0];
        assertEquals("pidana", ayat.subSequence(ayat.getSpanStart(bold), ayat.getSpanEnd(bold)).toString());
        // Rebinds the same row: kitab "" must hide the kitab view and "Buku II" show buku, so
        // values from row 0 don't linger.
        laws.getView(1, row, parent);
        assertFalse(visible(row, R.id.kitab));
        assertTrue(visible(row, R.id.buku));

        LawSearchArrayAdapter search = new LawSearchArrayAdapter(app, R.layout.list_item_search, new ArrayList<>(Arrays.asList(
                new LawItem("", "", "", "", "", "", ""), new LawItem("UUD 1945", "", "", "", "", "", ""))));
        // The first item has an empty kitab, so its view is expected hidden; the recycled row must
        // show it again for "UUD 1945".
        row = search.getView(0, null, parent);
        assertFalse(visible(row, R.id.kitab));
        search.getView(1, row, parent);
        assertTrue(visible(row, R.id.kitab));

        NavigationListAdapter navigation = new NavigationListAdapter(app, R.layout.navigation_list_item);
        // Title and subtitle are expected to be read as HTML: "<b>Help</b>" shows "Help" and "A
        // &amp; B" shows "A & B".
        navigation.addItem("<b>Help</b>", "A &amp; B", android.R.drawable.ic_menu_help, false);
        navigation.addItem("Info", "", android.R.drawable.ic_menu_info_details, true);
        row = navigation.getView(0, null, parent);
        assertEquals("Help", text(row, R.id.title));
        assertEquals("A & B", text(row, R.id.subtitle));
        navigation.getView(1, row, parent);
        assertEquals("Info", text(row, R.id.title));
        // An empty subtitle is expected to hide the view that row 0 had shown.
        assertFalse(visible(row, R.id.subtitle));

        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "id", "kitab", "buku", "bab", "pasal", "ayat"});
        rows.addRow(new Object[]{101, 101, "UUD 1945", "", "BAB I", "Pasal 1", "(1) Negara"});
        rows.addRow(new Object[]{201, 201, "KUHP", "Buku I", "BAB I", "Pasal 1", "(1) Pidana"});
        LawCursorAdapter lawRows = new LawCursorAdapter(app, R.layout.list_item, rows, new String[]{"kitab"}, new int[]{R.id.kitab}, 0);
        // Row 0's view is passed back for row 1, so the KUHP values must replace the UUD 1945
        // ones.
        row = lawRows.getView(1, lawRows.getView(0, null, parent), parent);
        assertEquals("KUHP", text(row, R.id.kitab));
        assertEquals("(1) Pidana", text(row, R.id.ayat));

        MatrixCursor products = new MatrixCursor(new String[]{"_id", "id", "_name", "delivery_status", "favorite_status"});
        products.addRow(new Object[]{1, 1, "KUHP", 1, 0});
        products.addRow(new Object[]{2, 2, "UUD 1945", 0, 1});
        LawManagerCursorAdapter manager = new LawManagerCursorAdapter(app, R.layout.list_item_laws, products,
                new String[]{"_name"}, new int[]{R.id._name}, 0);
        row = manager.getView(0, null, parent);
        // Kept from row 0 and still valid after rebinding, as the same row view is passed back in.
        TextView name = (TextView) row.findViewById(R.id._name);
        // Row 0 (delivery_status 1, favorite_status 0) is expected in black; row 1 (0, 1) in gray
        // with star_on.
        assertEquals(Color.BLACK, name.getCurrentTextColor());
        manager.getView(1, row, parent);
        assertEquals("UUD 1945", text(row, R.id._name));
        assertEquals(Color.GRAY, name.getCurrentTextColor());
        assertEquals(android.R.drawable.star_on, shadowOf(((ImageView) row.findViewById(R.id.imgAction)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void analyticsKeepsOneInstanceAndOneTracker() {
        AnalyticsSingleton analytics = AnalyticsSingleton.getInstance(app);
        // An unstarted activity serves only as a different Context; the same instance must come
        // back.
        assertSame(analytics, AnalyticsSingleton.getInstance(Robolectric.buildActivity(Host.class).get()));
        // Two different resource ids are expected to yield one shared tracker.
        assertSame(analytics.getTracker(R.string.app_name), analytics.getTracker(R.string.downloading));
    }

    @Test
    public void payloadIsThePackageOrTheDeviceId() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("com.fenvavel.laws.id", Payload.get(app, Payload.PAYLOAD_PER_ACCOUNT));
        assertEquals("a1b2c3", Payload.get(app, Payload.PAYLOAD_PER_DEVICE));
        // A mode that is neither constant, here 5, is expected to give "".
        assertEquals("", Payload.get(app, 5));
    }
}
