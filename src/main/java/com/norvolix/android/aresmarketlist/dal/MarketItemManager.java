/*
 * Reads and writes rows of the MarketItem table, each linking a market list to a product with an
 * amount, a purchased flag and a price. The single-item writes (insert of a MarketItem, update,
 * remove, removeProduct) open a handle from the shared DbAccess and close it before returning,
 * while updateGenericListPurchased and copyListItems run several writes on one handle inside a
 * transaction. Reads run one of the joined queries, binding the list id to both placeholders, and
 * turn each cursor row into a MarketItem through the static getMarketItem, which also builds the
 * product, list and per-market product from the same row. addMarketItemToList first makes sure a
 * MarketProduct exists for the list's market, so its default price can seed the new item.
 */
package com.norvolix.android.aresmarketlist.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norvolix.android.aresmarketlist.domain.GenericList;
import com.norvolix.android.aresmarketlist.domain.MarketItem;
import com.norvolix.android.aresmarketlist.domain.MarketList;
import com.norvolix.android.aresmarketlist.domain.MarketProduct;
import com.norvolix.android.aresmarketlist.domain.Product;

import java.util.ArrayList;

public class MarketItemManager {

	/**
	 * Database helper used by every instance method; each call gets a handle from it and closes
	 * that handle again.
	 */
	private DbAccess _db;
	/**
	 * Passed to ProductManager, MarketListManager and MarketProductManager when a row is turned
	 * into objects, and used to create the MarketProductManager in addMarketItemToList.
	 */
	private Context _context;
	
	public static final String MARKET_ITEM_TABLE="MarketItem";
	public static final String MARKET_ITEM_ID = "itm_id"; 
	/**
	 * Stored as a real, so fractional quantities such as 0.5 are kept.
	 */
	public static final String MARKET_ITEM_AMOUNT= "itm_amount_real";
	public static final String MARKET_ITEM_PRICE= "itm_price";
	public static final String MARKET_ITEM_PURCHASED = "itm_purchased";
	
	/**
	 * lst_id and prd_id are required, while amount, purchased flag and price may be null;
	 * getMarketItem falls back to defaults for those nulls.
	 */
	public static final String SQL_CREATE_TABLE = "create table "+ MARKET_ITEM_TABLE 
		+ "(itm_id integer primary key autoincrement, lst_id integer not null, prd_id integer not null, "
		+ "itm_amount_real real, itm_purchased inteter, itm_price real )";	

	public static final String SQL_DROP_TABLE = "drop table " + MARKET_ITEM_TABLE;
	
	// Every product, with this list's item (if any) left-joined onto it
	private static final String SELECT_MARKET_ITEM_ORDER_CATEGORY="select a.itm_id,a.lst_id,a.itm_amount_real,a.itm_purchased,a.itm_price,b.prd_id,b.prd_description,b.prd_price,b.prd_tax,b.prd_barcode,c.cat_id,c.cat_description,c.cat_color,d.lst_description,d.lst_id,d.lst_created,d.lst_purchased_date,d.lst_finished,e.mkt_id,e.mkt_description,f.mkp_id,f.mkp_price_default,f.mkp_date,ifnull(f.mkp_aisle,'') mkp_aisle "
		+ "from Product b "
		+ "left join " + MARKET_ITEM_TABLE + " a on b.prd_id=a.prd_id AND a.lst_id=? "
		+ "left join Category c on b.cat_id=c.cat_id "
		+ "left join MarketList d on d.lst_id=? " 
		+ "left join Market e on e.mkt_id=d.mkt_id "
		+ "left join MarketProduct f on b.prd_id=f.prd_id AND e.mkt_id=f.mkt_id order by c.cat_description COLLATE LOCALIZED ASC, b.prd_description COLLATE LOCALIZED ASC";

