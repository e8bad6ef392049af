/*
 * Builds MainView through its full setup and drains the main looper so that pending posted work
 * has run. It then prints each row of the market list as text and draws the window's root view
 * into a 480 by 800 bitmap. Native graphics mode lets the Canvas draw real pixels into that
 * bitmap.
 */
package com.norvolix.android.aresmarketlist;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norvolix.android.aresmarketlist.view.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * Starts the app as its launcher does, with Robolectric as the host: MainView comes up, what the
 * main screen lists is printed and the screen is saved to target/start.png. Not a test; the README
 * says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainView main = Robolectric.buildActivity(MainView.class).setup().get();
        // Runs posted work so the list's adapter is filled before it is read.
        ShadowLooper.idleMainLooper();
        ListView lv = (ListView) main.findViewById(R.id.marketList);
        System.out.println("Main screen:");
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            StringBuilder line = new StringBuilder();
            // Each row view is built fresh from the adapter with no recycled view, so rows beyond
            // the visible area are printed too.
            collectTexts(lv.getAdapter().getView(i, null, lv), line);
            System.out.println("  " + line.toString().trim());
        }
        View root = main.getWindow().getDecorView();
        // No real screen sizes the window under the test host, so it is measured and laid out at a
        // fixed 480 by 800 pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream fails if the target directory does not exist. Try-with-resources closes
        // the stream even when compress throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/start.png");
    }

    private static void collectTexts(View v, StringBuilder out) {
        // Depth-first walk: each visible TextView adds its text and a separator, and each
        // ViewGroup recurses into its children in order, so a row's texts come out in layout
        // order.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
            out.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collectTexts(((ViewGroup) v).getChildAt(i), out);
    }
}
