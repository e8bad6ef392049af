/*
 * Stores and reads shopping lists in the SQLite table MarketList through DbAccess, opening and
 * closing a database around each public call. Writes copy a MarketList into ContentValues, with a
 * missing market giving no mkt_id and the finished flag stored as 1 or 0. The two-list update also
 * asks MarketProductManager to recalculate offers once the row is saved. Reads join each list with
 * its items, its market, that market's product price and the product tax flag, then fold the
 * one-row-per-item result into one MarketList per lst_id carrying item counts and purchased
 * totals. The static cursor reader is shared by both read paths and takes the market columns from
 * MarketManager.getMarket.
 */
package com.norvolix.android.aresmarketlist.dal;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norvolix.android.aresmarketlist.domain.Market;
import com.norvolix.android.aresmarketlist.domain.MarketItem;
import com.norvolix.android.aresmarketlist.domain.MarketList;
import com.norvolix.android.aresmarketlist.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;

public class MarketListManager {

	public final static String MARKET_LIST_TABLE = "MarketList";
	public final static String MARKET_LIST_ID = "lst_id";
	public final static String MARKET_LIST_DESCRIPTION = "lst_description";
	public final static String MARKET_LIST_CREATED = "lst_created";
	public final static String MARKET_LIST_PURCHASED_DATE = "lst_purchased_date";
	public final static String MARKET_LIST_FINISHED = "lst_finished";
	
	/**
	 * The mkt_id column name matches MarketManager.MARKET_ID, which the writes use. lst_finished
	 * may be null, and the reads treat null as not finished.
	 */
	public final static String SQL_CREATE_TABLE = "create table MarketList("
		     + "lst_id integer primary key autoincrement, "
		     + "lst_description text not null, "
		     + "lst_created datetime not null, "
		     + "mkt_id integer, "
		     + "lst_purchased_date datetime, "
			 + "lst_finished integer) ";
		
	public final static String SQL_DROP_TABLE = "drop table MarketList";
		
	/**
	 * Only finished lists are returned. Because of the left joins, a list with no items still
	 * yields one row, with null item columns.
	 */
	private final static String SELECT_MARKET_LIST_CHECKOUT = 
			"select a.lst_id,a.lst_description,a.lst_created,a.lst_purchased_date,a.lst_finished,"+
			"b.itm_id,b.itm_amount_real,b.itm_purchased,b.itm_price,"+
			"c.mkt_id,c.mkt_description,"+
			"d.mkp_price_default,"+
			"e.prd_tax "+
			"from MarketList a " +
			" left join MarketItem b on a.lst_id=b.lst_id " +
			"left join Market c on a.mkt_id=c.mkt_id " +
			"left join MarketProduct d on b.prd_id=d.prd_id AND c.mkt_id=d.mkt_id " +
			"left join Product e on b.prd_id=e.prd_id "+
			"where a.lst_finished = 1 "+
			"order by a.lst_finished, a.lst_purchased_date desc, a.lst_description" ;
	/**
	 * MarketProduct is joined on both product and the list's own market, so mkp_price_default is
	 * the price at that market, or null if that market has no price for the product.
	 */
	private final static String SELECT_MARKET_LIST_BASE = 
			"select a.lst_id,a.lst_description,a.lst_created,a.lst_purchased_date,a.lst_finished,"+
			"b.itm_id,b.itm_amount_real,b.itm_purchased,b.itm_price,"+
			"c.mkt_id,c.mkt_description,"+
			"d.mkp_price_default,"+
			"e.prd_tax "+
			"from MarketList a " +
			" left join MarketItem b on a.lst_id=b.lst_id " +
			"left join Market c on a.mkt_id=c.mkt_id " +
			"left join MarketProduct d on b.prd_id=d.prd_id AND c.mkt_id=d.mkt_id " +
			"left join Product e on b.prd_id=e.prd_id" ;
	/**
	 * The folding loop in getMarketListArrayList needs all rows of one list to arrive one after
	 * another. These queries get that only from the order by clause, since they do not sort on
	 * lst_id.
	 */
	private final static String SELECT_MARKET_LIST = SELECT_MARKET_LIST_BASE + 
			" order by a.lst_finished, a.lst_purchased_date desc, a.lst_description";
	private final static String SELECT_MARKET_LIST_NO_CHECKOUT = SELECT_MARKET_LIST_BASE + 
			" where (a.lst_finished = 0 OR a.lst_finished is null ) "+
			"order by a.lst_finished, a.lst_purchased_date desc, a.lst_description";
	/**
	 * Returns open lists plus finished lists whose purchase date is later than the bound
	 * parameter. SQLite compares the stored values with the string produced by
	 * Utils.convertDateToString.
	 */
	private final static String SELECT_MARKET_LIST_SELECT_CHECKOUT = SELECT_MARKET_LIST_BASE + 
			" where (a.lst_finished = 0 OR a.lst_finished is null ) "+
			"OR  (a.lst_finished = 1 AND a.lst_purchased_date > ? ) " +
			" order by a.lst_finished, a.lst_purchased_date desc, a.lst_description";
	/**
	 * Returns one row per list with no item columns. It is read only by getMarketList(long).
	 */
	private final static String SELECT_MARKET_LIST_ID = 
			"select a.lst_id,a.lst_description,a.lst_created,a.lst_purchased_date,a.lst_finished,"+
			"c.mkt_id,c.mkt_description "+
			"from MarketList a " +
			" left join Market c on a.mkt_id=c.mkt_id " +
			"where a.lst_id = ? "+
			" order by a.lst_purchased_date desc, lst_description";
	