	/**
	 * Same rows as the category query but ordered by aisle; a product with no MarketProduct row
	 * for the list's market has a null aisle, which ifnull turns into an empty string so it sorts
	 * as a value instead of a null.
	 */
	private static final String SELECT_MARKET_ITEM_ORDER_AISLE="select a.itm_id,a.lst_id,a.itm_amount_real,a.itm_purchased,a.itm_price,b.prd_id,b.prd_description,b.prd_price,b.prd_tax,b.prd_barcode,c.cat_id,c.cat_description,c.cat_color,d.lst_description,d.lst_id,d.lst_created,d.lst_purchased_date,d.lst_finished,e.mkt_id,e.mkt_description,f.mkp_id,f.mkp_price_default,f.mkp_date,ifnull(f.mkp_aisle,'') mkp_aisle "
		+ "from Product b "
		+ "left join " + MARKET_ITEM_TABLE + " a on b.prd_id=a.prd_id AND a.lst_id=? "
		+ "left join Category c on b.cat_id=c.cat_id "
		+ "left join MarketList d on d.lst_id=? " 
		+ "left join Market e on e.mkt_id=d.mkt_id "
		+ "left join MarketProduct f on b.prd_id=f.prd_id AND e.mkt_id=f.mkt_id order by ifnull(f.mkp_aisle,'') COLLATE LOCALIZED ASC, b.prd_description COLLATE LOCALIZED ASC";	
	
	/**
	 * Same rows again, ordered by product description alone; this is the query used for any
	 * grouping key other than category or aisle.
	 */
	private static final String SELECT_MARKET_ITEM_ORDER_PRODUCT="select a.itm_id,a.lst_id,a.itm_amount_real,a.itm_purchased,a.itm_price,b.prd_id,b.prd_description,b.prd_price,b.prd_tax,b.prd_barcode,c.cat_id,c.cat_description,c.cat_color,d.lst_description,d.lst_id,d.lst_created,d.lst_purchased_date,d.lst_finished,e.mkt_id,e.mkt_description,f.mkp_id,f.mkp_price_default,f.mkp_date,ifnull(f.mkp_aisle,'') mkp_aisle "
		+ "from Product b "
		+ "left join " + MARKET_ITEM_TABLE + " a on b.prd_id=a.prd_id AND a.lst_id=? "
		+ "left join Category c on b.cat_id=c.cat_id "
		+ "left join MarketList d on d.lst_id=? " 
		+ "left join Market e on e.mkt_id=d.mkt_id "
		+ "left join MarketProduct f on b.prd_id=f.prd_id AND e.mkt_id=f.mkt_id order by b.prd_description COLLATE LOCALIZED ASC";		
	
	/**
	 * The all-products join with no order by clause; both placeholders take the list id.
	 */
	private static final String SELECT_MARKET_ITEM="select a.itm_id,a.lst_id,a.itm_amount_real,a.itm_purchased,a.itm_price,b.prd_id,b.prd_description,b.prd_price,b.prd_tax,b.prd_barcode,c.cat_id,c.cat_description,c.cat_color,d.lst_description,d.lst_id,d.lst_created,d.lst_purchased_date,d.lst_finished,e.mkt_id,e.mkt_description,f.mkp_id,f.mkp_price_default,f.mkp_date,ifnull(f.mkp_aisle,'') mkp_aisle "
			+ "from Product b "
			+ "left join " + MARKET_ITEM_TABLE + " a on b.prd_id=a.prd_id AND a.lst_id=? "
			+ "left join Category c on b.cat_id=c.cat_id "
			+ "left join MarketList d on d.lst_id=? " 
			+ "left join Market e on e.mkt_id=d.mkt_id "
			+ "left join MarketProduct f on b.prd_id=f.prd_id AND e.mkt_id=f.mkt_id";
	
