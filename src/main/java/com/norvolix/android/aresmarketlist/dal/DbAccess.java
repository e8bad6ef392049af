/*
 * Opens and versions the SQLite database behind the managers, creating the schema and migrating
 * older schemas step by step. onCreate and onUpgrade run inside the helper's open and only record
 * flags; VerifyDatabase must be called afterwards to force that open and then, outside it, seed
 * default data or run data migrations that need the other managers. Seeding reads a per-language
 * raw text file into categories, products and a default list in one transaction, falling back to a
 * few hard-coded rows. The delete methods wipe all tables and either re-add the id 0 market or
 * reseed everything.
 */
package com.norvolix.android.aresmarketlist.dal;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.norvolix.android.aresmarketlist.R;
import com.norvolix.android.aresmarketlist.domain.Category;
import com.norvolix.android.aresmarketlist.domain.Market;
import com.norvolix.android.aresmarketlist.domain.MarketItem;
import com.norvolix.android.aresmarketlist.domain.MarketList;
import com.norvolix.android.aresmarketlist.domain.Product;
import com.norvolix.android.aresmarketlist.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

/** DbAccess. Define all the operation (Creation, Update, etc) on the database */
public class DbAccess extends SQLiteOpenHelper {

	/**
	 * Used for string and raw resources and to construct the other managers.
	 */
	private Context _context;

    private static final String DATABASE_NAME = "MarketList.db";
    /**
     * Raising this number makes the helper call onUpgrade with the stored version on the next
     * open.
     */
    private static final int DATABASE_VERSION = 8;
    
    /**
     * Set by onCreate and read by VerifyDatabase to decide whether default data must be inserted.
     */
    private Boolean _newDatabase = false;
    /**
     * 0 means no upgrade ran through this instance; otherwise it holds the version the database
     * had before onUpgrade.
     */
    private int _upgradeOldVersion = 0; 
    
