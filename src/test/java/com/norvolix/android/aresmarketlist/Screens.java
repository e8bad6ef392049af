/*
 * Test helpers that drive the app's activities as a user would. After each action that can post
 * work, such as a start, a menu, a button or a row click, they idle the main looper so dialogs,
 * fragments and list updates are in place before the caller checks them. next() turns one
 * activity's last start request into a running activity, passing the intent through a Parcel on
 * the way. Started.back() then closes that activity and returns its result to the activity that
 * started it.
 */
package com.norvolix.android.aresmarketlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norvolix.android.aresmarketlist.dal.MarketItemManager;
import com.norvolix.android.aresmarketlist.dal.MarketListManager;
import com.norvolix.android.aresmarketlist.dal.ProductManager;
import com.norvolix.android.aresmarketlist.domain.MarketItem;
import com.norvolix.android.aresmarketlist.domain.MarketList;
import com.norvolix.android.aresmarketlist.domain.Product;
import com.norvolix.android.aresmarketlist.view.MainView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Drives the app's screens as a user would: starts, menus, dialogs, results and row texts. */
final class Screens {

    private Screens() {}

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return launch(cls, intent).get();
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible;
        // idling then runs whatever those steps posted.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    /** Starts the activity that `from` asked for last, which must be of class cls. */
    static <T extends Activity> Started<T> next(Activity from, Class<T> cls) {
        // Takes the next recorded start for a result off the shadow's queue, so each call sees a
        // different start.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing was started", started);
        // Fails on a start of the wrong screen instead of launching it.
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        // The started activity gets a parceled copy, so extras that cannot survive parcelling fail
        // here as they would across the system.
        return new Started<>(from, started.intent, launch(cls, parceled(started.intent)));
    }

    /** The intent as another activity gets it: through a Parcel, as across the system. */
    static Intent parceled(Intent intent) {
        if (intent == null)
            return null;
        Parcel p = Parcel.obtain();
        intent.writeToParcel(p, 0);
        p.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(p);
        p.recycle();
        // Lets extras that hold the app's own classes be unmarshalled when read.
        copy.setExtrasClassLoader(Screens.class.getClassLoader());
        return copy;
    }

    /**
     * Keeps the starter, the original intent and the controller together, since back() needs all
     * three.
     */
    static final class Started<T extends Activity> {
        final Activity from;
        final Intent intent;
        final T activity;
        final ActivityController<T> controller;

        Started(Activity from, Intent intent, ActivityController<T> controller) {
            this.from = from;
            this.intent = intent;
            this.controller = controller;
            this.activity = controller.get();
        }

        /** Closes the finished activity and hands its result back to the one that started it. */
        T back() {
            // The activity must already be finishing, either through its own finish() or through
            // the test's.
            assertEquals(true, activity.isFinishing());
            controller.pause().stop().destroy();
            // receiveResult finds the request code by the original intent; the result intent is
            // parceled just like the start intent.
            shadowOf(from).receiveResult(intent, shadowOf(activity).getResultCode(), parceled(shadowOf(activity).getResultIntent()));
            ShadowLooper.idleMainLooper();
            return activity;
        }
    }

    /** The first list's item of the product of that name, or null. */
    static MarketItem item(Context c, String product) {
        // Searches only the first list returned for "all" and matches the exact product
        // description; the first match wins.
        MarketList list = new MarketListManager(c).getMarketListArrayList("all").get(0);
        for (MarketItem i : new MarketItemManager(c).getMarketItemShoppingArrayList(list, "ungrouped"))
            if (i.getProduct().getDescription().equals(product))
                return i;
        return null;
    }

    /** The catalogue's product of that name, or null. */
    static Product product(Context c, String name) {
        for (Product p : new ProductManager(c).getProductArrayList(false))
            if (p.getDescription().equals(name))
                return p;
        return null;
    }

    static void menu(Activity a, int id) {
        // Sends the item to the activity's options-menu handling, as a tap would.
        shadowOf(a).clickMenuItem(id);
        ShadowLooper.idleMainLooper();
    }

    /** The fragment the main screen's action bar list shows. */
    static android.support.v4.app.Fragment fragment(MainView main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.mainViewContainer);
    }

    /** Picks id from the context menu of the main screen's row at position. */
    static void mainContextMenu(MainView main, int id, int position) {
        // Context menu choices on the main screen are handled by the fragment it shows, so the
        // item goes there and not to the activity.
        fragment(main).onContextItemSelected(contextItem(id, (ListView) main.findViewById(R.id.marketList), position));
        ShadowLooper.idleMainLooper();
    }

    /** A context menu item for the row at position of the list. */
    static RoboMenuItem contextItem(int id, ListView list, int position) {
        // The position doubles as the row id, so code that reads the id gets the position.
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list, position, position);
        return new RoboMenuItem(id) {
            // The override supplies the row info that the context menu handlers read.
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    static AlertDialog dialog() {
        // Idles first so a dialog posted to the looper is already showing.
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return (AlertDialog) d;
    }

    static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void clickRow(ListView lv, int position) {
        // A fresh row view is built for the click, and the position is also passed as the id.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** The visible texts of each row of the list, joined by " | ". */
    static List<String> rows(ListView lv) {
        List<String> rows = new ArrayList<>();
        // Rows are built through the adapter rather than taken from the list's children, so rows
        // past the visible ones count too.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            StringBuilder b = new StringBuilder();
            texts(lv.getAdapter().getView(i, null, lv), b);
            rows.add(b.toString());
        }
        return rows;
    }

    private static void texts(View v, StringBuilder out) {
        // Only visible TextViews count, buttons and checkboxes included because they are
        // TextViews; nested groups are walked depth first in child order, so a row with Apple
        // above Fruit gives "Apple | Fruit".
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            if (out.length() > 0)
                out.append(" | ");
            out.append(((TextView) v).getText().toString().trim());
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
    }
}