	private DbAccess _db;
    private Context _context;

	public MarketListManager (Context context) {
		_db = new DbAccess(context);
		_context = context;
	}
	
	public MarketListManager (Context context, DbAccess db) {
		_db = db;
		_context = context;
	}

	/**
	 * When the list has no market, marketId stays -1, so the overload below leaves mkt_id null.
	 * The returned id, or -1 from SQLiteDatabase.insert on failure, is also written back into the
	 * list.
	 */
	public long insert(MarketList list) {
		long id = -1;
		try {
			long marketId = -1;
			
			if (list.getMarket() != null)
				marketId = list.getMarket().getId();
			
            SQLiteDatabase sqlite = _db.getWritableDatabase();
            id = this.insert(list.getDescription(), 
            				list.getCreated(), 
            				marketId, 
            				list.getPurchaseDate(), 
            				list.isFinished(), 
            				sqlite);
            list.setId(id);
            sqlite.close();
        } catch (SQLException e) {
            Log.v("Insert into table MarketList error: ", e.getMessage());
        }
		
		return id;
	}
	
	/**
	 * Uses the database passed in and leaves it open for the caller. A negative marketId or a null
	 * purchaseDate omits that column. A null created also omits its column, but lst_created is not
	 * null, so SQLiteDatabase.insert then fails and returns -1.
	 */
	public long insert(String description, String created, long marketId, String purchaseDate, boolean finished, SQLiteDatabase sqlite) {
		long id = -1;
		try {
	    	ContentValues newValues = new ContentValues();
	    	newValues.put(MARKET_LIST_DESCRIPTION, description);
	    	if (created != null)
	    		newValues.put(MARKET_LIST_CREATED, created);
	    	if (marketId >= 0)
	    		newValues.put(MarketManager.MARKET_ID, marketId);
	    	if (purchaseDate != null)
	    		newValues.put(MARKET_LIST_PURCHASED_DATE, purchaseDate);
	    	if (finished)
	    		newValues.put(MARKET_LIST_FINISHED, 1);
	    	else
	    		newValues.put(MARKET_LIST_FINISHED, 0);
	        id = sqlite.insert(MARKET_LIST_TABLE, null, newValues);
        } catch (SQLException e) {
            Log.v("Insert into table " + MARKET_LIST_TABLE + " error: ", e.getMessage());
        }
		
		return id;
	}
	
