/*
 * Stores and queries per-market records for products (a default price, a date and an aisle) in a
 * SQLite table with a unique index on the market and product pair. Each public method opens a
 * database from DbAccess, runs its statements and closes it. The private insert and update helpers
 * take a database that is already open, so insertFromMarketItem can run many of them inside one
 * transaction. That method reads past purchases and inserts or updates one record per market and
 * product. The static getMarketProduct turns a cursor row into a MarketProduct by column name.
 */
package com.norvolix.android.aresmarketlist.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norvolix.android.aresmarketlist.domain.Market;
import com.norvolix.android.aresmarketlist.domain.MarketItem;
import com.norvolix.android.aresmarketlist.domain.MarketProduct;
import com.norvolix.android.aresmarketlist.domain.Product;
import com.norvolix.android.aresmarketlist.util.Utils;

import java.util.ArrayList;
import java.util.Date;

public class MarketProductManager {

	public static final String MARKET_PRODUCT_TABLE = "MarketProduct";
	public static final String MARKET_PRODUCT_ID = "mkp_id";
	public static final String MARKET_PRODUCT_DEFAULT_PRICE = "mkp_price_default";
	public static final String MARKET_PRODUCT_DATE = "mkp_date";
	public static final String MARKET_PRODUCT_AISLE = "mkp_aisle";

	/**
	 * The price is a real column, the date is stored as datetime text and the aisle as text, and
	 * all of them can be null.
	 */
	public static final String SQL_CREATE_TABLE = "create table "
			+ MARKET_PRODUCT_TABLE + "(" + MARKET_PRODUCT_ID + " integer primary key autoincrement, mkt_id integer, "
			+ "prd_id"
			+ " integer, " + MARKET_PRODUCT_DEFAULT_PRICE + " real, " + MARKET_PRODUCT_DATE + " datetime, "
			+ MARKET_PRODUCT_AISLE + " text)";
	/**
	 * Because of this index there is at most one row per market and product, so a second insert
	 * for the same pair fails and the insert helper returns -1.
	 */
	public static final String SQL_CREATE_UNIQUE_INDEX = "create unique index IDX_MKT_PROD on "
			+ MARKET_PRODUCT_TABLE + " (mkt_id,prd_id)";
	public static final String SQL_DROP_TABLE = "drop table " + MARKET_PRODUCT_TABLE;

	/**
	 * ifnull turns a null aisle into an empty string, so objects built from this query get ""
	 * instead of null.
	 */
	private static final String SELECT_MARKET_PRODUCTS = "select "
			+ MARKET_PRODUCT_ID + ",mkt_id,prd_id," + MARKET_PRODUCT_DEFAULT_PRICE + ","
			+ MARKET_PRODUCT_DATE	+ ", ifnull(" + MARKET_PRODUCT_AISLE	+ ", '') " + MARKET_PRODUCT_AISLE + " from " + MARKET_PRODUCT_TABLE;

	/**
	 * Null and empty aisles merge into a single "" entry, which sorts first.
	 */
	private static final String SELECT_AISLE = "select distinct ifnull("
			+ MARKET_PRODUCT_AISLE + ", '') " + MARKET_PRODUCT_AISLE + " from " + MARKET_PRODUCT_TABLE +
			" order by 1";

	/**
	 * Returns one row per purchased item with its item price, the product's own price, the list's
	 * purchase date and the existing MarketProduct id (null from the left join when there is
	 * none). Sorting by market, then product, then newest date first puts the most recent purchase
	 * at the head of each pair, and insertFromMarketItem relies on that.
	 */
	private static final String SELECT_MARKET_ITEM_PRODUCTS = "select b.mkt_id,a.prd_id"
			+ ",a.itm_price,c." + ProductManager.PRODUCT_PRICE
			+ ",b.lst_purchased_date,d." + MARKET_PRODUCT_ID
			+ " from MarketItem a" + " inner join "
			+ "MarketList b" + " on a.lst_id"
			+ "=b.lst_id" + " inner join "
			+ ProductManager.PRODUCT_TABLE + " c" + " on a.prd_id"
			+ "=c." + ProductManager.PRODUCT_ID + " left join "
			+ MARKET_PRODUCT_TABLE + " d" + " on a."
			+ "prd_id=d.prd_id"
			+ " AND b.mkt_id=d.mkt_id"
			+ " order by b."
			+ "mkt_id,a.prd_id"
			+ ",b.lst_purchased_date desc";