	// Only the products that are items of this list
	private static final String SELECT_MARKET_ITEM_SHOPPING="select a.itm_id,a.lst_id,a.itm_amount_real,a.itm_purchased,a.itm_price,b.prd_id,b.prd_description,b.prd_price,b.prd_tax,b.prd_barcode,c.cat_id,c.cat_description,c.cat_color,d.lst_description,d.lst_id,d.lst_created,d.lst_purchased_date,d.lst_finished,e.mkt_id,e.mkt_description,f.mkp_id,f.mkp_price_default,f.mkp_date,ifnull(f.mkp_aisle,'') mkp_aisle "
			+ "from " + MARKET_ITEM_TABLE + " a "
			+ "inner join Product b on a.prd_id=b.prd_id AND a.lst_id=? "
			+ "left join Category c on b.cat_id=c.cat_id "
			+ "left join MarketList d on d.lst_id=? " 
			+ "left join Market e on e.mkt_id=d.mkt_id "
			+ "left join MarketProduct f on b.prd_id=f.prd_id AND e.mkt_id=f.mkt_id";
	
	/**
	 * Sorts shopping items by category description, then by product description within each
	 * category.
	 */
	private static final String SELECT_MARKET_ITEM_SHOPPING_ORDER_CATEGORY=SELECT_MARKET_ITEM_SHOPPING
			+ " order by c.cat_description COLLATE LOCALIZED ASC,b.prd_description COLLATE LOCALIZED ASC";
		
	private static final String SELECT_MARKET_ITEM_SHOPPING_ORDER_AISLE=SELECT_MARKET_ITEM_SHOPPING
			+ " order by ifnull(f.mkp_aisle,'') COLLATE LOCALIZED ASC,b.prd_description COLLATE LOCALIZED ASC";
	
	private static final String SELECT_MARKET_ITEM_SHOPPING_ORDER_PRODUCT=SELECT_MARKET_ITEM_SHOPPING
			+ " order by b.prd_description COLLATE LOCALIZED ASC";
	
	/**
	 * Creates its own DbAccess from the context.
	 */
	public MarketItemManager(Context context){
		_db = new DbAccess(context);
		_context = context;
	}
	
	/**
	 * Lets the caller supply an existing DbAccess instead of creating one.
	 */
	public MarketItemManager(Context context, DbAccess db){
		_db = db;
		_context = context;
	}
	
	/**
	 * The new row id is written back onto the item; if the insert fails that id is -1, the same
	 * value getMarketItem uses for a product that has no item row.
	 */
	public long insert(MarketItem marketItem){		
		long result=-1;
		SQLiteDatabase sqlite = _db.getWritableDatabase();
		result = insert(marketItem, sqlite);
		marketItem.setId(result);
		sqlite.close();
		return result;
	}	

	/**
	 * The caller owns the handle: it is neither opened nor closed here, so several inserts can
	 * share one transaction, as in copyListItems. Returns the new row id, or -1 when
	 * SQLiteDatabase.insert fails or an SQLException is caught and logged.
	 */
	public long insert(long marketListId,
						long productId,
						double itemAmount,
						boolean itemPurchased,
						double itemPrice,
						SQLiteDatabase sqlite){
		long result = -1;
		
		try
		{
			ContentValues newValues = new ContentValues();			
			newValues.put("lst_id", marketListId);
			newValues.put("prd_id", productId);			
			newValues.put(MARKET_ITEM_AMOUNT, itemAmount);
			if (itemPurchased == true){
				newValues.put(MARKET_ITEM_PURCHASED, 1);
			}else{
				newValues.put(MARKET_ITEM_PURCHASED, 0);
			}
			newValues.put(MARKET_ITEM_PRICE, itemPrice);
			result = sqlite.insert(MARKET_ITEM_TABLE, null, newValues);
		}
		catch(SQLException e){
			Log.v("Insert into table " + MARKET_ITEM_TABLE + " error: ", e.getMessage());
		}
		return result;		
	}
	
	/**
	 * Unpacks the item into the column overload; the item must carry a non-null list and product.
	 */
	private long insert(MarketItem marketItem, SQLiteDatabase sqlite){		
		return insert(marketItem.getMarketList().getId(),
						marketItem.getProduct().getId(),
						marketItem.getAmount(),
						marketItem.isPurchased(),
						marketItem.getPrice(),
						sqlite);
	}
	
