/*
 * Launches one of the two Home activities against a freshly started laws server, lets Device run
 * all queued work, then records the result. The seed property and the server start come before the
 * activity is built, and the server is stopped in the finally block whatever fails. The image and
 * the text dump both come from the same decor view; the dump then adds the latest dialog if it is
 * still showing, and every recorded toast.
 */
package com.fenvavel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.PrintStream;

import lawsserver.LawsServer;

/**
 * The start: runs the app in its host. It starts the laws server of stubs/, seeds the Firebase
 * stand-in with the sample catalog, launches home1.Home (home2.Home with -Dhome=2), plays the
 * device's part until nothing is left to run, then writes target/homeN.png and prints the text of
 * the visible views, the dialog and the toasts (also into target/homeN.txt). It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Any value but "2", an unset property included, picks home1; -Dhome=2 builds the class
        // name com.fenvavel.laws.id.home2.Home.
        String home = "2".equals(System.getProperty("home")) ? "home2" : "home1";
        System.setProperty("firebase.seed", "stubs/firebase-seed.json");
        // Integer.getInteger falls back to 8080 when the property is unset or not a number.
        LawsServer.start(Integer.getInteger("laws.server.port", 8080));
        try {
            Activity activity = Robolectric.buildActivity(
                    Class.forName("com.fenvavel.laws.id." + home + ".Home").asSubclass(Activity.class)).setup().get();
            Device.runUntilIdle();

            View root = activity.getWindow().getDecorView();
            // Sized from the laid-out decor view; createBitmap throws if either side is zero, so
            // layout must already have run during setup().
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream png = new FileOutputStream("target/" + home + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }

            try (PrintStream txt = new PrintStream("target/" + home + ".txt", "UTF-8")) {
                // Looping over both streams writes identical text to the console and to the file.
                for (PrintStream out : new PrintStream[]{System.out, txt}) {
                    out.println("== " + activity.getClass().getName() + " (target/" + home + ".png)");
                    printTexts(root, out);
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    if (dialog != null && dialog.isShowing()) {
                        out.println("== dialog");
                        printTexts(dialog.getWindow().getDecorView(), out);
                    }
                    out.println("== toasts");
                    for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
                        // The cast selects String.valueOf(Object), so a null text prints "null"
                        // instead of reaching the char[] overload.
                        out.println(String.valueOf((Object) ReflectionHelpers.getField(Shadow.extract(toast), "text")));
                    }
                }
            }
        } finally {
            LawsServer.stop();
        }
    }

    private static void printTexts(View view, PrintStream out) {
        // A hidden view's whole subtree is skipped, even children that are visible themselves.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their text is printed; empty texts are
        // not.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
