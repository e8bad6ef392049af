/*
 * Builds read-only report views from the MarketProduct, Product, Market, MarketList and MarketItem
 * tables, turning each query's sorted rows into a list of ReportView groups that hold
 * ReportViewItem lines. getReportViewArrayList is the single entry point: numbers 4 and 5 go to
 * their own builders, while 1 to 3 share one loop that starts a new group whenever the first
 * column changes, so each query's ORDER BY must keep equal group keys adjacent. Each path opens a
 * readable database from the DbAccess, walks its cursors to the end, and closes the cursor and the
 * database before returning.
 */
package com.norvolix.android.aresmarketlist.dal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.norvolix.android.aresmarketlist.R;
import com.norvolix.android.aresmarketlist.domain.MarketItem;
import com.norvolix.android.aresmarketlist.domain.MarketList;
import com.norvolix.android.aresmarketlist.domain.ReportView;
import com.norvolix.android.aresmarketlist.domain.ReportViewItem;
import com.norvolix.android.aresmarketlist.util.Utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ReportManager {
	
	/**
	 * Lists, per market, the products whose positive default price equals that product's lowest
	 * positive price in any market; a product tied at its minimum in two markets appears under
	 * both.
	 */
	private static final String SELECT_REPORT_1 = "select d.mkt_id,d.mkt_description,c.prd_description,a.mkp_price_default" +
			" from MarketProduct a " +
			" inner join ( select prd_id,min(mkp_price_default) as price " +
			" from MarketProduct where mkp_price_default > 0 group by prd_id) b " +
			" on a.prd_id = b.prd_id and a.mkp_price_default = b.price " +
			" inner join Product c on a.prd_id = c.prd_id inner join Market d on a.mkt_id = d.mkt_id" +
			" order by d.mkt_id,c.prd_id";
	
	/**
	 * Keyed by product id in column 0, so the shared loop opens one group per product, titled with
	 * the product and listing each market's positive price.
	 */
	private static final String SELECT_REPORT_2 = "select c.prd_id,c.prd_description,d.mkt_description,a.mkp_price_default" +
			" from MarketProduct a " +
			" inner join Product c on a.prd_id = c.prd_id inner join Market d on a.mkt_id = d.mkt_id" +
			" where a.mkp_price_default > 0 " +
            " order by c.prd_id,d.mkt_id";
	
	/**
	 * Same rows as report 2 but keyed and sorted by market, so each group is a market listing its
	 * products and prices.
	 */
	private static final String SELECT_REPORT_3 = "select d.mkt_id,d.mkt_description,c.prd_description,a.mkp_price_default" +
			" from MarketProduct a " +
			" inner join Product c on a.prd_id = c.prd_id inner join Market d on a.mkt_id = d.mkt_id" +
			" where a.mkp_price_default > 0 " +
            " order by d.mkt_id,c.prd_id";
	
	/**
	 * Every positive market price of each product in the list bound to the placeholder, sorted by
	 * market so the per-market sums in getReportViewArrayList4 see each market's rows together.
	 */
	private static final String SELECT_REPORT_4 = "select d.mkt_id,d.mkt_description,c.mkp_price_default" +
			" from MarketList a " +
			" inner join MarketItem b on a.lst_id = b.lst_id" +
			" inner join MarketProduct c on b.prd_id = c.prd_id" +
			" inner join Market d on c.mkt_id = d.mkt_id" +
			" where c.mkp_price_default > 0 AND a.lst_id = ? " +
			" order by d.mkt_id";
	
	/**
	 * Items of every list joined with the default price of the same product at the list's own
	 * market; sorting by purchase date (newest first) and then list id keeps each list's rows
	 * contiguous for the inner loop of getReportViewArrayList5.
	 */
	private static final String SELECT_REPORT_5 = "select a.lst_id,a.lst_purchased_date,c.mkt_description,b.itm_price,b.itm_amount_real,b.itm_purchased,d.mkp_price_default" +
			" from MarketList a " +
			" inner join MarketItem b on a.lst_id = b.lst_id" +
			" inner join Market c on a.mkt_id = c.mkt_id" +
			" inner join MarketProduct d on b.prd_id = d.prd_id " +
			"  and c.mkt_id = d.mkt_id" +
			" order by a.lst_purchased_date desc, a.lst_id";
	
	/**
	 * Source of the readable databases; each report call closes the database it opened.
	 */
	private DbAccess _db;
	/**
	 * Used for the total label string and to build the MarketListManager in report 4.
	 */
	private Context _context;
	public ReportManager(Context ctx){
		_context = ctx;
		_db = new DbAccess(ctx);
	}
	
	/**
	 * Reuses a caller-supplied DbAccess instead of creating one from the context.
	 */
	public ReportManager(Context ctx, DbAccess db){
		_context = ctx;
		_db = db;
	}
	
	/**
	 * 
	 * @param reportNumber 1 - Mercado com menor preço para cada produto;
	 * 					   2 - Todos os preços dos produtos;
	 * 					   3 - Todos os produtos por mercado
	 */
	public ArrayList<ReportView> getReportViewArrayList(int reportNumber){
		ArrayList<ReportView> result;
		if(reportNumber == 4){
			result = getReportViewArrayList4(); 
		}
		else if(reportNumber == 5){
			result = getReportViewArrayList5(); 
		}
		else{
			result = new ArrayList<ReportView>();
			SQLiteDatabase sqlite = _db.getReadableDatabase();
			 String sql = "";
			 if(reportNumber == 1){
				 sql = SELECT_REPORT_1;
			 }
			 else if(reportNumber == 2){
				 sql = SELECT_REPORT_2;
			 }
			 else if(reportNumber == 3){
				 sql = SELECT_REPORT_3;
			 }
			 
			 Cursor cs = sqlite.rawQuery(sql, null);
			 cs.moveToFirst();
			 // -1 as the previous key makes the first row open a group.
			 long lastId = -1;
			 ReportView rv = null;
			 for(int i = 0;i<cs.getCount();i++) {
				 if(reportNumber == 1 || reportNumber == 2 || reportNumber == 3){
					 long id = cs.getLong(0);
					 // Rows arrive sorted by column 0, so a changed id means the previous group is
					 // complete; ids 1, 1, 2 give two groups with two and one lines.
					 if(id != lastId){
						 rv = new ReportView(cs.getString(1));
						 lastId = id;
						 result.add(rv);
					 }
					 // A row with a null price still opens its group title but adds no line.
					 if(!cs.isNull(3))
						 rv.addItem(new ReportViewItem(cs.getString(2), cs.getDouble(3)));
				 }
				 
				 cs.moveToNext();
			 }
			 cs.close();
			 sqlite.close();
		}
		return result;
	}

	private ArrayList<ReportView> getReportViewArrayList4(){
		ArrayList<ReportView> result = new ArrayList<ReportView>();
		SQLiteDatabase sqlite = _db.getReadableDatabase();
		 MarketListManager mng = new MarketListManager(_context);
		 ArrayList<MarketList> lists = mng.getMarketListArrayList("all");
		 for(MarketList list : lists){
			 Cursor cs = sqlite.rawQuery(SELECT_REPORT_4, new String[]{String.valueOf(list.getId())});
			 cs.moveToFirst();
			 long lastId = -1;
			 double total = 0.0;
			 int totalItem = 0;
			 // Titled with the list's text and added only when the query returned rows, so lists
			 // without priced products are left out.
			 ReportView rv = new ReportView(list.toString());
			 if(cs.getCount() > 0)
				 result.add(rv);
			 ReportViewItem it = null;
			 for(int i = 0;i<cs.getCount();i++) {
				 long id = cs.getLong(0);
				 // A market change finalizes the previous market's line: its name gets the row
				 // count in parentheses and its value becomes the summed price, so prices 3.0 and
				 // 4.5 at one market become "Market (2)" worth 7.5.
				 if(id != lastId){
					 if(it != null){
						 it.setDescription(it.getDescription() + " (" + totalItem + ")");
						 it.setValue(total);
					 }
					 // Starts at 0.0; the real sum is set only once the market's rows are done.
					 it = new ReportViewItem(cs.getString(1), 0.0);
					 rv.addItem(it);
					 lastId = id;
					 total = 0.0;
					 totalItem = 0;
				 }
				 totalItem++;
				 total += cs.getDouble(2);
				 cs.moveToNext();				
			 }
			 // The last market has no following change to finalize it, so that happens here.
			 if(it != null){
				 it.setDescription(it.getDescription() + " (" + totalItem + ")");
				 it.setValue(total);
			 }
			 cs.close();	 
		 }
		 sqlite.close();
		return result;
	}
	
	private ArrayList<ReportView> getReportViewArrayList5(){
		ArrayList<ReportView> result = new ArrayList<ReportView>();
		
		 // The fixed yyyyMMdd form lets substrings 0–4, 4–6 and 6–8 give year, month and day.
		 DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		 SQLiteDatabase sqlite = _db.getReadableDatabase();
		 Cursor cs = sqlite.rawQuery(SELECT_REPORT_5, null);
		 cs.moveToFirst();
		 
		 // Sentinel for "no month group opened yet"; rv stays null until the first month opens.
		 String lastYearMonth = "---";
		 double totalMonth = 0.0;
		 ReportView rv = null;
		 while (!cs.isAfterLast()) {
			 if(!cs.isNull(1)){
				 Date date = Utils.convertStringToDate(cs.getString(1));
				 String dateComplete = dateFormat.format(date);
				 String yearMonth = dateComplete.substring(0, 4) + "-" + dateComplete.substring(4, 6);
				 // On a new month, the previous month is closed with a total line and a group
				 // titled year-month opens; months come newest first from the query order.
				 if(!yearMonth.equals(lastYearMonth)){
					 if(!lastYearMonth.equals("---")){
						 rv.addItem(new ReportViewItem(_context.getString(R.string.total_text),totalMonth));
					 }
					 totalMonth = 0.0;
					 rv = new ReportView(yearMonth);
					 lastYearMonth = yearMonth;
					 result.add(rv);
				 }
				 // The inner loop consumes every row of this list, so each list becomes one line
				 // titled with the day and the market name.
				 long lastId = cs.getLong(0);
				 String descr = dateComplete.substring(6, 8) + " " + cs.getString(2);
				 double total = 0.0;
				 
				 while (!cs.isAfterLast() && lastId == cs.getLong(0)) {
					 // Only purchased items (flag 1) with a price and a real amount count;
					 // MarketItem.getPriceItem combines the item price with the market default
					 // price, using 0.0 when the default is null, and the result is multiplied by
					 // the amount.
					 if(!cs.isNull(3) && !cs.isNull(4) && !cs.isNull(5) && cs.getInt(5) == 1){
						 if(!cs.isNull(6))
							 total += MarketItem.getPriceItem(cs.getDouble(3),cs.getDouble(6)) * cs.getDouble(4);
						 else
							 total += MarketItem.getPriceItem(cs.getDouble(3),0.0) * cs.getDouble(4);
					 }
					cs.moveToNext();
				 }
				 totalMonth += total;
				 rv.addItem(new ReportViewItem(descr,total));
			 }
			 else{
				 // rows without a purchase date are skipped
				 cs.moveToNext();
			 }
		 }
		 // The last month gets its total line here, since no later month change adds it.
		 if(!lastYearMonth.equals("---")){
			 rv.addItem(new ReportViewItem(_context.getString(R.string.total_text),totalMonth));
		 }
		 cs.close();
		 sqlite.close();
		 
		return result;
	}
}