    /** Define a new instance of DbAccess */
    public DbAccess(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION); 
        _context = context; 
    }

    /** Oncreate actions. Define tables */
    @Override
    public void onCreate(SQLiteDatabase db) {
    	// Only the schema is built here; default rows are inserted later by VerifyDatabase through
    	// the flag.
    	createDb(db);
    	_newDatabase = true;
    }    
    
    /** OnUpgrade actions. Alter tables */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("MarketList", "Upgrading from version " + oldVersion + " to " + newVersion);
        // Kept so VerifyDatabase can run the data migrations matching the old version once the
        // open finishes.
        _upgradeOldVersion = oldVersion;
        // Steps are cumulative and run in order: a version 1 database passes every block, while a
        // version 4 database skips the first three and runs only the <=5, <=6 and <=7 blocks.
        if (oldVersion <= 1) {
            db.execSQL("ALTER TABLE Product ADD prd_price REAL");
            db.execSQL("ALTER TABLE MarketItem ADD itm_amount_real REAL");
        }
        if (oldVersion <= 2) {
            db.execSQL("create table Market(mkt_id integer primary key autoincrement, mkt_description text not null)");
            db.execSQL("ALTER TABLE MarketItem ADD itm_purchased INTEGER");
            db.execSQL("ALTER TABLE MarketItem ADD itm_price REAL");
            db.execSQL("ALTER TABLE MarketList ADD lst_purchased_date DATE");
            db.execSQL("ALTER TABLE MarketList ADD mkt_id INTEGER");
        }
        if (oldVersion <= 3) {
            db.execSQL("create table MarketProduct(mkp_id integer primary key autoincrement, mkt_id integer, prd_id integer, mkp_price_default real, mkp_date datetime, mkp_aisle text)");
            db.execSQL("create unique index IDX_MKT_PROD on MarketProduct (mkt_id,prd_id)");
            db.execSQL("ALTER TABLE MarketList ADD lst_finished INTEGER");
        }
        if (oldVersion <= 5) {
            // From here an SQLException from a step is swallowed, so the remaining steps still
            // run.
            try {
                db.execSQL("ALTER TABLE Product ADD prd_tax INTEGER");
            } catch (SQLException e) {}
        }
        if (oldVersion <= 6) {
            try {
                db.execSQL("ALTER TABLE Product ADD prd_barcode TEXT");
                db.execSQL("create index IDX_PRD_BARCODE on Product (prd_barcode)");
            } catch (SQLException e) {}
        }
        if (oldVersion <= 7) {
            try {
                db.execSQL("ALTER TABLE MarketProduct ADD mkp_aisle TEXT");
            } catch (SQLException e) {}
        }
    }

    /** Create the database (all the tables and indexes) */
    private void createDb(SQLiteDatabase db) {
        // Builds all six tables and both indexes directly; the Category definition comes from
        // CategoryManager.
        db.execSQL("create table Market(mkt_id integer primary key autoincrement, mkt_description text not null)");
        db.execSQL("create table MarketList(lst_id integer primary key autoincrement, lst_description text not null, lst_created datetime not null, mkt_id integer, lst_purchased_date datetime, lst_finished integer) ");
        db.execSQL(CategoryManager.SQL_CREATE_TABLE);
        db.execSQL("create table Product(prd_id integer primary key autoincrement, prd_description text not null, prd_price text not null, cat_id integer, prd_tax integer, prd_barcode text )");
        db.execSQL("create table MarketItem(itm_id integer primary key autoincrement, lst_id integer not null, prd_id integer not null, itm_amount_real real, itm_purchased inteter, itm_price real )");
        db.execSQL("create table MarketProduct(mkp_id integer primary key autoincrement, mkt_id integer, prd_id integer, mkp_price_default real, mkp_date datetime, mkp_aisle text)");
        db.execSQL("create unique index IDX_MKT_PROD on MarketProduct (mkt_id,prd_id)");
        db.execSQL("create index IDX_PRD_BARCODE on Product (prd_barcode)");
    }
    
    /** Verify if the database is correctly created and if requiered insert the default data */
    public void VerifyDatabase() {
    	// Opening the database is what triggers onCreate or onUpgrade and sets the flags checked
    	// below; the handle is closed because the follow-up work opens its own.
    	SQLiteDatabase sqlite = getReadableDatabase();
        sqlite.close();
        if (_newDatabase)
            insertItems();
        if (_upgradeOldVersion != 0) {
            // Data migrations follow the same cumulative <= rule as onUpgrade, so an old version 1
            // database runs all three blocks.
            if (_upgradeOldVersion <= 1) {
                // If it is an upgrade from an old version to version 2, update the itm_amount_real field
                sqlite = getReadableDatabase();
                sqlite.execSQL("UPDATE MarketItem SET itm_amount_real = ITM_AMOUNT");
                sqlite.close();
            }
            if (_upgradeOldVersion <= 2) {
                // If it is an upgrade from an old version to version 3, update the itm_purchased field
                sqlite = getReadableDatabase();
                Cursor cs = sqlite.rawQuery("SELECT itm_id FROM ShoppingItem", null);            
                cs.moveToFirst();
                for (int i = 0; i < cs.getCount(); i++){
                    sqlite.execSQL("UPDATE MarketItem SET itm_purchased = 1  WHERE itm_id = "+ cs.getString(0));
                    cs.moveToNext();
                }
                cs.close();
                sqlite.close();
            }
            if (_upgradeOldVersion <= 3) {
                // If it is an upgrade from an old version to version 4, update de MarketList data
                sqlite = getReadableDatabase();
                // Adds the market row with id 0 and then points lists with no market at it.
                sqlite.execSQL("INSERT INTO Market (mkt_id,mkt_description) VALUES (0, ?)",
                        new Object[] { _context.getString(R.string.market_no_defined_complete) });
                sqlite.execSQL("UPDATE MarketList SET lst_finished = 0");
                sqlite.execSQL("UPDATE MarketList SET mkt_id = 0 WHERE mkt_id IS NULL");
                sqlite.close();
                // Runs after the handle is closed; MarketProductManager fills MarketProduct from
                // the existing MarketItem rows.
                MarketProductManager mng = new MarketProductManager(_context);
                mng.insertFromMarketItem();
            }                
        }
    }

    /** Function insertItems. Insert the default data to initialize application */
    public void insertItems() {
    	// By the moment i try to load the products and categories from a default file
    	int iRes = getRawFromLanguage(_context, "raw/" + _context.getString(R.string.products_raw_file));
    	// A positive id means a raw file was found; otherwise insertOldItems inserts a few
    	// hard-coded rows instead.
    	if (iRes > 0) {
    	    // Define default data for initialize information
            Market market = new Market(0, _context.getString(R.string.market_no_defined_complete));
    	    getReadableDatabase();
    	    SQLiteDatabase sqlite = getReadableDatabase();
            sqlite.execSQL("INSERT INTO Market (mkt_id,mkt_description) VALUES (0, ?)",
                    new Object[] { market.getDescription() });
            CategoryManager cm = new CategoryManager(_context, this);
            ProductManager pm = new ProductManager(_context, this);
            long defaultMarketListId; 
            MarketItemManager mim = new MarketItemManager(_context, this);
            MarketListManager mlm = new MarketListManager(_context, this);
            // The managers receive this same handle through their overloads taking sqlite, so the
            // list, categories, products and items commit together.
            sqlite.beginTransaction();
            // The default list is created first so its id can be given to the items read from the
            // file.
            defaultMarketListId = mlm.insert(_context.getString(R.string.db_insert_list), Utils.convertDateToString(new Date(System.currentTimeMillis())), 0, Utils.convertDateToString(new Date(System.currentTimeMillis())), false, sqlite);
            // Read the raw file
            Resources theResources = _context.getResources();
            InputStream in_s = theResources.openRawResource(iRes);
            InputStreamReader inputreader = new InputStreamReader(in_s);
            BufferedReader buffreader = new BufferedReader(inputreader);
            String linea;
            // Stays 0 until the first category line, so products listed before any category get
            // category id 0.
            long lastCategoryId = 0;
            try {
                while (( linea = buffreader.readLine()) != null) {
                    if (!linea.equals("")) {
                        // Example: "***Fruit" creates category Fruit; "*Apple" creates product
                        // Apple under Fruit and also adds it to the default list; "Bread" creates
                        // the product only; blank lines are skipped.
                        if (linea.startsWith("***")) {
                            lastCategoryId = cm.insert(linea.substring(3).trim(),0,sqlite);
                        }
                        else {
                            boolean bInList = false;
                            if (linea.startsWith("*")) {
                                linea = linea.substring(1).trim();
                                bInList = true;
                            }
                            // Each product goes under the most recent category line seen.
                            long lastProductId = pm.insert(linea, lastCategoryId, 0, true, "", sqlite);
                            if (bInList) mim.insert(defaultMarketListId, lastProductId, 1, false, 0, sqlite);
                        }
                    }
                }
                buffreader.close();
                inputreader.close();
            } catch (IOException e) {
                sqlite.close();
                return;
            }
            // Committed only after the whole file has been read.
            sqlite.setTransactionSuccessful();
            sqlite.endTransaction();
            sqlite.close();
            // After the commit, MarketProductManager builds MarketProduct rows from the new items.
            MarketProductManager mng = new MarketProductManager(_context);
            mng.insertFromMarketItem();
    	}
    	else {
    		insertOldItems();
    	}
    }

    /** Function insertOldItems. Initialize de databasa adding a few default values */
    private void insertOldItems() {
        // Define default data for initialize the database
        Market market = new Market(0, _context.getString(R.string.market_no_defined_complete));
        // Inserts the id 0 market, then uses the object-based insert methods, each opening and
        // closing its own handle.
        getReadableDatabase();
        SQLiteDatabase sqlite = getReadableDatabase();
        sqlite.execSQL("INSERT INTO Market (mkt_id,mkt_description) VALUES (0, ?)",
                new Object[] { market.getDescription() });
        sqlite.close();
        CategoryManager cm = new CategoryManager(_context, this);
        ProductManager pm = new ProductManager(_context, this);
        MarketItemManager mim = new MarketItemManager(_context, this);
        MarketListManager mlm = new MarketListManager(_context, this);
        Category catBakery = new Category( _context.getString(R.string.db_insert_category_bakery), 0);
        Category catFruit = new Category( _context.getString(R.string.db_insert_category_fruit), 0);
        Product prodApple = new Product(_context.getString(R.string.db_insert_product_apple), catFruit, 0, false, "");
        Product prodOrange = new Product(_context.getString(R.string.db_insert_product_orange), catFruit, 0, false, "");
        Product prodMilk = new Product(_context.getString(R.string.db_insert_product_milk), catBakery, 0, false, "");
        Product prodBread = new Product(_context.getString(R.string.db_insert_product_bread), catBakery, 0, false, "");
        MarketList list = new MarketList(_context.getString(R.string.db_insert_list));
        list.setPurchaseDate(Utils.convertDateToString(new Date(System.currentTimeMillis())));
        list.setMarket(market);
        MarketItem itemApple = new MarketItem(list, prodApple, 1.0, 0.0);
        MarketItem itemOrange = new MarketItem(list, prodOrange, 1.0, 0.0);
        MarketItem itemMilk = new MarketItem(list, prodMilk, 1.0, 0.0);
        MarketItem itemBread = new MarketItem(list, prodBread, 1.0, 0.0);        
        // Category ids must be set before the product inserts, because the products hold these
        // same Category objects.
        catBakery.setId(cm.insert(catBakery));
        catFruit.setId(cm.insert(catFruit));

        prodApple.setId(pm.insert(prodApple));
        prodOrange.setId(pm.insert(prodOrange));
        prodMilk.setId(pm.insert(prodMilk));
        prodBread.setId(pm.insert(prodBread));

        // The list id is set before the items, which reference this list object.
        list.setId(mlm.insert(list));

        itemApple.setId(mim.insert(itemApple));
        itemOrange.setId(mim.insert(itemOrange));
        itemMilk.setId(mim.insert(itemMilk));
        itemBread.setId(mim.insert(itemBread));
        
        MarketProductManager mng = new MarketProductManager(_context);
   	    mng.insertFromMarketItem();
    }    

    /** Function deleteAllData. Delete all the information from the database */
    public void deleteAllData() {
        // Deletes dependent tables before the ones they refer to, then re-adds the id 0 market so
        // it exists again after the wipe.
        getReadableDatabase();
        SQLiteDatabase sqlite = getReadableDatabase();
        sqlite.execSQL("DELETE FROM MarketProduct");
        sqlite.execSQL("DELETE FROM MarketItem");
        sqlite.execSQL("DELETE FROM MarketList");
        sqlite.execSQL("DELETE FROM Market");
        sqlite.execSQL("DELETE FROM Product");
        sqlite.execSQL("DELETE FROM Category");
        sqlite.execSQL("INSERT INTO Market (mkt_id,mkt_description) VALUES (0, ?)",
                new Object[] { _context.getString(R.string.market_no_defined_complete) });
        sqlite.close();
    }

    /** Function deleteAllDataAndRestoreDb. Delete all the information from the database and restore the default data */
    public void deleteAllDataAndRestoreDb() {
        // No market row is re-added here because insertItems and insertOldItems both insert the id
        // 0 market themselves.
        getReadableDatabase();
        SQLiteDatabase sqlite = getReadableDatabase();
        sqlite.execSQL("DELETE FROM MarketProduct");
        sqlite.execSQL("DELETE FROM MarketItem");
        sqlite.execSQL("DELETE FROM MarketList");
        sqlite.execSQL("DELETE FROM Market");
        sqlite.execSQL("DELETE FROM Product");
        sqlite.execSQL("DELETE FROM Category");
        sqlite.close();
        insertItems();
    }    

    /** Function getRawFromLanguage. My database has a language support. Each language will have your own raw file for init the product database */
    private static int getRawFromLanguage(Context ctx, String rawName) {
        int retorno = 0;
        Resources theResources = ctx.getResources();
        // Resources.getIdentifier returns 0 when the name is not found, which triggers the English
        // fallback; if that is also missing, 0 is returned and insertItems uses insertOldItems.
        retorno = theResources.getIdentifier(rawName, null, ctx.getPackageName());
        if (retorno <= 0) {
            retorno = theResources.getIdentifier("raw/" + "products_en", null, ctx.getPackageName());
        }
        return retorno;
    }     
}
