/*
 * Robolectric tests of the three manage screens, each opened from the main screen's options menu
 * and driven through the Screens helpers as a user would. Items are added through the New dialog,
 * edited through a row's context menu, and deleted by ticking rows and choosing Remove. After each
 * step the test checks both the rows on screen and what the dal managers read back from the
 * database. Every test starts a fresh MainView and relies on the categories, products and list the
 * app starts with.
 */
package com.norvolix.android.aresmarketlist;

import static com.norvolix.android.aresmarketlist.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.norvolix.android.aresmarketlist.domain.MarketList;
import com.norvolix.android.aresmarketlist.domain.Product;
import com.norvolix.android.aresmarketlist.view.MainView;
import com.norvolix.android.aresmarketlist.view.ManageCategoryView;
import com.norvolix.android.aresmarketlist.view.ManageMarketView;
import com.norvolix.android.aresmarketlist.view.ManageProductView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManageTest {

    /**
     * Each manage screen uses the same basicCrudList view id, so one lookup serves categories,
     * products and markets.
     */
    private static ListView crudList(Activity a) {
        return (ListView) a.findViewById(R.id.basicCrudList);
    }

    /**
     * Assumes the New menu opens a dialog with descriptionEditText; dialog() takes whatever dialog
     * was shown last, and nothing here checks that the name was saved.
     */
    private static void add(Activity a, String name) {
        menu(a, R.id.menu_new);
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.descriptionEditText)).setText(name);
        click(d, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void categoriesAreAddedRenamedAndRemoved() {
        MainView main = start(MainView.class, new Intent());
        menu(main, R.id.menu_manage_category);
        Started<ManageCategoryView> screen = next(main, ManageCategoryView.class);
        ManageCategoryView c = screen.activity;
        // Rows come back sorted by name, with one text per category row.
        assertEquals(List.of("Bakery", "Cleaning", "Dairy", "Fruit", "Vegetables"), rows(crudList(c)));

        add(c, "");                                   // empty name: nothing saved
        add(c, "Drinks");
        // The count going from five to six shows that the empty name added nothing; Drinks takes
        // its sorted place between Dairy and Fruit.
        assertEquals(List.of("Bakery", "Cleaning", "Dairy", "Drinks", "Fruit", "Vegetables"), rows(crudList(c)));

        // Row 0 is Bakery, so this renames Bakery; the check goes through the Bread product to
        // show that products follow the renamed category.
        c.onContextItemSelected(contextItem(R.id.context_menu_edit, crudList(c), 0));
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.descriptionEditText)).setText("Breads");
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Breads", product(c, "Bread").getCategory().getDescription());

        menu(c, R.id.menu_remove);                    // nothing ticked
        // With no row ticked, Remove shows an alert with this message instead of asking to
        // confirm.
        assertEquals(c.getString(R.string.basic_crud_no_items_select),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Clicking a row ticks it; the index is looked up by text because adding Drinks shifted
        // the positions.
        clickRow(crudList(c), rows(crudList(c)).indexOf("Dairy"));
        menu(c, R.id.menu_remove);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(rows(crudList(c)).contains("Dairy"));
        // Products of a removed category fall back to the uncategorized one rather than being
        // deleted.
        assertEquals(c.getString(R.string.uncategoryzed), product(c, "Milk").getCategory().getDescription());
    }

    @Test
    public void productsTakeACategoryAndLeaveEveryListWhenRemoved() {
        MainView main = start(MainView.class, new Intent());
        menu(main, R.id.menu_manage_product);
        ManageProductView p = next(main, ManageProductView.class).activity;
        // Product rows read "name | category" because rows() joins every visible text of a row.
        assertEquals("Apple | Fruit", rows(crudList(p)).get(0));

        menu(p, R.id.menu_new);
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.descriptionEditText)).setText("Water");
        // A new product starts with the uncategorized entry selected in the spinner.
        assertEquals(p.getString(R.string.uncategoryzed), ((Spinner) d.findViewById(R.id.categorySpinner)).getSelectedItem().toString());
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(rows(crudList(p)).contains("Water | " + p.getString(R.string.uncategoryzed)));

        p.onContextItemSelected(contextItem(R.id.context_menu_edit, crudList(p), rows(crudList(p)).indexOf("Water | Uncategorized")));
        d = dialog();
        Spinner category = (Spinner) d.findViewById(R.id.categorySpinner);
        // Selects by displayed text because spinner positions follow the category order; if
        // several entries matched, the last one would stay selected.
        for (int i = 0; i < category.getCount(); i++)
            if (category.getItemAtPosition(i).toString().equals("Dairy"))
                category.setSelection(i);
        ((EditText) d.findViewById(R.id.descriptionEditText)).setText("Mineral water");
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Dairy", product(p, "Mineral water").getCategory().getDescription());

        clickRow(crudList(p), rows(crudList(p)).indexOf("Milk | Dairy"));
        menu(p, R.id.menu_remove);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(product(p, "Milk"));
        MarketList list = new MarketListManager(p).getMarketListArrayList("all").get(0);
        // The list starts with four items, shown as My list (4) in the other tests; three remain,
        // so removing Milk also took its item out of the list.
        assertEquals(3, new MarketItemManager(p).getMarketItemShoppingArrayList(list, "ungrouped").size());
    }

    @Test
    public void removingAMarketMovesItsListsToTheDefaultAndDropsItsPrices() {
        MainView main = start(MainView.class, new Intent());
        menu(main, R.id.menu_manage_market);
        ManageMarketView m = next(main, ManageMarketView.class).activity;
        // Before any market is added, the screen shows its empty-list text.
        assertEquals(View.VISIBLE, m.findViewById(R.id.noItemsText).getVisibility());
        add(m, "Corner shop");
        add(m, "Big market");
        assertEquals(List.of("Big market", "Corner shop"), rows(crudList(m)));

        // The test relies on index 1 here being the Corner shop shown at row 1, which is the
        // market removed below.
        Market corner = new MarketManager(m).getMarketArrayList().get(1);
        MarketList list = new MarketListManager(m).getMarketListArrayList("all").get(0);
        // The manager's update takes the list both as changed and as it was, so the clone is kept
        // before setMarket.
        MarketList old = (MarketList) list.clone();
        list.setMarket(corner);
        Product milk = product(m, "Milk");
        milk.setPrice(2);
        new ProductManager(m).update(milk);
        new MarketListManager(m).update(list, old);
        // The milk price update together with the list moved to Corner shop is expected to leave a
        // price entry for that market and product.
        assertNotNull(new MarketProductManager(m).getMarketProduct(corner.getId(), milk.getId()));

        clickRow(crudList(m), 1);
        menu(m, R.id.menu_remove);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Big market"), rows(crudList(m)));
        // Lists of the removed market are expected to point at market id 0 afterwards.
        assertEquals(0, new MarketListManager(m).getMarketList(list.getId()).getMarket().getId());
        // The removed market's price entries go with it.
        assertNull(new MarketProductManager(m).getMarketProduct(corner.getId(), milk.getId()));
    }
}