	/**
	 * Rewrites every column of the row whose itm_id equals the item's id, storing purchased as 1
	 * or 0. The result is false only when an SQLException is caught; the count of changed rows is
	 * not examined.
	 */
	public boolean update(MarketItem marketItem){
		boolean result=false;
		try
		{
			result=true;
			SQLiteDatabase sqlite = _db.getWritableDatabase();			
			ContentValues newValues = new ContentValues();			
			newValues.put("lst_id", marketItem.getMarketList().getId());
			newValues.put("prd_id", marketItem.getProduct().getId());
			newValues.put(MARKET_ITEM_AMOUNT, marketItem.getAmount());
			
			if (marketItem.isPurchased() == true){
				newValues.put(MARKET_ITEM_PURCHASED, 1);
			}else{
				newValues.put(MARKET_ITEM_PURCHASED, 0);
			}
			newValues.put(MARKET_ITEM_PRICE, marketItem.getPrice());			
			sqlite.update(MARKET_ITEM_TABLE, newValues, MARKET_ITEM_ID + "=?", new String[] { String.valueOf(marketItem.getId()) });
			sqlite.close();		
		}
		catch(SQLException e){
			Log.v("Update table " + MARKET_ITEM_TABLE + " error: ", e.getMessage());
			result=false;
		}
		return result;
	}
	
	/**
	 * Only entries whose ItemType is Object are written; any other entry is skipped. Each item's
	 * purchased flag is first set from the entry's checked state, so the in-memory object and the
	 * row stay in step, and all updates run in one transaction.
	 */
	public boolean updateGenericListPurchased(ArrayList<GenericList<MarketItem>> listItems){
		boolean result=false;
		SQLiteDatabase sqlite = _db.getWritableDatabase();	
		try
		{
			result=true;
			sqlite.beginTransaction();
			for (GenericList<MarketItem> cp : listItems)
		    {	
				if (cp.getItemType() == GenericList.ItemType.Object){
					
					MarketItem item = cp.getObject();
					item.setPurchased(cp.isChecked());
					
					ContentValues newValues = new ContentValues();
					if (item.isPurchased() == true){
						newValues.put(MARKET_ITEM_PURCHASED, 1);
					}else{
						newValues.put(MARKET_ITEM_PURCHASED, 0);
					}
					sqlite.update(MARKET_ITEM_TABLE, newValues, MARKET_ITEM_ID + "=?", new String[] { String.valueOf(item.getId()) });
				}
			}
			
			// Marking the transaction successful before endTransaction is what commits it; without
			// this call endTransaction rolls every update back.
			sqlite.setTransactionSuccessful();  
			sqlite.endTransaction(); 
			sqlite.close();	
		}
		catch(SQLException e){			
			// Ending without marking success rolls back every update already made in the loop, so
			// the rows are left as they were.
			sqlite.endTransaction(); 
			sqlite.close();	
			Log.v("Update table " + MARKET_ITEM_TABLE + " error: ", e.getMessage());
			result=false;
		}
		return result;
	}
	
	/**
	 * The "ungrouped" key falls through to the product-ordered query, which returns one row per
	 * product. Rows that are real items of the source list are inserted into the destination list
	 * with their amount and price but purchased reset to false, all in one transaction. If the
	 * query returns no rows, no handle is opened and the result is true.
	 */
	public boolean copyListItems(MarketList listSource, MarketList listDest){
		boolean result=true;
	
		ArrayList<MarketItem> itemsSource=getMarketItemArrayList(listSource, "ungrouped");
		
		if (itemsSource.size() != 0){
		
			SQLiteDatabase sqlite = _db.getWritableDatabase();
			
			try
			{
				result = true;
				sqlite.beginTransaction();
				for (MarketItem i: itemsSource){
	
					// Rows without an item id are products not on the source list
					if (i.getId() > 0){
						// These objects come from the query above, so changing them affects only
						// this copy.
						i.setMarketList(listDest);
						i.setPurchased(false);
						// Uses the overload that takes the open handle, so every insert joins the
						// same transaction.
						insert(i, sqlite);					
					}
				}
				
				sqlite.setTransactionSuccessful();  
				sqlite.endTransaction(); 
				sqlite.close();				
			}catch(SQLException e){			
				sqlite.endTransaction(); 
				sqlite.close();
				Log.v("Copy list error: ", e.getMessage());
				result=false;
			}
		}
		
		return result;
	}
		
