/*
 * Checks what a first start seeds and shows, and how the action bar list switches screens. A first
 * start yields one list holding 4 of the 15 catalogue products, each with its category. The main
 * screen shows that list with its item count, no market and nothing purchased. Navigation items 0,
 * 1 and 2 swap in the lists, history and report fragments.
 */
package com.norvolix.android.aresmarketlist;

import static com.norvolix.android.aresmarketlist.Screens.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ListView;

import com.norvolix.android.aresmarketlist.dal.MarketItemManager;
import com.norvolix.android.aresmarketlist.dal.MarketListManager;
import com.norvolix.android.aresmarketlist.dal.ProductManager;
import com.norvolix.android.aresmarketlist.domain.MarketItem;
import com.norvolix.android.aresmarketlist.domain.MarketList;
import com.norvolix.android.aresmarketlist.view.HistoryFragment;
import com.norvolix.android.aresmarketlist.view.MainFragment;
import com.norvolix.android.aresmarketlist.view.MainView;
import com.norvolix.android.aresmarketlist.view.ReportFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainViewTest {

    @Test
    public void firstStartShowsTheDefaultListFromTheCatalogue() {
        MainView main = start(MainView.class, new Intent());
        List<String> rows = rows((ListView) main.findViewById(R.id.marketList));
        assertEquals(1, rows.size());
        // "(4)" is the item count of the default list, which has no market.
        assertTrue(rows.get(0), rows.get(0).startsWith("My list (4) | No market defined | "));
        assertTrue(rows.get(0), rows.get(0).endsWith(" | 0 purchased items | $0.00"));

        MarketList list = new MarketListManager(main).getMarketListArrayList("all").get(0);
        List<String> items = new ArrayList<>();
        for (MarketItem item : new MarketItemManager(main).getMarketItemShoppingArrayList(list, "ungrouped"))
            items.add(item.getProduct().getDescription() + "/" + item.getProduct().getCategory().getDescription());
        assertEquals(List.of("Apple/Fruit", "Bread/Bakery", "Milk/Dairy", "Potato/Vegetables"), items);
        // The catalogue holds 15 products, of which the default list carries 4.
        assertEquals(15, new ProductManager(main).getProductArrayList(false).size());
    }

    @Test
    public void actionBarListSwitchesBetweenListsHistoryAndReports() {
        MainView main = start(MainView.class, new Intent());
        assertTrue(fragment(main) instanceof MainFragment);
        main.getSupportActionBar().setSelectedNavigationItem(1);
        ShadowLooper.idleMainLooper();
        assertTrue(fragment(main) instanceof HistoryFragment);
        main.getSupportActionBar().setSelectedNavigationItem(2);
        ShadowLooper.idleMainLooper();
        assertTrue(fragment(main) instanceof ReportFragment);
        // The report screen also fills the view with id marketList, here with 5 rows.
        assertEquals(5, ((ListView) main.findViewById(R.id.marketList)).getAdapter().getCount());
        main.getSupportActionBar().setSelectedNavigationItem(0);
        ShadowLooper.idleMainLooper();
        // Selecting item 0 again brings back the lists fragment.
        assertTrue(fragment(main) instanceof MainFragment);
    }
}
