/*
 * Tests the main screen's handling of lists against the seeded database. It covers adding a list
 * and a market, editing, copying, deleting, checking out to history and reopening, and the totals
 * a row shows. Each test acts through menus, context menus and dialogs with the Screens helpers.
 * It then checks the stored lists and items through the managers, using list filters such as
 * "all", "no_checkout", "checkout" and "month1" to "month3".
 */
package com.norvolix.android.aresmarketlist;

import static com.norvolix.android.aresmarketlist.Screens.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.norvolix.android.aresmarketlist.dal.MarketItemManager;
import com.norvolix.android.aresmarketlist.dal.MarketListManager;
import com.norvolix.android.aresmarketlist.dal.MarketManager;
import com.norvolix.android.aresmarketlist.dal.MarketProductManager;
import com.norvolix.android.aresmarketlist.dal.ProductManager;
import com.norvolix.android.aresmarketlist.domain.Market;
import com.norvolix.android.aresmarketlist.domain.MarketItem;
import com.norvolix.android.aresmarketlist.domain.MarketList;
import com.norvolix.android.aresmarketlist.domain.Product;
import com.norvolix.android.aresmarketlist.util.Utils;
import com.norvolix.android.aresmarketlist.view.AddEditListView;
import com.norvolix.android.aresmarketlist.view.EditShoppingListView;
import com.norvolix.android.aresmarketlist.view.MainView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainListsTest {

    /**
     * Milliseconds in a day, used to set purchase dates a given number of days back.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static List<MarketList> lists(MainView main, String filter) {
        return new MarketListManager(main).getMarketListArrayList(filter);
    }

    private static ListView mainList(MainView main) {
        return (ListView) main.findViewById(R.id.marketList);
    }

    @Test
    public void newListIsSavedWithItsDateAndOpensTheItemPicker() {
        MainView main = start(MainView.class, new Intent());
        menu(main, R.id.menu_add_list);
        Started<AddEditListView> edit = next(main, AddEditListView.class);
        menu(edit.activity, R.id.menu_ok);          // no description: nothing is saved
        edit.back();
        assertEquals(1, lists(main, "all").size());
        // A list with no description never goes on to the item picker.
        assertNull(org.robolectric.Shadows.shadowOf(main).getNextStartedActivityForResult());

        menu(main, R.id.menu_add_list);
        edit = next(main, AddEditListView.class);
        ((EditText) edit.activity.findViewById(R.id.listDescriptionEditText)).setText("Weekend");
        // The date button opens a DatePickerDialog. Its month is zero-based, so month 2 is stored
        // as month 03.
        edit.activity.findViewById(R.id.purchaseDateButton).performClick();
        DatePickerDialog picker = (DatePickerDialog) dialog();
        picker.updateDate(2026, 2, 14);
        click(picker, DialogInterface.BUTTON_POSITIVE);
        menu(edit.activity, R.id.menu_ok);
        edit.back();
        // Saving a new list opens the item picker, which receives that list as a parcelable extra.
        Started<EditShoppingListView> picked = next(main, EditShoppingListView.class);
        // Index 1 is the new list, after the seeded one.
        MarketList saved = lists(main, "all").get(1);
        assertEquals("Weekend", saved.getDescription());
        assertEquals("2026-03-14", saved.getPurchaseDate().substring(0, 10));
        // With no market chosen, the list keeps market id 0.
        assertEquals(0, saved.getMarket().getId());
        assertEquals(2, lists(main, "all").size());
        assertEquals(saved.getId(), ((MarketList) picked.intent.getExtras()
                .getParcelable("net.ares.android.marketlist.domain.marketlist")).getId());
    }

    @Test
    public void addMarketEntryOfTheSpinnerAddsAndSelectsTheMarket() {
        MainView main = start(MainView.class, new Intent());
        menu(main, R.id.menu_add_list);
        AddEditListView edit = next(main, AddEditListView.class).activity;
        Spinner spinner = (Spinner) edit.findViewById(R.id.marketSpinner);
        // Two entries: the default market and the "Add market…" entry.
        assertEquals(2, spinner.getCount());

        spinner.setSelection(1);                     // "Add market…"
        ShadowLooper.idleMainLooper();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);   // empty name: nothing added
        assertEquals(1, new MarketManager(edit).getMarketArrayList().size());
        // When nothing was added, the selection returns to the first entry.
        assertEquals(0, spinner.getSelectedItemPosition());

        spinner.setSelection(1);
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.descriptionEditText)).setText("Corner shop");
        click(d, DialogInterface.BUTTON_POSITIVE);
        // The new market goes in before the add entry, which moves to index 2.
        assertEquals(3, spinner.getCount());
        assertEquals("Corner shop", spinner.getSelectedItem().toString());
        assertEquals(edit.getString(R.string.market_add_spinner), spinner.getItemAtPosition(2).toString());
        // The market table now holds the default market plus Corner shop.
        assertEquals(2, new MarketManager(edit).getMarketArrayList().size());
    }

    @Test
    public void editingPropertiesMovesTheListAndPricesItAtTheNewMarket() {
        MainView main = start(MainView.class, new Intent());
        Market corner = new Market("Corner shop");
        // Corner shop is inserted before the edit screen opens, so the spinner lists it at index
        // 1.
        new MarketManager(main).insert(corner);
        Product milk = product(main, "Milk");
        // Milk gets a catalogue price before the list is moved to another market.
        milk.setPrice(2.5);
        new ProductManager(main).update(milk);

        mainContextMenu(main, R.id.context_menu_edit_list_prop, 0);
        AddEditListView edit = next(main, AddEditListView.class).activity;
        ((EditText) edit.findViewById(R.id.listDescriptionEditText)).setText("Monthly");
        ((Spinner) edit.findViewById(R.id.marketSpinner)).setSelection(1);
        menu(edit, R.id.menu_ok);
        MarketList list = lists(main, "all").get(0);
        assertEquals("Monthly", list.getDescription());
        assertEquals(corner.getId(), list.getMarket().getId());
        // Moving the list creates a market-product entry for Milk at the new market.
        assertNotNull(new MarketProductManager(main).getMarketProduct(corner.getId(), milk.getId()));
    }

    @Test
    public void copyMakesANewListWithTheItemsUnpurchased() {
        // launch hands back the controller, so the test can recreate MainView later.
        ActivityController<MainView> screen = launch(MainView.class, new Intent());
        MainView main = screen.get();
        MarketList source = lists(main, "all").get(0);
        MarketItemManager items = new MarketItemManager(main);
        MarketItem first = items.getMarketItemShoppingArrayList(source, "ungrouped").get(0);
        // One item is marked purchased, so the copy can be checked for clearing it.
        first.setPurchased(true);
        items.update(first);

        mainContextMenu(main, R.id.context_menu_copy_list, 0);
        // The request code is read with peek, which leaves the started intent in place for next.
        int request = org.robolectric.Shadows.shadowOf(main).peekNextStartedActivityForResult().requestCode;
        Started<AddEditListView> copy = next(main, AddEditListView.class);
        // The copy screen opens with the source list's name, "My list".
        assertEquals("My list", ((EditText) copy.activity.findViewById(R.id.listDescriptionEditText)).getText().toString());
        ((EditText) copy.activity.findViewById(R.id.listDescriptionEditText)).setText("Copy");
        menu(copy.activity, R.id.menu_ok);
        main = screen.recreate().get();             // turned while the copy screen was open
        ShadowLooper.idleMainLooper();
        // The copy screen is torn down by hand and its result intent is given to the recreated
        // MainView, which then opens the picker for the copy.
        copy.controller.pause().stop().destroy();
        org.robolectric.Shadows.shadowOf(main).callOnActivityResult(request, Activity.RESULT_OK,
                parceled(org.robolectric.Shadows.shadowOf(copy.activity).getResultIntent()));
        ShadowLooper.idleMainLooper();
        next(main, EditShoppingListView.class);
        MarketList made = null;
        for (MarketList l : lists(main, "all"))
            if (l.getDescription().equals("Copy")) made = l;
        assertNotNull(made);
        List<MarketItem> copied = items.getMarketItemShoppingArrayList(made, "ungrouped");
        // All 4 source items are copied, each with purchased cleared, and the source still has its
        // 4.
        assertEquals(4, copied.size());
        for (MarketItem i : copied)
            assertFalse(i.isPurchased());
        assertEquals(4, items.getMarketItemShoppingArrayList(source, "ungrouped").size());
    }

    @Test
    public void deleteAsksFirstAndCancelKeepsTheList() {
        MainView main = start(MainView.class, new Intent());
        mainContextMenu(main, R.id.context_menu_delete_list, 0);
        // Cancel on the confirmation keeps the only list. OK then removes it and the empty-list
        // text shows.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, lists(main, "all").size());
        mainContextMenu(main, R.id.context_menu_delete_list, 0);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, lists(main, "all").size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.noItemsText).getVisibility());
    }

    @Test
    public void checkoutMovesTheListToHistoryAndReopenBringsItBack() {
        MainView main = start(MainView.class, new Intent());
        // Checkout hides the list from the main screen but keeps it stored, marked finished.
        mainContextMenu(main, R.id.context_menu_checkout, 0);
        assertEquals(0, mainList(main).getAdapter().getCount());
        assertTrue(lists(main, "all").get(0).isFinished());
        MarketList done = lists(main, "all").get(0);  // the history's filters: one, two, three months
        // 45 days back falls outside one month but inside two and three, giving the counts 0, 1,
        // 1.
        done.setPurchaseDate(Utils.convertDateToString(new Date(System.currentTimeMillis() - 45 * DAY)));
        new MarketListManager(main).update(done);
        assertEquals(Arrays.asList(0, 1, 1), Arrays.asList(lists(main, "month1").size(), lists(main, "month2").size(), lists(main, "month3").size()));
        // 75 days back is beyond two months, so only month3 still has the list.
        done.setPurchaseDate(Utils.convertDateToString(new Date(System.currentTimeMillis() - 75 * DAY)));
        new MarketListManager(main).update(done);
        assertEquals(Arrays.asList(0, 0, 1), Arrays.asList(lists(main, "month1").size(), lists(main, "month2").size(), lists(main, "month3").size()));

        // Navigation item 1 is the history, which shows the one finished list.
        main.getSupportActionBar().setSelectedNavigationItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, mainList(main).getAdapter().getCount());
        // Tapping a finished list shows the checkout notice.
        clickRow(mainList(main), 0);
        assertEquals(main.getString(R.string.list_checkout_alert_text),
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Reopen takes the list out of history and back onto the main screen, no longer finished.
        mainContextMenu(main, R.id.context_menu_reopen_purchase, 0);
        assertEquals(0, mainList(main).getAdapter().getCount());
        main.getSupportActionBar().setSelectedNavigationItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals(1, mainList(main).getAdapter().getCount());
        assertFalse(lists(main, "all").get(0).isFinished());
    }

    @Test
    public void historyCopiesAndDeletesCheckedOutLists() {
        MainView main = start(MainView.class, new Intent());
        mainContextMenu(main, R.id.context_menu_checkout, 0);
        main.getSupportActionBar().setSelectedNavigationItem(1);
        ShadowLooper.idleMainLooper();
        // Copying from history goes through the same edit screen and then the item picker.
        mainContextMenu(main, R.id.context_menu_copy_list, 0);
        Started<AddEditListView> copy = next(main, AddEditListView.class);
        menu(copy.activity, R.id.menu_ok);
        copy.back();
        next(main, EditShoppingListView.class);
        assertEquals(2, lists(main, "all").size());
        // The copy is the one unfinished list, and it holds the 4 items.
        assertEquals(4, new MarketItemManager(main).getMarketItemShoppingArrayList(lists(main, "no_checkout").get(0), "ungrouped").size());

        // Deleting in history removes the checked-out original and keeps the copy.
        mainContextMenu(main, R.id.context_menu_delete_list, 0);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, lists(main, "checkout").size());
        assertEquals(1, lists(main, "all").size());
    }

    @Test
    public void rowShowsPurchasedCountAndValueWithTaxInTheCurrency() {
        // A 10 percent tax and the € currency are stored before MainView starts.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putString("tax", "10").putString("currency", "€").commit();
        MainView main = start(MainView.class, new Intent());
        MarketList list = lists(main, "all").get(0);
        MarketItemManager items = new MarketItemManager(main);
        List<MarketItem> all = items.getMarketItemShoppingArrayList(list, "ungrouped");
        all.get(0).setPurchased(true);             // Apple, 2 x 1.50, taxed
        all.get(0).setPrice(1.5);
        all.get(0).setAmount(2);
        items.update(all.get(0));
        all.get(1).setPurchased(true);             // Bread, 2.00, not taxed
        all.get(1).setPrice(2);
        items.update(all.get(1));
        Product bread = all.get(1).getProduct();
        bread.setTax(false);
        new ProductManager(main).update(bread);

        // MainView is started again so the row reflects the stored changes.
        main = start(MainView.class, new Intent());
        String row = rows(mainList(main)).get(0);
        // The purchased total is 2 x 1.50 + 2.00 = 5.00. With 10% tax on the taxed Apple only,
        // 3.00 x 1.10 + 2.00 = 5.30.
        assertTrue(row, row.endsWith(" | 2 purchased items | €5.00 (€5.30)"));
    }
}