	/**
	 * Deletes by itm_id and reports true unless an SQLException is caught.
	 */
	public boolean remove(MarketItem marketItem){
		boolean result=false;
		try
		{
			SQLiteDatabase sqlite = _db.getWritableDatabase();
			sqlite.delete(MARKET_ITEM_TABLE, MARKET_ITEM_ID + "=" + marketItem.getId(),null);
			sqlite.close();	
			result=true;
		}
		catch(SQLException e){
			
			Log.v("delete table Product error: ", e.getMessage());
			result=false;
		}
		
		return result;
	}
	
	/**
	 * Deletes this product's items from every list, not just one.
	 */
	public boolean removeProduct(Product product){
		boolean result=false;
		try
		{
			SQLiteDatabase sqlite = _db.getWritableDatabase();
			sqlite.delete(MARKET_ITEM_TABLE, "prd_id=" + product.getId(),null);
			sqlite.close();	
			result=true;
		}
		catch(SQLException e){
			
			Log.v("delete table Product error: ", e.getMessage());
			result=false;
		}
		
		return result;
	}
	
	/**
	 * Returns a MarketItem for every product, not only the list's items; products not on the list
	 * come back with id -1, amount 1 and purchased false. "groupby_category" and "groupby_aisle"
	 * choose those orders, any other value orders by product, and a null key throws at equals.
	 */
	public ArrayList<MarketItem> getMarketItemArrayList(MarketList marketList, String groupByItems){		
		ArrayList<MarketItem> marketItems = new ArrayList<MarketItem>();
		SQLiteDatabase sqlite = _db.getReadableDatabase();
		Cursor cs;
		
		if (groupByItems.equals("groupby_category")){
			cs = sqlite.rawQuery(SELECT_MARKET_ITEM_ORDER_CATEGORY, 
					new String[]{String.valueOf(marketList.getId()),String.valueOf(marketList.getId())});	
		}else if(groupByItems.equals("groupby_aisle")){
			cs = sqlite.rawQuery(SELECT_MARKET_ITEM_ORDER_AISLE, 
					new String[]{String.valueOf(marketList.getId()),String.valueOf(marketList.getId())});
		}else{
			cs = sqlite.rawQuery(SELECT_MARKET_ITEM_ORDER_PRODUCT, 
					new String[]{String.valueOf(marketList.getId()),String.valueOf(marketList.getId())});
		}
		
		// On an empty result getCount is 0, so the loop below does not run and nothing is read
		// from the cursor.
		cs.moveToFirst();
		for (int i = 0; i < cs.getCount(); i++) {
			MarketItem item = getMarketItem(cs, _context);
			marketItems.add(item);
			cs.moveToNext();
		}
		cs.close();
		sqlite.close();
		
		return marketItems;
	}
		
	/**
	 * Returns only the products that are items of the list, using the same grouping keys and
	 * fallback as getMarketItemArrayList.
	 */
	public ArrayList<MarketItem> getMarketItemShoppingArrayList(MarketList marketList, String groupByItems){		
		ArrayList<MarketItem> marketItems = new ArrayList<MarketItem>();
		SQLiteDatabase sqlite = _db.getReadableDatabase();		
		
		Cursor cs;
		
		if (groupByItems.equals("groupby_category")){
			cs = sqlite.rawQuery(SELECT_MARKET_ITEM_SHOPPING_ORDER_CATEGORY, 
					new String[]{String.valueOf(marketList.getId()),String.valueOf(marketList.getId())});	
		}else if(groupByItems.equals("groupby_aisle")){
			cs = sqlite.rawQuery(SELECT_MARKET_ITEM_SHOPPING_ORDER_AISLE, 
					new String[]{String.valueOf(marketList.getId()),String.valueOf(marketList.getId())});
		}else{
			cs = sqlite.rawQuery(SELECT_MARKET_ITEM_SHOPPING_ORDER_PRODUCT, 
					new String[]{String.valueOf(marketList.getId()),String.valueOf(marketList.getId())});
		}
				
		cs.moveToFirst();
		
		for (int i = 0; i < cs.getCount(); i++) {
			marketItems.add(getMarketItem(cs, _context));          
			cs.moveToNext();
		}
		cs.close();
		sqlite.close();
		
		return marketItems;
	}
	
