/*
 * Stores markets, each an id and a description, in the SQLite table Market through DbAccess,
 * opening and closing a database around each public call. Removing a market first deletes its
 * offers through MarketProductManager, then moves its lists to market id 0 through
 * MarketListManager.changeMarket, and only then deletes the Market row. The static getMarket turns
 * the mkt_id and mkt_description cursor columns into a Market and is also used by
 * MarketListManager on its joined rows.
 */
package com.norvolix.android.aresmarketlist.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norvolix.android.aresmarketlist.domain.Market;

import java.util.ArrayList;

public class MarketManager {

	public final static String MARKET_TABLE = "Market";
	public final static String MARKET_ID = "mkt_id";
	public final static String MARKET_DESCRIPTION = "mkt_description";
	
	public final static String SQL_CREATE_TABLE = "create table Market("
		     + "mkt_id integer primary key autoincrement, "
		     + "mkt_description text not null)";
		
	public final static String SQL_DROP_TABLE = "drop table Market";
		
	private final static String SELECT_MARKETS = "select mkt_id,mkt_description from Market";
	
	private DbAccess _db;
    private Context _context;
	
	public MarketManager (Context context) {
		_db = new DbAccess(context);
		_context = context;
	}
	
	public MarketManager (Context context, DbAccess db) {
		_db = db;
		_context = context;
	}

	/**
	 * Writes the generated id back into the market, or -1 when SQLiteDatabase.insert fails.
	 */
	public long insert(Market market) {
		long id = -1;
		try {
            SQLiteDatabase sqlite = _db.getWritableDatabase();
	    	ContentValues newValues = new ContentValues();
	    	newValues.put(MARKET_DESCRIPTION, market.getDescription());
	        id = sqlite.insert(MARKET_TABLE, null, newValues);
	        market.setId(id);
            sqlite.close();
        } catch (SQLException e) {
            Log.v("Insert into table Market error: ", e.getMessage());
        }
		
		return id;
	}
	
	public boolean update(Market market) {
		boolean ret = true;
        try {
            SQLiteDatabase sqlite = _db.getWritableDatabase();
	    	ContentValues newValues = new ContentValues();
	    	newValues.put(MARKET_DESCRIPTION, market.getDescription());
	        // The count of updated rows is ignored, so true is returned even when no row has this
	        // id.
	        sqlite.update(MARKET_TABLE, newValues, MARKET_ID + "=" + market.getId(), null);
            sqlite.close();
        } catch (SQLException e) {
            ret = false;
            Log.v("Update table Market error: ", e.getMessage());
        }
		
		return ret;
	}	
	
	public boolean remove(Market market) {
		boolean ret = true;
        try {
        	
        	//primero debo eliminar todas las ofertas relacionadas al Mercado!
        	MarketProductManager mpm = new MarketProductManager(_context);
        	// The order matters: offers go first, then the lists are moved, and the Market row is
        	// deleted last.
        	mpm.removeMarket(market);
        	
        	//Reasigno las listas del Mercado a un mercado vacío antes de eliminarlo
        	MarketListManager mng = new MarketListManager(_context);
        	// Lists end up with mkt_id 0. Autoincrement ids start at 1, so the left join in
        	// MarketListManager finds no market for them and they read back with a null market.
        	mng.changeMarket(market, new Market(0, ""));
        	
            SQLiteDatabase sqlite = _db.getWritableDatabase();
            sqlite.delete(	MARKET_TABLE, 
            				MARKET_ID + "=" + market.getId(),
            				null );
            sqlite.close();
        } catch (SQLException e) {
            ret = false;
            Log.v("Delete table Market error: ", e.getMessage());
        }
		
		return ret;
	}	
	
	public ArrayList<Market> getMarketArrayList () {
		ArrayList<Market> markets = new ArrayList<Market>();

		SQLiteDatabase sqlite = _db.getReadableDatabase();
		Cursor cs = sqlite.rawQuery(SELECT_MARKETS, null);
		cs.moveToFirst();

		// Rows come back in whatever order SQLite returns them, because the query has no order by
		// clause.
		for (int i=0; i<cs.getCount(); i++) {
			markets.add(MarketManager.getMarket(cs, _context));
			cs.moveToNext();
		}
		
		cs.close();
		sqlite.close();
		
		return markets;
	} 
	
	public static Market getMarket(Cursor cs, Context context) {
		// Returns null when mkt_id is null, as for a list with no market in the left join.
		return cs.isNull(cs.getColumnIndex(MARKET_ID)) ? 
				null : 
				new Market(cs.getLong(cs.getColumnIndex(MARKET_ID)),
				cs.getString(cs.getColumnIndex(MARKET_DESCRIPTION)));
	}
	
}