	public boolean update(MarketList list) {
		boolean ret = true;
        try {
            SQLiteDatabase sqlite = _db.getWritableDatabase();
	    	ContentValues newValues = new ContentValues();
	    	newValues.put(MARKET_LIST_DESCRIPTION, list.getDescription());
	    	if (list.getCreated() != null)
	    		newValues.put(MARKET_LIST_CREATED, list.getCreated());
	    	// Unlike insert, a missing market explicitly writes NULL, which clears a market set
	    	// earlier. A null purchase date, by contrast, leaves the stored value unchanged.
	    	if (list.getMarket() != null)
	    		newValues.put(MarketManager.MARKET_ID, list.getMarket().getId());
	    	else
	    		newValues.putNull(MarketManager.MARKET_ID);
	    	if (list.getPurchaseDate() != null)
	    		newValues.put(MARKET_LIST_PURCHASED_DATE, list.getPurchaseDate());
	    	if (list.isFinished())
	    		newValues.put(MARKET_LIST_FINISHED, 1);
	    	else
	    		newValues.put(MARKET_LIST_FINISHED, 0);
	        // The count of updated rows is ignored, so true is returned even when no row has this
	        // id.
	        sqlite.update(MARKET_LIST_TABLE, newValues, MARKET_LIST_ID + "=" + list.getId(), null);
            sqlite.close();
        } catch (SQLException e) {
            ret = false;
            Log.v("Update table MarketItem error: ", e.getMessage());
        }

		return ret;
	}	
	
	/***
	 * Actualiza la lista y recalcula las ofertas del mercado anterior y, si cambió, del nuevo mercado.
	 */
	public boolean update(MarketList list, MarketList oldList) {
		// Offers are recalculated only after a successful update. The old market is recalculated
		// whenever it exists. The new market is recalculated only when both lists have a market
		// and the ids differ, so a list that had no market before triggers no recalculation at
		// all.
		boolean ret = this.update(list);
		if (ret) {
			MarketProductManager mpm = new MarketProductManager(_context);
			//recalculo las ofertas del mercado anterior
			if (oldList.getMarket() != null)
				mpm.insertFromMarketItem(oldList.getMarket().getId());

			//Si cambió el mercado, entonces inserto las ofertas en el nuevo mercado
			if ((oldList.getMarket() != null) && (list.getMarket() != null) 
					&& (oldList.getMarket().getId() != list.getMarket().getId()))
				mpm.insertFromMarketItem(list.getMarket().getId());
		}
		
		return ret;
	}
	
	public boolean remove(MarketList list) {
		boolean ret = true;
        try {
            SQLiteDatabase sqlite = _db.getWritableDatabase();
            // Deletes only the MarketList row, matched by id. No other table is touched here.
            sqlite.delete(	MARKET_LIST_TABLE, 
            				MARKET_LIST_ID + "=" + list.getId(),
            				null );
            sqlite.close();
        } catch (SQLException e) {
            ret = false;
            Log.v("delete table Product error: ", e.getMessage());
        }
		
		return ret;
	}	
	
	/**
	 * Moves every list whose mkt_id equals oldMarket's id to newMarket, or to NULL when newMarket
	 * is null. oldMarket must not be null.
	 */
	public boolean changeMarket(Market oldMarket, Market newMarket) {
		boolean ret = true;
        try {
            SQLiteDatabase sqlite = _db.getWritableDatabase();
	    	ContentValues newValues = new ContentValues();
	    	if (newMarket != null)
	    		newValues.put(MarketManager.MARKET_ID, newMarket.getId());
	    	else
	    		newValues.putNull(MarketManager.MARKET_ID);
	        sqlite.update(MARKET_LIST_TABLE, newValues, MarketManager.MARKET_ID + "=" + oldMarket.getId(), null);
            sqlite.close();
        } catch (SQLException e) {
            ret = false;
            Log.v("update table Product error: ", e.getMessage());
        }

		return ret;
	} 
	
