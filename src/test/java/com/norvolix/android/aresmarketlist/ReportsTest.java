/*
 * Robolectric tests of the five reports, reached both from the main screen's reports page and from
 * the full-screen report list. prices() stores two markets with their price entries and marks two
 * Milk as bought. report() reads the HTML last loaded into the report's WebView, flattens it to
 * plain lines, and the test compares that text whole. Any change to the layout or wording of a
 * report therefore shows up here.
 */
package com.norvolix.android.aresmarketlist;

import static com.norvolix.android.aresmarketlist.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.norvolix.android.aresmarketlist.dal.MarketItemManager;
import com.norvolix.android.aresmarketlist.dal.MarketListManager;
import com.norvolix.android.aresmarketlist.dal.MarketManager;
import com.norvolix.android.aresmarketlist.dal.MarketProductManager;
import com.norvolix.android.aresmarketlist.domain.Market;
import com.norvolix.android.aresmarketlist.domain.MarketItem;
import com.norvolix.android.aresmarketlist.domain.MarketList;
import com.norvolix.android.aresmarketlist.domain.MarketProduct;
import com.norvolix.android.aresmarketlist.view.MainView;
import com.norvolix.android.aresmarketlist.view.ReportListItemView;
import com.norvolix.android.aresmarketlist.view.ReportListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * Each entry is a row's title and subtitle joined by rows(); its position in this list is the
     * row index that open() clicks.
     */
    private static final List<String> TITLES = List.of(
            "Spending per month | What was purchased, month by month",
            "Prices per product | Every price of each product",
            "Products per market | Every product of each market",
            "Cheapest market | The market with the lowest price for each product",
            "Lists per market | Each list priced at each market");

    /** Milk costs 2.00 at Alpha and 1.50 at Beta, Bread 3.00 at Alpha; 2 Milk at 2.50 were bought. */
    private static void prices(MainView main) {
        Market alpha = new Market("Alpha"), beta = new Market("Beta");
        new MarketManager(main).insert(alpha);
        new MarketManager(main).insert(beta);
        MarketList list = new MarketListManager(main).getMarketListArrayList("all").get(0);
        MarketItem milk = item(main, "Milk"), bread = item(main, "Bread");
        MarketProductManager mpm = new MarketProductManager(main);
        mpm.insert(new MarketProduct(alpha.getId(), milk.getProduct().getId(), 2, list.getPurchaseDate(), ""));
        mpm.insert(new MarketProduct(beta.getId(), milk.getProduct().getId(), 1.5, list.getPurchaseDate(), ""));
        mpm.insert(new MarketProduct(alpha.getId(), bread.getProduct().getId(), 3, list.getPurchaseDate(), ""));
        // 2 Milk at 2.50 make the 5.00 that the spending report shows.
        milk.setPurchased(true);
        milk.setPrice(2.5);
        milk.setAmount(2);
        new MarketItemManager(main).update(milk);
    }

    /** The report's table as text: a section per line, rows as "description value". */
    private static String report(ReportListItemView view) {
        WebView web = (WebView) view.findViewById(R.id.reportView);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        // Cuts off the head so style or script text does not end up in the result; a page without
        // <BODY would make indexOf return -1 and substring throw.
        html = html.substring(html.indexOf("<BODY"));
        // Row ends and each paragraph-to-table boundary become line breaks, cell boundaries become
        // a space, and any tag left is dropped, so "<TR><TD>Milk</TD><TD class=x>$2.00</TD></TR>"
        // turns into "Milk $2.00".
        return html.replaceAll("</TR>|</p><TABLE[^>]*>", "\n").replaceAll("</TD><TD[^>]*>", " ").replaceAll("<[^>]+>", "").trim();
    }

    private static String open(MainView main, int row) {
        clickRow((ListView) main.findViewById(R.id.marketList), row);
        // next() reads the activity that the click started, so the click has to come first.
        return report(next(main, ReportListItemView.class).activity);
    }

    @Test
    public void eachReportShowsTheFiguresOfTheDatabase() {
        MainView main = start(MainView.class, new Intent());
        // Page 2 of the action bar list is the reports page; idling lets its fragment and rows be
        // built.
        main.getSupportActionBar().setSelectedNavigationItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals(TITLES, rows((ListView) main.findViewById(R.id.marketList)));
        // Before prices() there are no price entries, so the cheapest-market report has nothing to
        // list.
        assertEquals("Cheapest market\nNo price registered", open(main, 3));

        prices(main);
        String month = new MarketListManager(main).getMarketListArrayList("all").get(0).getPurchaseDate();
        // The expected text uses the purchase date's first seven characters as the section and
        // characters 8 to 9 as the row's day; the list has no market, hence No market defined.
        assertEquals("Spending per month\n" + month.substring(0, 7) + "\n" + month.substring(8, 10)
                + " No market defined $5.00\nTotal $5.00", open(main, 0));
        assertEquals("Prices per product\nBread\nAlpha $3.00\nMilk\nAlpha $2.00\nBeta $1.50", open(main, 1));
        assertEquals("Products per market\nAlpha\nBread $3.00\nMilk $2.00\nBeta\nMilk $1.50", open(main, 2));
        // Milk goes to Beta because 1.50 is below Alpha's 2.00; Bread has a price only at Alpha.
        assertEquals("Cheapest market\nAlpha\nBread $3.00\nBeta\nMilk $1.50", open(main, 3));
        // Alpha prices two of the list's products, 2.00 + 3.00 = 5.00, while Beta prices only Milk
        // at 1.50.
        assertEquals("Lists per market\nMy list (4)\nAlpha (2) $5.00\nBeta (1) $1.50", open(main, 4));
    }

    @Test
    public void fullScreenReportListOpensTheSameReports() {
        ReportListView list = start(ReportListView.class, new Intent());
        assertEquals(TITLES, rows((ListView) list.findViewById(R.id.reportList)));
        clickRow((ListView) list.findViewById(R.id.reportList), 4);
        assertTrue(report(next(list, ReportListItemView.class).activity).startsWith("Lists per market"));
        // The title bar's icon opens the about dialog, and its back button finishes the screen.
        list.findViewById(R.id.titlebarIcon).performClick();
        assertEquals(list.getString(R.string.about_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        list.findViewById(R.id.titlebarBackButton).performClick();
        assertTrue(list.isFinishing());
    }
}