	/**
	 * Same rows as the query above, limited to one market (the ? parameter) and to products whose
	 * price is above zero.
	 */
	private static final String SELECT_MARKET_ITEM_PRODUCTS_MARKET = "select b.mkt_id,a.prd_id"
			+ ",a.itm_price,c." + ProductManager.PRODUCT_PRICE
			+ ",b.lst_purchased_date,d." + MARKET_PRODUCT_ID
			+ " from MarketItem a" + " inner join "
			+ "MarketList b" + " on a."
			+ "lst_id=b.lst_id"
			+ " inner join "
			+ ProductManager.PRODUCT_TABLE + " c" + " on a."
			+ "prd_id=c." + ProductManager.PRODUCT_ID + " left join "
			+ MARKET_PRODUCT_TABLE + " d" + " on a."
			+ "prd_id=d.prd_id"
			+ " AND b.mkt_id=d.mkt_id"
			+ " where b."
			+ "mkt_id = ?" + " and " + "c." + ProductManager.PRODUCT_PRICE + " > 0"
			+ " order by b."
			+ "mkt_id,a.prd_id"
			+ ",b.lst_purchased_date desc";

	/**
	 * Used to open a fresh connection in each method; every method closes the connection it
	 * opened.
	 */
	private DbAccess _db;
	private Context _context;

	public MarketProductManager(Context context) {
		_db = new DbAccess(context);
		_context = context;
	}

	public MarketProductManager(Context context, DbAccess db) {
		_db = db;
		_context = context;
	}

	/**
	 * Writes the new row id back into the object, or -1 when the insert fails.
	 */
	public long insert(MarketProduct marketProduct) {
		long id;
		SQLiteDatabase sqlite = _db.getWritableDatabase();
		id = insert(marketProduct.getMarketId(), marketProduct.getProductId(),
				marketProduct.getDefaultPrice(), marketProduct.getDate(), marketProduct.getAisle(), sqlite);
		marketProduct.setId(id);
		sqlite.close();
		return id;
	}

	/**
	 * The caller owns the database and must close it. A null date leaves the date column null.
	 */
	private long insert(long marketId, long productId, double defaultPrice, String date, String aisle,
						SQLiteDatabase sqlite) {
		long id = -1;
		try {
			ContentValues newValues = new ContentValues();
			newValues.put("mkt_id", marketId);
			newValues.put("prd_id", productId);
			newValues.put(MARKET_PRODUCT_DEFAULT_PRICE, defaultPrice);
			newValues.put(MARKET_PRODUCT_AISLE, aisle);
			if (date != null)
				newValues.put(MARKET_PRODUCT_DATE, date);
			id = sqlite.insert(MARKET_PRODUCT_TABLE, null, newValues);
		} catch (SQLException e) {
			Log.v("Insert into table " + MARKET_PRODUCT_TABLE + " error: ",
					e.getMessage());
		}
		return id;
	}

	/**
	 * Matches the row by market and product ids, not by the row id. It returns true even when no
	 * row matches. A null date keeps the stored date, but the aisle is always overwritten.
	 */
	public boolean update(MarketProduct marketProduct) {
		boolean success = true;
		try {
			SQLiteDatabase sqlite = _db.getWritableDatabase();
			ContentValues newValues = new ContentValues();
			newValues.put(MARKET_PRODUCT_DEFAULT_PRICE, marketProduct.getDefaultPrice());
			if (marketProduct.getDate() != null)
				newValues.put(MARKET_PRODUCT_DATE, marketProduct.getDate());
			newValues.put(MARKET_PRODUCT_AISLE, marketProduct.getAisle());
			sqlite.update(MARKET_PRODUCT_TABLE, newValues, "mkt_id="
					+ marketProduct.getMarketId() + " AND prd_id=" + marketProduct.getProductId(), null);
			sqlite.close();
		} catch (SQLException e) {
			Log.v("Update table Market error: ",
					e.getMessage());
			success = false;
		}
		return success;
	}