	public ArrayList<MarketList> getMarketListArrayList (String listFilter) {
		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(_context);
		// The tax percentage comes from the "tax" preference, and a comma decimal is accepted:
		// "7,5" becomes 7.5. Text that does not parse gives 0, meaning no tax.
		double tax = convertToDouble(mPrefs.getString("tax", "0"), 0);

		MarketList item;
		ArrayList<MarketList> list = new ArrayList<MarketList>();
		
		Calendar c = Calendar.getInstance();

		SQLiteDatabase sqlite = _db.getReadableDatabase();
		Cursor cs;
		// Any filter other than the named ones falls back to all lists. listFilter must not be
		// null.
		if (listFilter.equals("no_checkout"))
			cs = sqlite.rawQuery(SELECT_MARKET_LIST_NO_CHECKOUT, null);
		else if (listFilter.equals("checkout"))
			cs = sqlite.rawQuery(SELECT_MARKET_LIST_CHECKOUT, null);
		else if (listFilter.equals("all"))
			cs = sqlite.rawQuery(SELECT_MARKET_LIST, null);
		else if (listFilter.equals("month1")) {
			// The month filters move the cutoff back 30, 60 or 90 days from now. Open lists are
			// always included.
			c.add(Calendar.DAY_OF_MONTH, -30);
			cs = sqlite.rawQuery(SELECT_MARKET_LIST_SELECT_CHECKOUT, 
					new String[]{Utils.convertDateToString(c.getTime())});
		} else if (listFilter.equals("month2")) {
			c.add(Calendar.DAY_OF_MONTH, -60);
			cs = sqlite.rawQuery(SELECT_MARKET_LIST_SELECT_CHECKOUT, 
					new String[]{Utils.convertDateToString(c.getTime())});
		} else if (listFilter.equals("month3")) {
			c.add(Calendar.DAY_OF_MONTH, -90);
			cs = sqlite.rawQuery(SELECT_MARKET_LIST_SELECT_CHECKOUT, 
					new String[]{Utils.convertDateToString(c.getTime())});
		} else 
			cs = sqlite.rawQuery(SELECT_MARKET_LIST, null);
		
		cs.moveToFirst();

		long id;
		long last_id = -1;
		boolean isPurchased;
		double price, priceTotal, priceTotalWithTax;		
		double defaultPrice;
		boolean isTax;
		int amount;
		
		// Each cursor row is one item, or one empty row for a list with no items. Rows are added
		// onto the MarketList built for their lst_id.
		for (int i=0; i<cs.getCount(); i++) {
			id = cs.getLong(cs.getColumnIndex(MARKET_LIST_ID)); 	

			isPurchased = false;
			price = 0;
			defaultPrice = 0;
			// Tax defaults to on, so items whose product has no tax flag are still taxed.
			isTax = true;
			amount = 0;
			if (!cs.isNull(cs.getColumnIndex("itm_purchased")))
				if (cs.getInt(cs.getColumnIndex("itm_purchased")) == 1)
					isPurchased = true;
			if (!cs.isNull(cs.getColumnIndex("itm_price")))
				price = cs.getDouble(cs.getColumnIndex("itm_price"));							
			if (!cs.isNull(cs.getColumnIndex("itm_amount_real")))
				amount = cs.getInt(cs.getColumnIndex("itm_amount_real"));							
			if (!cs.isNull(cs.getColumnIndex("mkp_price_default")))
				defaultPrice = cs.getDouble(cs.getColumnIndex("mkp_price_default"));							
			if (!cs.isNull(cs.getColumnIndex("prd_tax")))
				if (cs.getInt(cs.getColumnIndex("prd_tax")) == 1)
					isTax = true;
				else
					isTax = false;						

			// The sentinel means the item has no price of its own, so the market's default price
			// is used. If the market has no price for the product, the price becomes 0.
			if (price == MarketItem.NULL_VALUE_DOUBLE)
				price = defaultPrice;
			
			//this is the total of all items
			priceTotal = price * amount;
			//this is the total of all items with tax.
			priceTotalWithTax = price  * amount;			
			if (isTax)
				priceTotalWithTax = amount * price * (1 + (tax/100.0));
		
			// The first row of a new lst_id creates the MarketList. Its item count is set to 1
			// only when the row really holds an item, so an empty list keeps the total set by the
			// cursor reader.
			if (last_id != id) {
				item = MarketListManager.getMarketList(cs, _context);
				
				//Sumo 1 por cada item para poder saber cuantos items hay
				if (!cs.isNull(cs.getColumnIndex("itm_id")))
					item.setTotal(1);
				
				if (isPurchased) {
					item.setTotalPurchased(1);
					item.setValuePurchased(priceTotal);
					item.setValuePurchasedWithTax(priceTotalWithTax);
				}
				
				list.add(item);
				last_id = id;				
			} else {
				// Later rows of the same list always carry an item, so the count is increased
				// without checking itm_id. Purchased totals grow only for purchased items.
				item = list.get(list.size()-1);
				
				//Sumo 1 por cada item para poder saber cuantos items hay
				item.setTotal(item.getTotal()+1);
				
				if (isPurchased) {
					item.setTotalPurchased(item.getTotalPurchased()+1);
					item.setValuePurchased(item.getValuePurchased() + priceTotal);
					item.setValuePurchasedWithTax(item.getValuePurchasedWithTax() + priceTotalWithTax);
				}
			}			

			cs.moveToNext();
		}
		
		cs.close();
		sqlite.close();

		
		return list;
	}
	
