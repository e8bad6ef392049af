/*
 * Robolectric tests that drive the shopping screen by taps, menu items, dialogs and context items,
 * then check the row texts, the footer totals and what the managers read back. Before each test
 * the "tax" preference is set to 10, the main screen is started, and the first list returned for
 * "all" is kept in list. Each test then opens that list for shopping by tapping row 0 of the main
 * screen's list. Helpers from Screens start screens, follow started activities, click rows, open
 * menus and press dialog buttons.
 */
package com.norvolix.android.aresmarketlist;

import static com.norvolix.android.aresmarketlist.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvolix.android.aresmarketlist.dal.MarketItemManager;
import com.norvolix.android.aresmarketlist.dal.MarketListManager;
import com.norvolix.android.aresmarketlist.dal.MarketManager;
import com.norvolix.android.aresmarketlist.dal.MarketProductManager;
import com.norvolix.android.aresmarketlist.dal.ProductManager;
import com.norvolix.android.aresmarketlist.domain.Market;
import com.norvolix.android.aresmarketlist.domain.MarketItem;
import com.norvolix.android.aresmarketlist.domain.MarketList;
import com.norvolix.android.aresmarketlist.domain.MarketProduct;
import com.norvolix.android.aresmarketlist.domain.Product;
import com.norvolix.android.aresmarketlist.view.AddEditListView;
import com.norvolix.android.aresmarketlist.view.EditShoppingListView;
import com.norvolix.android.aresmarketlist.view.MainView;
import com.norvolix.android.aresmarketlist.view.ShoppingListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShoppingTest {

    /**
     * Main screen started fresh before each test; the managers are built on it and row 0 of its
     * list is the one opened for shopping.
     */
    private MainView main;
    /**
     * List matching main's row 0; checkoutFromTheMenuFinishesTheList reads it back by id to see
     * its finished flag.
     */
    private MarketList list;

    @Before
    public void openMain() {
        // Committed before the main screen starts, so the 10 percent tax applies to every
        // bracketed total, e.g. $3.00 taxed becomes $3.30.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("tax", "10").commit();
        main = start(MainView.class, new Intent());
        // Assumes the "all" query returns at least one list; get(0) throws on an empty result.
        list = new MarketListManager(main).getMarketListArrayList("all").get(0);
    }

    /** Taps the list on the main screen, as a user goes shopping. */
    private Started<ShoppingListView> goShopping() {
        // The tap starts ShoppingListView, which next then picks up from main.
        clickRow((ListView) main.findViewById(R.id.marketList), 0);
        return next(main, ShoppingListView.class);
    }

    private static ListView rowsOf(Activity a) {
        // Row list shared by every shopping-screen check; headers such as "Dairy" or "Purchased"
        // are rows in it as well.
        return (ListView) a.findViewById(R.id.shoppingList);
    }

    /**
     * Returns the index of the first row that starts with the name followed by " (", so header
     * rows never match and "Milk" cannot match a row whose name only begins with Milk.
     */
    private static int row(Activity a, String product) {
        List<String> rows = rows(rowsOf(a));
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).startsWith(product + " ("))
                return i;
        // fail throws, so the -1 below is reached only to satisfy the compiler.
        fail(product + " not in " + rows);
        return -1;
    }

    private static String footer(Activity a) {
        // Joins the count text and price text with " / ", giving strings like "2 products / $5.00
        // ($5.30)".
        return ((TextView) a.findViewById(R.id.footerProductsSum)).getText() + " / "
                + ((TextView) a.findViewById(R.id.footerPriceSum)).getText();
    }

    @Test
    public void tickingMovesItemsUnderPurchasedAndTotalsThem() {
        // Apple at 1.5 times 2 gives the "$3.00" row asserted below.
        MarketItem apple = item(main, "Apple");
        apple.setPrice(1.5);
        apple.setAmount(2);
        new MarketItemManager(main).update(apple);
        MarketItem bread = item(main, "Bread");          // no own price: the market's default price
        bread.setPrice(MarketItem.NULL_VALUE_DOUBLE);
        new MarketItemManager(main).update(bread);
        // This market product gives Bread's product a default price of 2 in market 0, which
        // produces the "$2.00" row while the item has no price of its own.
        new MarketProductManager(main).update(new MarketProduct(0, bread.getProduct().getId(), 2, "2026-01-01 00:00:00", ""));
        Product b = bread.getProduct();
        // With tax off, Bread adds $2.00 to both totals; Apple's $3.00 becomes $3.30, so the
        // footer reads $5.00 ($5.30).
        b.setTax(false);
        new ProductManager(main).update(b);

        Started<ShoppingListView> shop = goShopping();
        ShoppingListView s = shop.activity;
        assertEquals(List.of("Bakery", "Bread (1) | $2.00", "Dairy", "Milk (1) | $0.00",
                "Fruit", "Apple (2) | $3.00", "Vegetables", "Potato (1) | $0.00"), rows(rowsOf(s)));
        // Rows are found by name again after each tap, because ticking moves rows and shifts every
        // index.
        clickRow(rowsOf(s), row(s, "Apple"));
        clickRow(rowsOf(s), row(s, "Bread"));
        assertEquals(List.of("Dairy", "Milk (1) | $0.00", "Vegetables", "Potato (1) | $0.00",
                "Purchased", "Apple (2) | $3.00", "Bread (1) | $2.00"), rows(rowsOf(s)));
        // Builds the Apple row's view to check that a purchased name is drawn struck through.
        TextView name = (TextView) rowsOf(s).getAdapter().getView(row(s, "Apple"), null, rowsOf(s)).findViewById(R.id.itemText);
        assertTrue((name.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("2 products / $5.00 ($5.30)", footer(s));

        clickRow(rowsOf(s), row(s, "Bread"));        // untick
        // Only Apple is left: 1 product, $3.00 plus 10 percent tax is $3.30.
        assertEquals("1 product / $3.00 ($3.30)", footer(s));
        menu(s, android.R.id.home);
        // Leaving the screen must have saved the ticks, since item() reads them back through main.
        shop.back();
        assertTrue(item(main, "Apple").isPurchased());
        assertFalse(item(main, "Bread").isPurchased());
        // The main screen's row sums the purchased items of the list with the same tax.
        assertTrue(rows((ListView) main.findViewById(R.id.marketList)).get(0).contains(" | 1 purchased items | $3.00 ($3.30)"));
    }

    @Test
    public void undoReversesTicksAndAWholeResetInOneStep() {
        ShoppingListView s = goShopping().activity;
        // Two ticks make the undo history: Apple, then Milk.
        clickRow(rowsOf(s), row(s, "Apple"));
        clickRow(rowsOf(s), row(s, "Milk"));
        menu(s, R.id.menu_undo);
        // Undo removed Milk's tick, leaving Apple alone.
        assertEquals("1 product / $0.00 ($0.00)", footer(s));
        menu(s, R.id.menu_reset);
        assertEquals("0 product / $0.00 ($0.00)", footer(s));
        menu(s, R.id.menu_undo);                     // the reset comes back whole
        assertEquals("1 product / $0.00 ($0.00)", footer(s));
        assertTrue(rows(rowsOf(s)).contains("Purchased"));
        // Undoes the Apple tick, the first step, so nothing is purchased.
        menu(s, R.id.menu_undo);
        assertEquals("0 product / $0.00 ($0.00)", footer(s));
        menu(s, R.id.menu_undo);
        // A further undo on an empty history only shows the no_more_undo toast.
        assertEquals(s.getString(R.string.no_more_undo), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void itemsGroupByAisleOrNotAtAll() {
        MarketProductManager mpm = new MarketProductManager(main);
        // Milk's market product in market 0 gets aisle A1; the other products have no aisle set
        // here.
        MarketProduct mp = mpm.getMarketProduct(0, item(main, "Milk").getProduct().getId());
        mp.setAisle("A1");
        mpm.update(mp);
        ShoppingListView s = goShopping().activity;
        menu(s, R.id.menu_group_list);
        // Choice 1 of the grouping dialog groups by aisle; the looper is idled so the reloaded
        // rows are in place before the check.
        shadowOf(dialog()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("A1", "Milk (1) | $0.00", "Aisle not defined", "Apple (1) | $0.00",
                "Bread (1) | $0.00", "Potato (1) | $0.00"), rows(rowsOf(s)));
        menu(s, R.id.menu_group_list);
        // Choice 2 drops grouping: no header rows, items in name order.
        shadowOf(dialog()).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Apple (1) | $0.00", "Bread (1) | $0.00", "Milk (1) | $0.00",
                "Potato (1) | $0.00"), rows(rowsOf(s)));
    }

    @Test
    public void purchaseDataSavesPriceAmountTaxAndAisle() {
        Started<ShoppingListView> shop = goShopping();
        ShoppingListView s = shop.activity;
        int milk = row(s, "Milk");
        // Tapping the price text of a row opens the purchase-data dialog for that item.
        rowsOf(s).getAdapter().getView(milk, null, rowsOf(s)).findViewById(R.id.priceText).performClick();
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.productPriceText)).setText("2,5");
        // One press takes the amount from 1 to 2, so the row reads 2 times 2.5 equals $5.00.
        d.findViewById(R.id.amountPlusButton).performClick();
        ((android.widget.CheckBox) d.findViewById(R.id.taxCheckbox)).setChecked(false);
        ((EditText) d.findViewById(R.id.aisleAutoComplete)).setText("Cold");
        // Confirming saves the price and amount on the item, tax on the product, and price and
        // aisle on market 0's market product.
        click(d, DialogInterface.BUTTON_POSITIVE);

        MarketItem saved = item(main, "Milk");
        assertEquals(2.5, saved.getPrice(), 0.001);
        assertEquals(2, saved.getAmount(), 0.001);
        assertFalse(saved.getProduct().isTax());
        MarketProduct mp = new MarketProductManager(main).getMarketProduct(0, saved.getProduct().getId());
        assertEquals(2.5, mp.getDefaultPrice(), 0.001);
        assertEquals("Cold", mp.getAisle());
        assertEquals("Milk (2) | $5.00", rows(rowsOf(s)).get(row(s, "Milk")));

        // a price given on an older list leaves the newer market price alone; Cancel changes nothing
        mp.setDate("2099-01-01 00:00:00");
        // With the market price dated later than this list, a price set now must stay on the item
        // only.
        new MarketProductManager(main).update(mp);
        menu(s, android.R.id.home);
        shop.back();
        shop = goShopping();
        s = shop.activity;
        s.onContextItemSelected(contextItem(R.id.context_menu_edit_purchase_data, rowsOf(s), row(s, "Milk")));
        d = dialog();
        ((EditText) d.findViewById(R.id.productPriceText)).setText("9");
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(9, item(main, "Milk").getPrice(), 0.001);
        // The later-dated market price of 2.5 was kept although the item now costs 9.
        assertEquals(2.5, new MarketProductManager(main).getMarketProduct(0, saved.getProduct().getId()).getDefaultPrice(), 0.001);
        s.onContextItemSelected(contextItem(R.id.context_menu_edit_purchase_data, rowsOf(s), row(s, "Milk")));
        d = dialog();
        ((EditText) d.findViewById(R.id.productPriceText)).setText("1");
        // Pausing, saving state and resuming with the dialog open must leave Cancel working and
        // the typed 1 unsaved.
        shop.controller.pause().saveInstanceState(new android.os.Bundle()).resume();   // Home and back
        click(d, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(9, item(main, "Milk").getPrice(), 0.001);
        s.onContextItemSelected(contextItem(R.id.context_menu_edit_purchase_data, rowsOf(s), row(s, "Milk")));
        // The dialog is filled from the saved market product, so the aisle field shows "Cold".
        assertEquals("Cold", ((EditText) dialog().findViewById(R.id.aisleAutoComplete)).getText().toString());
    }

    @Test
    public void propertiesMoveTheListAndPurchaseDataGoesToTheNewMarket() {
        Market corner = new Market("Corner shop");
        // Inserted before shopping starts so the market spinner lists it; selection 1 below picks
        // it.
        new MarketManager(main).insert(corner);
        ShoppingListView s = goShopping().activity;
        menu(s, R.id.menu_edit_list_prop);
        Started<AddEditListView> edit = next(s, AddEditListView.class);
        ((Spinner) edit.activity.findViewById(R.id.marketSpinner)).setSelection(1);
        menu(edit.activity, R.id.menu_ok);
        edit.back();

        // After the list moved, purchase data must be stored under the new market's id, not market
        // 0.
        s.onContextItemSelected(contextItem(R.id.context_menu_edit_purchase_data, rowsOf(s), row(s, "Milk")));
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.productPriceText)).setText("3");
        ((EditText) d.findViewById(R.id.aisleAutoComplete)).setText("Dairy row");
        click(d, DialogInterface.BUTTON_POSITIVE);
        MarketProduct mp = new MarketProductManager(main).getMarketProduct(corner.getId(), product(main, "Milk").getId());
        assertEquals(3, mp.getDefaultPrice(), 0.001);
        assertEquals("Dairy row", mp.getAisle());
    }

    @Test
    public void removeTakesTheItemOffTheList() {
        ShoppingListView s = goShopping().activity;
        s.onContextItemSelected(contextItem(R.id.context_menu_remove_product_from_list, rowsOf(s), row(s, "Bread")));
        // Removal finishes on the main looper, so it is idled before the item is looked up.
        ShadowLooper.idleMainLooper();
        // item() yields null once the item is gone from the list.
        assertNull(item(main, "Bread"));
        assertFalse(rows(rowsOf(s)).contains("Bread (1) | $0.00"));
    }

    @Test
    public void checkoutFromTheMenuFinishesTheList() {
        ShoppingListView s = goShopping().activity;
        // Checkout marks the list finished in storage right away, without leaving the screen.
        menu(s, R.id.menu_checkout);
        assertTrue(new MarketListManager(main).getMarketList(list.getId()).isFinished());
        menu(s, R.id.menu_edit_list_prop);          // saving its properties keeps it checked out
        Started<AddEditListView> edit = next(s, AddEditListView.class);
        menu(edit.activity, R.id.menu_ok);
        edit.back();
        assertTrue(new MarketListManager(main).getMarketList(list.getId()).isFinished());
    }

    @Test
    public void editingTheItemsReloadsTheRowsWithTheTicksKept() {
        ShoppingListView s = goShopping().activity;
        // Apple's tick must survive the reload that follows the picker.
        clickRow(rowsOf(s), row(s, "Apple"));
        menu(s, R.id.menu_edit_list);
        Started<EditShoppingListView> picker = next(s, EditShoppingListView.class);
        ListView products = (ListView) picker.activity.findViewById(R.id.productEditList);
        // Tapping Banana in the picker adds it to the list.
        clickRow(products, rows(products).indexOf("Banana | $0.00"));
        menu(picker.activity, android.R.id.home);
        picker.back();
        // The four starting items plus Banana make 5.
        assertEquals(5, new MarketItemManager(main).getMarketItemShoppingArrayList(list, "ungrouped").size());
        assertTrue(rows(rowsOf(s)).contains("Banana (1) | $0.00"));
        // Still one purchased product: Apple's tick was kept and Banana came in unticked.
        assertEquals("1 product / $0.00 ($0.00)", footer(s));
    }

    /**
     * Opens the barcode menu, checks that a scan activity was requested with the app's SCAN
     * action, and returns the code to the screen as a RESULT_OK result in the SCAN_RESULT extra.
     */
    private static void scan(ShoppingListView s, String code) {
        menu(s, R.id.menu_barcode);
        org.robolectric.shadows.ShadowActivity.IntentForResult scanner = shadowOf(s).getNextStartedActivityForResult();
        assertEquals("com.norvolix.android.aresmarketlist.SCAN", scanner.intent.getAction());
        shadowOf(s).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        // The result is handled through the main looper, so it is idled before any check.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Stores the code on the product so a scan can find it by barcode.
     */
    private void barcode(String name, String code) {
        Product p = product(main, name);
        p.setBarcode(code);
        new ProductManager(main).update(p);
    }

    @Test
    public void scannedBarcodeTicksAddsOrAssignsTheProduct() {
        barcode("Milk", "111");
        barcode("Cheese", "222");
        Started<ShoppingListView> shop = goShopping();
        ShoppingListView s = shop.activity;

        scan(s, "111");                               // on the list: ticked, purchase dialog
        // The Purchased header comes before Milk, so the scan ticked it.
        assertTrue(rows(rowsOf(s)).indexOf("Purchased") < row(s, "Milk"));
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);

        scan(s, "222");                               // known, not on the list: added purchased
        // Positive agrees to add the known product; the purchase dialog that follows is closed
        // with Negative.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(rows(rowsOf(s)).indexOf("Purchased") < row(s, "Cheese"));
        assertNotNull(item(main, "Cheese"));

        scan(s, "333");                               // unknown: assign it in the item picker
        // Positive on the unknown-code dialog opens the item picker.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        Started<EditShoppingListView> picker = next(s, EditShoppingListView.class);
        ListView products = (ListView) picker.activity.findViewById(R.id.productEditList);
        clickRow(products, rows(products).indexOf("Yogurt | $0.00"));
        picker.back();
        // Picking Yogurt stores the scanned code on it and adds it as purchased.
        assertEquals("333", item(main, "Yogurt").getProduct().getBarcode());
        assertTrue(rows(rowsOf(s)).indexOf("Purchased") < row(s, "Yogurt"));
        dialog();                                     // Yogurt's purchase data, no market product yet:
        // No assertion follows: the test passes only if saving state with this dialog open throws
        // nothing.
        shop.controller.pause().saveInstanceState(new android.os.Bundle());  // Home keeps the state
    }
}