	/**
	 * Matches by row id and leaves the aisle untouched. The caller owns the database.
	 */
	private boolean update(long marketProductId, double defaultPrice, String date, SQLiteDatabase sqlite) {
		boolean success = true;
		try {
			ContentValues newValues = new ContentValues();
			newValues.put(MARKET_PRODUCT_DEFAULT_PRICE, defaultPrice);
			if (date != null)
				newValues.put(MARKET_PRODUCT_DATE, date);
			sqlite.update(MARKET_PRODUCT_TABLE, newValues, MARKET_PRODUCT_ID + "=?",
					new String[]{String.valueOf(marketProductId)});
		} catch (SQLException e) {
			Log.v("Update table Market error: ",
					e.getMessage());
			success = false;
		}
		return success;
	}

	public boolean remove(MarketProduct marketProduct) {
		boolean success = true;
		try {
			SQLiteDatabase sqlite = _db.getWritableDatabase();
			sqlite.delete(MARKET_PRODUCT_TABLE, "mkt_id"
					+ "=" + marketProduct.getMarketId() + " AND prd_id" +
					"=" + marketProduct.getProductId(), null);
			sqlite.close();
		} catch (SQLException e) {
			Log.v("Delete table Market error: ",
					e.getMessage());
			success = false;
		}
		return success;
	}

	public boolean removeMarket(Market market) {
		boolean success = true;
		try {
			SQLiteDatabase sqlite = _db.getWritableDatabase();
			sqlite.delete(MARKET_PRODUCT_TABLE, "mkt_id"
					+ "=" + String.valueOf(market.getId()), null);
			sqlite.close();
		} catch (SQLException e) {
			Log.v("Delete table Market error: ",
					e.getMessage());
			success = false;
		}
		return success;
	}

	public boolean removeProduct(Product product) {
		boolean success = true;
		try {
			SQLiteDatabase sqlite = _db.getWritableDatabase();
			sqlite.delete(MARKET_PRODUCT_TABLE, "prd_id"
					+ "=" + String.valueOf(product.getId()), null);
			sqlite.close();
		} catch (SQLException e) {
			Log.v("Delete table Market error: ",
					e.getMessage());
			success = false;
		}
		return success;
	}

	/**
	 * An empty where clause makes SQLiteDatabase.delete remove every row of the table.
	 */
	public boolean removeAll() {
		boolean success = true;
		try {
			SQLiteDatabase sqlite = _db.getWritableDatabase();
			sqlite.delete(MARKET_PRODUCT_TABLE, "", null);
			sqlite.close();
		} catch (SQLException e) {
			Log.v("Delete table Market error: ",
					e.getMessage());
			success = false;
		}
		return success;
	}

	public boolean removeMarket(long marketId) {
		boolean success = true;
		try {
			SQLiteDatabase sqlite = _db.getWritableDatabase();
			sqlite.delete(MARKET_PRODUCT_TABLE, "mkt_id"
					+ "=" + String.valueOf(marketId), null);
			sqlite.close();
		} catch (SQLException e) {
			Log.v("Delete table Market error: ",
					e.getMessage());
			success = false;
		}
		return success;
	}

	/**
	 * -1 selects the query over all markets.
	 */
	public void insertFromMarketItem() {
		insertFromMarketItem(-1);
	}

	public void insertFromMarketItem(long marketIdInsert) {
		SQLiteDatabase sqlite = _db.getReadableDatabase();
		Cursor cs;
		if (marketIdInsert == -1)
			cs = sqlite.rawQuery(SELECT_MARKET_ITEM_PRODUCTS, null);
		else
			cs = sqlite.rawQuery(SELECT_MARKET_ITEM_PRODUCTS_MARKET, new String[]{String.valueOf(marketIdInsert)});
		// The loop walks the rows by count, so it must start on the first row.
		cs.moveToFirst();
		// All inserts and updates go into one transaction, so they commit together at
		// endTransaction.
		sqlite.beginTransaction();
		long lastMarketId = -1;
		long lastProductId = -1;
		for (int i = 0; i < cs.getCount(); i++) {
			long marketId = cs.getLong(0);
			long productId = cs.getLong(1);
			// Only the first row of each market and product pair is used, and that row is the
			// newest purchase. For example, rows (1,5,2.5,d2), (1,5,3.0,d1), (1,6,...) give pair
			// 1/5 a price of 2.5, skip the second row, then handle 1/6. Rows with a null market id
			// are skipped.
			if (!cs.isNull(0) && ( lastMarketId != marketId || lastProductId != productId ) ) {
				double price = cs.getDouble(2);
				double productPrice = cs.getDouble(3);
				// if only have product price
				if (price == MarketItem.NULL_VALUE_DOUBLE)
					price = productPrice;
				// The getDouble reads above come before this line. A missing item price falls back
				// to the product's own price column.
				String date = cs.getString(4);
				// A purchase with no date is stamped with the current time, formatted by Utils.
				if (date == null)
					date = Utils.convertDateToString(new Date(System.currentTimeMillis()));
				long mpId = -1;
				if (!cs.isNull(5))
					mpId = cs.getLong(5);
				// A null id from the left join means no record exists yet, so one is inserted with
				// an empty aisle. Otherwise the price and date are updated and the aisle is kept.
				if (mpId == -1)
					insert(marketId, productId, price, date, "", sqlite);
				else
					update(mpId, price, date, sqlite);
				lastMarketId = marketId;
				lastProductId = productId;
			}
			cs.moveToNext();
		}
		cs.close();
		// The helpers catch their own SQLExceptions, so a failed row does not stop the rest of the
		// batch from committing.
		sqlite.setTransactionSuccessful();
		sqlite.endTransaction();
		sqlite.close();
	}

