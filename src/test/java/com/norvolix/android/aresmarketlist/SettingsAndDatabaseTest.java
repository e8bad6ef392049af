/*
 * Robolectric tests of the settings screen, the shopping screen's preferences, the database
 * screen, the schema upgrade, and the about, store and rate-prompt entries. Settings are written
 * either through the preference objects or straight into the default shared preferences. Their
 * effect is read from the main screen's first row, a theme attribute, the vibrator shadow or the
 * dal managers. The database tests run from a fresh start through backup, erase and restore,
 * checking the counts of lists and products after each step. The upgrade test builds a version 5
 * database by hand under the app's file name before the first start, so the app has to upgrade it.
 */
package com.norvolix.android.aresmarketlist;

import static com.norvolix.android.aresmarketlist.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.ListView;
import android.widget.TextView;

import com.norvolix.android.aresmarketlist.dal.DbAccess;
import com.norvolix.android.aresmarketlist.dal.MarketItemManager;
import com.norvolix.android.aresmarketlist.dal.MarketListManager;
import com.norvolix.android.aresmarketlist.dal.MarketManager;
import com.norvolix.android.aresmarketlist.dal.ProductManager;
import com.norvolix.android.aresmarketlist.domain.MarketItem;
import com.norvolix.android.aresmarketlist.domain.Product;
import com.norvolix.android.aresmarketlist.util.BackupRestoreDb;
import com.norvolix.android.aresmarketlist.view.MainView;
import com.norvolix.android.aresmarketlist.view.ManageDbView;
import com.norvolix.android.aresmarketlist.view.PreferenceView;
import com.norvolix.android.aresmarketlist.view.ShoppingListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndDatabaseTest {

    /**
     * These are the same default preferences that the settings screen writes and the app reads.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Returns the first row of the main screen's list, with its texts joined by rows().
     */
    private static String mainRow(MainView main) {
        return rows((ListView) main.findViewById(R.id.marketList)).get(0);
    }

    private static String message() {
        // Throws if no alert has been shown yet.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @SuppressWarnings("deprecation")
    @Test
    public void taxCurrencyAndThemeFromTheSettingsScreen() {
        MainView main = start(MainView.class, new Intent());
        MarketItem milk = item(main, "Milk");  // a taxed product, ticked
        // 2 at 2.50 make a total of 5.00 for the checks below.
        milk.setPrice(2.5);
        milk.setAmount(2);
        milk.setPurchased(true);
        new MarketItemManager(main).update(milk);
        // Started again so the rows are read after the update; the first instance built them
        // before it.
        main = start(MainView.class, new Intent());
        menu(main, R.id.menu_settings);
        Started<PreferenceView> settings = next(main, PreferenceView.class);
        // Tax and currency set below are stored as preferences, which the main screen is expected
        // to reload once the settings return.
        PreferenceView p = settings.activity;
        ((EditTextPreference) p.findPreference("tax")).setText("10");
        ((EditTextPreference) p.findPreference("currency")).setText("€");
        p.finish();
        // back() needs the finishing state set by finish() above, and it hands the result to the
        // main screen.
        settings.back();
        // 2 × 2.50 = 5.00, and with 10% tax 5.00 × 1.10 = 5.50; the new currency sign is used for
        // both.
        assertTrue(mainRow(main), mainRow(main).endsWith(" | €5.00 (€5.50)"));

        mainContextMenu(main, R.id.context_menu_checkout, 0);  // History reloads its lists too
        // Page 1 is where the checked-out list now shows, so this time the reload is checked
        // there.
        main.getSupportActionBar().setSelectedNavigationItem(1);
        ShadowLooper.idleMainLooper();
        menu(main, R.id.menu_settings);
        settings = next(main, PreferenceView.class);
        ((EditTextPreference) settings.activity.findPreference("tax")).setText("20");
        settings.activity.finish();
        settings.back();
        // At 20% tax: 5.00 × 1.20 = 6.00.
        assertTrue(mainRow(main), mainRow(main).endsWith(" | €5.00 (€6.00)"));

        menu(main, R.id.menu_settings);
        settings = next(main, PreferenceView.class);
        ((ListPreference) settings.activity.findPreference("row_theme")).setValue("dark");
        assertTrue(settings.activity.isFinishing());  // the theme closes the settings
        settings.back();
        assertTrue(main.isFinishing());               // and the main screen comes back in it
        // The main screen is expected to start a new MainView and finish; Robolectric only records
        // that start, so the test launches it itself.
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(MainView.class.getName(), again.getComponent().getClassName());
        MainView dark = start(MainView.class, again);
        TypedValue color = new TypedValue();
        // With resolveRefs true, the value's data holds the colour itself rather than a reference,
        // and it is compared with a fixed colour.
        dark.getTheme().resolveAttribute(R.attr.RowTitleTextColor, color, true);
        assertEquals(0xFFF5F5F5, color.data);

        menu(dark, R.id.menu_settings);
        settings = next(dark, PreferenceView.class);
        Preference credits = settings.activity.findPreference("credits");
        // The listeners are called directly instead of clicking through the preference list.
        credits.getOnPreferenceClickListener().onPreferenceClick(credits);
        assertEquals(dark.getString(R.string.pref_credits_info), message());
        Preference about = settings.activity.findPreference("about");
        about.getOnPreferenceClickListener().onPreferenceClick(about);
        assertEquals(dark.getString(R.string.about_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Written straight into the preferences; the settings screen is expected to notice the
        // change and finish.
        prefs().edit().putBoolean("force_english_language", true).commit();
        assertTrue(settings.activity.isFinishing());  // the language closes the settings too
        settings.back();
        assertTrue(dark.isFinishing());
    }

    @Test
    public void vibrateAndDefaultGroupingTakeEffectOnTheShoppingScreen() {
        // Stored before MainView starts so the shopping screen reads them when it is created.
        prefs().edit().putBoolean("vibrate", false).putString("groupby_items", "ungrouped").commit();
        MainView main = start(MainView.class, new Intent());
        clickRow((ListView) main.findViewById(R.id.marketList), 0);
        ShoppingListView s = next(main, ShoppingListView.class).activity;
        ListView items = (ListView) s.findViewById(R.id.shoppingList);
        // Ungrouped, the first row is the Apple item: its name with the amount, then its price.
        assertEquals("Apple (1) | $0.00", rows(items).get(0));
        clickRow(items, 0);
        ShadowVibrator vibrator = shadowOf((android.os.Vibrator) s.getSystemService(Context.VIBRATOR_SERVICE));
        // With vibrate off, ticking an item is expected not to vibrate.
        assertFalse(vibrator.isVibrating());

        prefs().edit().putBoolean("vibrate", true).commit();
        clickRow((ListView) main.findViewById(R.id.marketList), 0);
        s = next(main, ShoppingListView.class).activity;
        clickRow((ListView) s.findViewById(R.id.shoppingList), 0);
        // The shadow taken from the first screen is read after the second screen's tick, so the
        // test relies on both screens reaching the same vibrator; a 40 ms vibration is expected.
        assertEquals(40, vibrator.getMilliseconds());
    }

    private static String info(ManageDbView db) {
        return ((TextView) db.findViewById(R.id.backupFileInfo)).getText().toString();
    }

    @Test
    public void backupEraseAndRestoreBringTheListsBack() {
        MainView main = start(MainView.class, new Intent());
        menu(main, R.id.menu_manage_database);
        ManageDbView db = next(main, ManageDbView.class).activity;
        // No backup exists on a fresh start.
        assertEquals(db.getString(R.string.backup_not_exists), info(db));
        db.findViewById(R.id.backupButton).performClick();     // no card mounted
        assertEquals(db.getString(R.string.backup_restore_storage_not_available), message());

        // Marks external storage as mounted so the backup can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        db.findViewById(R.id.backupButton).performClick();
        assertEquals(db.getString(R.string.backup_ok), ShadowToast.getTextOfLatestToast());
        // After a backup, the screen shows its date and size.
        assertTrue(info(db), info(db).startsWith(db.getString(R.string.date) + ": "));
        assertTrue(((TextView) db.findViewById(R.id.backupFileInfo2)).getText().toString().startsWith("Size: "));
        db.findViewById(R.id.backupButton).performClick();     // a backup exists: asks first
        // Confirms the overwrite.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);

        db.findViewById(R.id.eraseDbButton).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Erase empties lists and products but leaves a market with id 0, read back as the first
        // market.
        assertEquals(0, new MarketListManager(db).getMarketListArrayList("all").size());
        assertEquals(0, new ProductManager(db).getProductArrayList(false).size());
        assertEquals(0, new MarketManager(db).getMarketArrayList().get(0).getId());

        db.findViewById(R.id.restoreButton).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Restore asks first, and on success a toast reports it.
        assertEquals(db.getString(R.string.restore_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(1, new MarketListManager(db).getMarketListArrayList("all").size());
        // One list and 15 products come back, as saved by the backup.
        assertEquals(15, new ProductManager(db).getProductArrayList(false).size());

        java.io.File backup = new BackupRestoreDb(db).getBackupFile();   // a backup that can't be copied
        // Deleting the file and making a directory of that name leaves a backup path that cannot
        // be copied; && stops here if the delete fails.
        assertTrue(backup.delete() && backup.mkdir());
        // An extra product makes the count 16, so a restore that went through would bring it back
        // to 15.
        new ProductManager(db).insert(new Product("Extra", new com.norvolix.android.aresmarketlist.domain.Category(0, "")));
        db.findViewById(R.id.restoreButton).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(db.getString(R.string.restore_error), message());
        // Still 16: the failed restore left the database as it was and showed an error alert.
        assertEquals(16, new ProductManager(db).getProductArrayList(false).size());
    }

    @Test
    public void eraseAndRestorePutsBackTheDefaultCatalogue() {
        MainView main = start(MainView.class, new Intent());
        // The extra product raises the count from 15 to 16.
        new ProductManager(main).insert(new Product("Extra", new com.norvolix.android.aresmarketlist.domain.Category(0, "")));
        menu(main, R.id.menu_manage_database);
        ManageDbView db = next(main, ManageDbView.class).activity;
        db.findViewById(R.id.eraseRestoreDbButton).performClick();
        // Cancelling leaves the database as it is.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(16, new ProductManager(db).getProductArrayList(false).size());
        db.findViewById(R.id.eraseRestoreDbButton).performClick();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming replaces everything with the starting catalogue of 15 products and the list
        // of four items.
        assertEquals(15, new ProductManager(db).getProductArrayList(false).size());
        assertEquals("My list (4)", new MarketListManager(db).getMarketListArrayList("all").get(0).toString());
    }

    @Test
    public void aVersion5DatabaseOpensAsVersion8WithItsData() {
        Context context = RuntimeEnvironment.getApplication();
        // The databases directory may not exist before the app opens a database, so it is made
        // first.
        context.getDatabasePath("MarketList.db").getParentFile().mkdirs();
        // Builds the schema marked as version 5 below, without the barcode and aisle columns that
        // the later checks use.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("MarketList.db"), null);
        old.execSQL("create table Market(mkt_id integer primary key autoincrement, mkt_description text not null)");
        old.execSQL("create table MarketList(lst_id integer primary key autoincrement, lst_description text not null, lst_created datetime not null, mkt_id integer, lst_purchased_date datetime, lst_finished integer)");
        old.execSQL("create table Category(cat_id integer primary key autoincrement, cat_description text not null, cat_color integer)");
        old.execSQL("create table Product(prd_id integer primary key autoincrement, prd_description text not null, prd_price text not null, cat_id integer)");
        old.execSQL("create table MarketItem(itm_id integer primary key autoincrement, lst_id integer not null, prd_id integer not null, itm_amount_real real, itm_purchased integer, itm_price real)");
        old.execSQL("create table MarketProduct(mkp_id integer primary key autoincrement, mkt_id integer, prd_id integer, mkp_price_default real, mkp_date datetime)");
        old.execSQL("create unique index IDX_MKT_PROD on MarketProduct (mkt_id,prd_id)");
        // Market id 0, named None, is the one the list points to.
        old.execSQL("insert into Market values (0, 'None')");
        old.execSQL("insert into Category values (1, 'Drinks', 0)");
        old.execSQL("insert into Product values (1, 'Juice', '1.5', 1)");
        old.execSQL("insert into MarketList values (1, 'Old list', '2020-01-02 10:00:00', 0, '2020-01-02 10:00:00', 0)");
        old.execSQL("insert into MarketItem values (1, 1, 1, 2, 1, 1.5)");
        old.execSQL("insert into MarketProduct values (1, 0, 1, 1.5, '2020-01-02 10:00:00')");
        // Version 5 makes the app upgrade this file when it first opens it.
        old.setVersion(5);
        old.close();

        MainView main = start(MainView.class, new Intent());
        // The upgraded list keeps its name, its item and the None market; one item of 2 at 1.50
        // gives 3.00.
        assertTrue(mainRow(main), mainRow(main).startsWith("Old list (1) | None | "));
        assertTrue(mainRow(main), mainRow(main).endsWith(" | 1 purchased items | $3.00"));
        Product juice = new ProductManager(main).getProductArrayList(false).get(0);
        // Storing a barcode and finding the product by it only works if the upgrade added that
        // column.
        juice.setBarcode("42");
        new ProductManager(main).update(juice);
        assertEquals("42", new ProductManager(main).getProductByBarcode("42").getBarcode());
        SQLiteDatabase db = new DbAccess(main).getReadableDatabase();
        assertEquals(8, db.getVersion());
        // The query fails if mkp_aisle is missing, and one row shows that the old price entry
        // survived.
        Cursor cs = db.rawQuery("select mkp_aisle from MarketProduct", null);
        assertEquals(1, cs.getCount());
        cs.close();
        db.close();
    }

    @Test
    public void aboutShowsTheVersionAndTheStoreEntriesOpenTheStore() {
        MainView main = start(MainView.class, new Intent());
        menu(main, R.id.menu_about);
        assertTrue(message(), message().contains("version 1.0.0"));
        // The rate and buy entries are expected to start VIEW intents; the rate one targets the
        // app's own package id.
        menu(main, R.id.menu_rate_app);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=com.norvolix.android.aresmarketlist"));
        menu(main, R.id.menu_buy_pro_version);
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void rateAppPromptShowsFromTheSecondDayAndItsButtonsDecide() {
        MainView main = start(MainView.class, new Intent());
        clickRow((ListView) main.findViewById(R.id.marketList), 0);
        ShoppingListView first = next(main, ShoppingListView.class).activity;   // first use
        // getPreferences gives this activity's own preferences file rather than the default one,
        // and that is where the prompt keeps date_install.
        SharedPreferences state = first.getPreferences(Context.MODE_PRIVATE);
        // The first open records an install time and shows no prompt.
        assertTrue(state.getLong("date_install", -1) > 0);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms moves the install time three days back, which
        // is enough for the prompt to show.
        state.edit().putLong("date_install", System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000).commit();
        clickRow((ListView) main.findViewById(R.id.marketList), 0);
        ShoppingListView later = next(main, ShoppingListView.class).activity;
        android.app.AlertDialog prompt = dialog();
        assertEquals(later.getString(R.string.pref_rate_app_summary), message());
        click(prompt, DialogInterface.BUTTON_NEUTRAL);        // remind later: the wait starts again
        // Remind later resets date_install to now; the 60 000 ms margin allows for the time the
        // test takes.
        assertTrue(System.currentTimeMillis() - state.getLong("date_install", -1) < 60_000);

        // 1 is far enough in the past for the prompt to show again.
        state.edit().putLong("date_install", 1).commit();
        clickRow((ListView) main.findViewById(R.id.marketList), 0);
        later = next(main, ShoppingListView.class).activity;
        click(dialog(), DialogInterface.BUTTON_POSITIVE);     // rate it: the store, and never again
        assertEquals(Intent.ACTION_VIEW, shadowOf(later).getNextStartedActivity().getAction());
        // -2 is the value stored once the user chooses to rate.
        assertEquals(-2, state.getLong("date_install", -1));
    }
}