	/**
	 * Returns null when no list has this id.
	 */
	public MarketList getMarketList(long id) {
		SQLiteDatabase sqlite = _db.getReadableDatabase();
		Cursor cs = sqlite.rawQuery(SELECT_MARKET_LIST_ID, new String[]{String.valueOf(id)});
		cs.moveToFirst();

		MarketList list = null;
		
		if (cs.getCount() == 0) {
			cs.close();
			sqlite.close();
		} else {
			list = MarketListManager.getMarketList(cs, _context);
			cs.close();
			sqlite.close();
		}
		
		return list;
	} 
	
	/**
	 * Returns null when lst_id is null. The cursor must already be on a row. Columns are looked up
	 * by name, so both the item join and the single-list query can be read.
	 */
	public static MarketList getMarketList(Cursor cs, Context context) {
		MarketList item = null;
		
		if (cs.isNull(cs.getColumnIndex(MARKET_LIST_ID)) == false) {
			String createdDate = cs.getString(cs.getColumnIndex(MARKET_LIST_CREATED)); 	
			String purchasedDate = cs.getString(cs.getColumnIndex(MARKET_LIST_PURCHASED_DATE)); 	

			item = new MarketList(cs.getLong(cs.getColumnIndex(MARKET_LIST_ID)),
					cs.getString(cs.getColumnIndex(MARKET_LIST_DESCRIPTION)),
					createdDate,
					0);
			item.setPurchaseDate(purchasedDate);
			item.setMarket(MarketManager.getMarket(cs, context));
			
			if (!cs.isNull(cs.getColumnIndex(MARKET_LIST_FINISHED)))
				item.setFinished(cs.getInt(cs.getColumnIndex(MARKET_LIST_FINISHED)) == 1 ? true : false);
			else
				item.setFinished(false);
			}

		return item;
	}
	
	/**
	 * Example: "7,5" becomes "7.5" and parses to 7.5, while "abc" returns defaultValue.
	 */
	private double convertToDouble(String numberStr, double defaultValue) {
		double ret = 0;

		try {
			String textConv = numberStr.replace(',', '.');
			ret = Double.parseDouble(textConv);
		} catch (NumberFormatException e) {
			ret = defaultValue;
		}
		
		return ret;
	}
}