	/**
	 * Returns the distinct aisles in ascending order, including "" when any record has no aisle.
	 */
	public ArrayList<String> getAisleList() {
		ArrayList<String> aisleList = new ArrayList<String>();
		String aisle;
		SQLiteDatabase sqlite = _db.getReadableDatabase();
	    Cursor cs = sqlite.rawQuery(SELECT_AISLE, null);
	    cs.moveToFirst();
	    for (int i = 0; i <cs.getCount(); i++) {
	    	aisle = cs.getString(0);
	        aisleList.add(aisle);
	        cs.moveToNext();
	    }
	    cs.close();
	    sqlite.close();
	    return aisleList;
	}//getAisleList

	public ArrayList<MarketProduct> getMarketArrayList() {
		ArrayList<MarketProduct> marketProducts = new ArrayList<MarketProduct>();
		SQLiteDatabase sqlite = _db.getReadableDatabase();
	    Cursor cs = sqlite.rawQuery(SELECT_MARKET_PRODUCTS, null);
	    cs.moveToFirst();
	    for (int i = 0; i <cs.getCount(); i++) {
	     marketProducts.add(getMarketProduct(cs, _context));
	     cs.moveToNext();
	    }
	    cs.close();
	    sqlite.close();
	    return marketProducts;
	}

	/**
	 * Returns null when there is no record. The unique index allows at most one.
	 */
	public MarketProduct getMarketProduct(long marketId, long productId) {
		MarketProduct mp = null;
		SQLiteDatabase sqlite = _db.getReadableDatabase();
		Cursor cs = sqlite.rawQuery(SELECT_MARKET_PRODUCTS + " WHERE mkt_id=?" +
				" AND prd_id=?",
				new String[] { String.valueOf(marketId), String.valueOf(productId) });
	    cs.moveToFirst();
	    if (cs.getCount() > 0)
	      mp = getMarketProduct(cs, _context);
	    cs.close();
	    sqlite.close();
	    return mp;
	}

	// static methods
	public static MarketProduct getMarketProduct(Cursor cs, Context context) {
		// Reads by column name, so the cursor must contain mkt_id, prd_id and the MARKET_PRODUCT_*
		// columns. Returns null when mkt_id is null.
		MarketProduct mp;
		if (cs.isNull(cs.getColumnIndex("mkt_id")))
			mp = null;
		else {
			String date = cs.getString(cs.getColumnIndex(MARKET_PRODUCT_DATE));
			mp = new MarketProduct(
					cs.getLong(cs.getColumnIndex("mkt_id")),
					cs.getLong(cs.getColumnIndex("prd_id")),
					cs.getDouble(cs.getColumnIndex(MARKET_PRODUCT_DEFAULT_PRICE)),
					date,
					cs.getString(cs.getColumnIndex(MARKET_PRODUCT_AISLE)));
			// The row id is set to -1 when the cursor has a null id.
			if (cs.isNull(cs.getColumnIndex(MARKET_PRODUCT_ID)))
				mp.setId(-1);
			else
				mp.setId(cs.getLong(cs.getColumnIndex(MARKET_PRODUCT_ID)));
		}
		return mp;
	}
}