	/**
	 * Deletes every item of the given list in one call.
	 */
	public void removeAllMarketItems(MarketList marketList){
		SQLiteDatabase sqlite = _db.getReadableDatabase();
		sqlite.delete(MARKET_ITEM_TABLE, "lst_id=?", 
				new String[] { String.valueOf(marketList.getId()) });
		sqlite.close();
	}
	
	/**
	 * Looks up the MarketProduct for this market and product; when none exists, one is inserted
	 * with default price 0, the list's purchase date and an empty aisle. The new item has amount
	 * 1, that default price and purchased false, and is inserted at once, so the returned item
	 * carries its row id.
	 */
	public MarketItem addMarketItemToList(Product product, MarketList list){

		MarketProductManager mpm = new MarketProductManager(_context);
		MarketProduct mp = mpm.getMarketProduct(list.getMarket().getId(), product.getId());
		if (mp == null){		
			mp = new MarketProduct(list.getMarket().getId(), product.getId(), 0, list.getPurchaseDate(), "");
			mpm.insert(mp);
		}
		
		MarketItem item = new MarketItem();
		item.setMarketList(list);
		item.setAmount(1);
		item.setMarketProduct(mp);
		item.setPrice(mp.getDefaultPrice());
		item.setProduct(product);
		item.setPurchased(false);
		insert(item);
		
		return item;
	}
	
	
	/**
	 * Reads columns by name from any of the joined queries above, because product, list and
	 * market-product columns all sit in the same row.
	 */
	public static MarketItem getMarketItem(Cursor cs, Context context){

		Product prd = ProductManager.getProduct(cs, context);
			
		MarketItem itm = new MarketItem();
		
		// Default used when the amount column is null; in the all-products queries that happens
		// for every product not on the list.
		double amount = 1;
		if (!cs.isNull(cs.getColumnIndex(MARKET_ITEM_AMOUNT))){
			amount = cs.getDouble(cs.getColumnIndex(MARKET_ITEM_AMOUNT));
		}
		
		itm.setProduct(prd);
		itm.setAmount(amount);
		// -1 marks a product row with no item row; copyListItems copies only ids greater than 0.
		if (cs.isNull(cs.getColumnIndex(MARKET_ITEM_ID))){
			itm.setId(-1);
		}else{
			itm.setId(cs.getLong(cs.getColumnIndex(MARKET_ITEM_ID)));
		}	
		// The list object is built only when the row has a list id.
		if (!cs.isNull(cs.getColumnIndex("lst_id"))){
			MarketList lst = MarketListManager.getMarketList(cs, context);
			itm.setMarketList(lst);
		}
		
		// Null when the product has no MarketProduct row for the list's market.
		if (!cs.isNull(cs.getColumnIndex("mkp_id"))){
			MarketProduct mp = MarketProductManager.getMarketProduct(cs, context);
			itm.setMarketProduct(mp);
		}else{
			itm.setMarketProduct(null);
		}	
		
		if (!cs.isNull(cs.getColumnIndex(MARKET_ITEM_PURCHASED))){
			// Only a stored 1 counts as purchased; 0 or any other non-null value gives false.
			boolean purchased = cs.getInt(cs.getColumnIndex(MARKET_ITEM_PURCHASED)) == 1 ? true : false;
			itm.setPurchased(purchased);
		}else{
			itm.setPurchased(false);
		}

		// When the price column is null, the item keeps the price MarketItem starts with.
		if (!cs.isNull(cs.getColumnIndex(MARKET_ITEM_PRICE))){	
			itm.setPrice(cs.getDouble(cs.getColumnIndex(MARKET_ITEM_PRICE)));
		}
		
		return itm;
	}
	
}
