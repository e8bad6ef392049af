/*
 * Drives the item picker, EditShoppingListView, against the seeded catalogue. Before each test,
 * MainView is started and the picker is opened on the first list through the main context menu.
 * Each test acts on the picker's product rows, menus and dialogs through the Screens helpers. It
 * then checks both the rows shown and what the managers stored. Expected rows read as name, with
 * the list amount in brackets, then the price, for example "Milk (1) | $0.00".
 */
package com.norvolix.android.aresmarketlist;

import static com.norvolix.android.aresmarketlist.Screens.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.actionbarsherlock.widget.SearchView;
import com.norvolix.android.aresmarketlist.dal.MarketItemManager;
import com.norvolix.android.aresmarketlist.dal.MarketListManager;
import com.norvolix.android.aresmarketlist.dal.MarketProductManager;
import com.norvolix.android.aresmarketlist.dal.ProductManager;
import com.norvolix.android.aresmarketlist.domain.MarketItem;
import com.norvolix.android.aresmarketlist.domain.MarketList;
import com.norvolix.android.aresmarketlist.domain.MarketProduct;
import com.norvolix.android.aresmarketlist.domain.Product;
import com.norvolix.android.aresmarketlist.view.EditProductView;
import com.norvolix.android.aresmarketlist.view.EditShoppingListView;
import com.norvolix.android.aresmarketlist.view.MainView;
import com.norvolix.android.aresmarketlist.view.ManageCategoryView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ItemPickerTest {

    /**
     * Set afresh before each test by openPicker. A test may call openPicker again to get a new
     * picker.
     */
    private MainView main;
    private MarketList list;
    private Started<EditShoppingListView> picker;

    @Before
    public void openPicker() {
        main = start(MainView.class, new Intent());
        // On first start the default list is the only one, so index 0 is the list that row 0 of
        // the main screen's context menu acts on.
        list = new MarketListManager(main).getMarketListArrayList("all").get(0);
        mainContextMenu(main, R.id.context_menu_change_items, 0);
        picker = next(main, EditShoppingListView.class);
    }

    private ListView products() {
        // Looked up on each call rather than stored, because openPicker can replace the picker in
        // the middle of a test.
        return (ListView) picker.activity.findViewById(R.id.productEditList);
    }

    private int row(String text) {
        // When the text is missing, the test fails with the whole row list in the message, so a
        // click never receives -1.
        int i = rows(products()).indexOf(text);
        assertTrue(text + " not in " + rows(products()), i >= 0);
        return i;
    }

    private List<String> onList() {
        List<String> names = new ArrayList<>();
        // Reads the stored items of the list, not the screen, so it shows what leaving the picker
        // wrote.
        for (MarketItem i : new MarketItemManager(main).getMarketItemShoppingArrayList(list, "ungrouped"))
            names.add(i.getProduct().getDescription());
        return names;
    }

    @Test
    public void checkedProductsBecomeTheListsItemsOnLeaving() {
        Product banana = product(main, "Banana");
        // The catalogue price is checked at the end on the market-0 entry of Banana, once Banana
        // has been put on the list.
        banana.setPrice(1.2);
        new ProductManager(main).update(banana);
        // Grouped by category, the first row is the Bakery header. Bread and Milk carry "(1)"
        // because they are already on the default list.
        assertEquals(List.of("Bakery", "Bread (1) | $0.00", "Cake | $0.00", "Cookies | $0.00"), rows(products()).subList(0, 4));
        // Clicking toggles a row: Banana joins the list and Milk, already on it, leaves. That
        // leaves Apple, Banana, Bread and Potato.
        clickRow(products(), row("Banana | $0.00"));
        clickRow(products(), row("Milk (1) | $0.00"));
        menu(picker.activity, android.R.id.home);
        picker.back();
        assertEquals(List.of("Apple", "Banana", "Bread", "Potato"), onList());
        // Market id 0 is the no-market entry of the default list. Banana's 1.2 catalogue price has
        // become its default price there.
        MarketProduct mp = new MarketProductManager(main).getMarketProduct(0, banana.getId());
        assertEquals(1.2, mp.getDefaultPrice(), 0.001);
    }

    private SearchView search() throws Exception {
        // the screen keeps the action bar's search view in this field
        java.lang.reflect.Field f = EditShoppingListView.class.getDeclaredField("_searchMenu");
        // setAccessible lets the test read the field whatever its access.
        f.setAccessible(true);
        return (SearchView) f.get(picker.activity);
    }

    @Test
    public void searchFiltersByTheStartOrAnyPartOfTheName() throws Exception {
        // With the default search setting, "c" keeps the four names that start with C, still in
        // their category order.
        search().setQuery("c", false);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Cake | $0.00", "Cookies | $0.00", "Cheese | $0.00", "Carrot | $0.00"), rows(products()));
        // A query that matches nothing shows the empty-list text.
        search().setQuery("zz", false);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, picker.activity.findViewById(R.id.noItemsText).getVisibility());
        // Clearing the query brings back 20 rows: 15 products plus the 5 category headers.
        search().setQuery("", true);
        ShadowLooper.idleMainLooper();
        assertEquals(20, products().getAdapter().getCount());

        // "contents_word" makes the search match a part inside a name. The setting is stored first
        // and a new picker is opened, so the new picker starts with it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("search_product", "contents_word").commit();
        openPicker();
        search().setQuery("ese", false);
        ShadowLooper.idleMainLooper();
        // "ese" falls inside "Cheese", so this mode finds it.
        assertEquals(List.of("Cheese | $0.00"), rows(products()));
    }

    @Test
    public void productsGroupByNothing() {
        // Choice 2 of the group dialog is no grouping: the header rows go, leaving the 15
        // products, with Apple, Banana and Bread first.
        menu(picker.activity, R.id.menu_group_list);
        org.robolectric.Shadows.shadowOf(dialog()).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Apple (1) | $0.00", "Banana | $0.00", "Bread (1) | $0.00"), rows(products()).subList(0, 3));
        assertEquals(15, products().getAdapter().getCount());
    }

    private static void text(android.app.Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    @Test
    public void newProductWithANewCategoryGoesOnTheList() {
        menu(picker.activity, R.id.menu_add_product);
        Started<EditProductView> edit = next(picker.activity, EditProductView.class);
        EditProductView e = edit.activity;
        menu(e, R.id.menu_ok);                          // no description: nothing saved
        // product(main, "") looks for a product with an empty name, and none must have been saved.
        assertNull(product(main, ""));

        Spinner category = (Spinner) e.findViewById(R.id.categoryProductSpinner);
        // Choosing the last spinner entry opens the description dialog once the looper has run.
        category.setSelection(category.getCount() - 1);   // "Add category…"
        ShadowLooper.idleMainLooper();
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.descriptionEditText)).setText("Grains");
        // OK adds Grains as a category and selects it in the spinner.
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Grains", category.getSelectedItem().toString());
        text(e, R.id.productEditText, "Rice");
        // A comma decimal is accepted: "3,20" is stored as 3.2.
        text(e, R.id.productPriceText, "3,20");
        // Plus raises the amount from 1 to 2, so the row later reads "Rice (2) | $6.40", that is 2
        // x 3.20.
        e.findViewById(R.id.amountPlusButton).performClick();
        text(e, R.id.barcodeEditText, "999");
        text(e, R.id.aisleAutoComplete, "B2");
        menu(e, R.id.menu_ok_plus);                     // saved, fields cleared for the next one
        assertEquals("", ((EditText) e.findViewById(R.id.productEditText)).getText().toString());
        text(e, R.id.productEditText, "Oats");
        // Oats gets no barcode and an aisle of its own, C3.
        text(e, R.id.barcodeEditText, "");
        text(e, R.id.aisleAutoComplete, "C3");
        menu(e, R.id.menu_ok);
        edit.back();

        Product rice = product(main, "Rice");
        assertEquals("Grains", rice.getCategory().getDescription());
        assertEquals(3.2, rice.getPrice(), 0.001);
        assertEquals("999", rice.getBarcode());
        // The aisle is read from the product's market-0 entry, not from the product itself.
        assertEquals("B2", new MarketProductManager(main).getMarketProduct(0, rice.getId()).getAisle());
        assertEquals("C3", new MarketProductManager(main).getMarketProduct(0, product(main, "Oats").getId()).getAisle());
        // Back in the picker, both new products are already on the list with their amounts.
        assertTrue(rows(products()).contains("Rice (2) | $6.40"));
        assertTrue(rows(products()).contains("Oats (1) | $0.00"));
        menu(picker.activity, android.R.id.home);
        // Leaving the picker writes both new products to the list's items.
        assertTrue(onList().containsAll(List.of("Rice", "Oats")));
    }

    @Test
    public void editedProductShowsOnReturn() {
        // Hands a menu item built for the Cake row straight to onContextItemSelected, in place of
        // a long press.
        picker.activity.onContextItemSelected(contextItem(R.id.context_menu_edit_product, products(), row("Cake | $0.00")));
        Started<EditProductView> edit = next(picker.activity, EditProductView.class);
        text(edit.activity, R.id.productEditText, "Cheesecake");
        menu(edit.activity, R.id.menu_ok);
        edit.back();
        // The renamed product shows in the picker after returning, and the catalogue holds it
        // under the new name.
        assertTrue(rows(products()).contains("Cheesecake | $0.00"));
        assertNotNull(product(main, "Cheesecake"));
    }

    @Test
    public void aBarcodeOfAnotherProductMovesOnlyAfterOk() {
        // Milk holds barcode 555 first, so giving Cake the same code is a conflict.
        Product milk = product(main, "Milk");
        milk.setBarcode("555");
        new ProductManager(main).update(milk);
        picker.activity.onContextItemSelected(contextItem(R.id.context_menu_edit_product, products(), row("Cake | $0.00")));
        Started<EditProductView> screen = next(picker.activity, EditProductView.class);
        EditProductView e = screen.activity;
        text(e, R.id.barcodeEditText, "555");
        menu(e, R.id.menu_ok);
        e = screen.controller.recreate().get();      // turned: the question is shown as it was
        AlertDialog d = dialog();
        // The question names the product that already holds the barcode.
        assertTrue(((android.widget.TextView) d.findViewById(R.id.messageText)).getText().toString().contains("Milk"));
        // Cancel leaves both barcodes as they were, and the edit screen stays open for another OK.
        click(d, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", product(main, "Cake").getBarcode());
        assertEquals("555", product(main, "Milk").getBarcode());

        // OK asks again, and confirming moves 555 from Milk to Cake, leaving Milk's barcode empty.
        menu(e, R.id.menu_ok);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("555", product(main, "Cake").getBarcode());
        assertEquals("", product(main, "Milk").getBarcode());
    }

    @Test
    public void deletedProductLeavesTheCatalogueAndTheLists() {
        // Removing asks first. OK deletes the product from the catalogue, from the list's items
        // and from the picker's rows.
        picker.activity.onContextItemSelected(contextItem(R.id.context_menu_remove_product, products(), row("Milk (1) | $0.00")));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(product(main, "Milk"));
        assertFalse(onList().contains("Milk"));
        assertFalse(rows(products()).contains("Milk (1) | $0.00"));
    }

    @Test
    public void managingCategoriesFromThePickerReloadsIt() {
        menu(picker.activity, R.id.menu_manage_category);
        Started<ManageCategoryView> manage = next(picker.activity, ManageCategoryView.class);
        // The manage screen receives its title through the TITLE extra.
        assertEquals(main.getString(R.string.main_menu_manage_category), manage.intent.getStringExtra("TITLE"));
        // The rename goes straight through the manager rather than the manage screen's own
        // controls. Category 1 shows as the first header, Bakery.
        new com.norvolix.android.aresmarketlist.dal.CategoryManager(main).update(
                new com.norvolix.android.aresmarketlist.domain.Category(1, "Bread and cakes"));
        manage.activity.finish();
        // Returning from the manage screen makes the picker show the new category name in its
        // first row.
        manage.back();
        assertEquals("Bread and cakes", rows(products()).get(0));
    }
}
