/*
 * Stores products in a Product table and reads them back joined with their Category. remove first
 * deletes the product's MarketProduct and MarketItem rows through their own managers, then deletes
 * the product row. Reads build each Product with the static getProduct, which fills in defaults
 * for null columns and an uncategorized Category when no category matches. The barcode lookup can
 * skip one product id, so a caller can look for a different product with the same barcode. Each
 * public method opens and closes its own connection, except the insert overload that takes a
 * database.
 */
package com.norvolix.android.aresmarketlist.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.norvolix.android.aresmarketlist.R;
import com.norvolix.android.aresmarketlist.domain.Category;
import com.norvolix.android.aresmarketlist.domain.Product;

import java.util.ArrayList;

public class ProductManager {

	public static final String PRODUCT_TABLE = "Product";
	public static final String PRODUCT_ID = "prd_id";
	public static final String PRODUCT_DESCRIPTION = "prd_description";
	public static final String PRODUCT_PRICE = "prd_price";
	public static final String PRODUCT_TAX = "prd_tax";
	public static final String PRODUCT_BARCODE = "prd_barcode";

	/**
	 * The price column is declared text, tax holds 0 or 1, and cat_id can be null.
	 */
	public static final String SQL_CREATE_TABLE = "create table " + PRODUCT_TABLE + "("
			+ PRODUCT_ID + " integer primary key autoincrement, "
			+ PRODUCT_DESCRIPTION + " text not null, " + PRODUCT_PRICE
			+ " text not null, cat_id integer, " + PRODUCT_TAX + " integer, " + PRODUCT_BARCODE
			+ " text )";
	public static final String SQL_DROP_TABLE = "drop table " + PRODUCT_TABLE;

	/**
	 * The index is not unique, so several products can share a barcode, which is why
	 * getProductByBarcode loops over the results.
	 */
	public static final String SQL_IDX_PRD_BARCODE = "create index IDX_PRD_BARCODE on " + PRODUCT_TABLE +
			" (" + PRODUCT_BARCODE + ")";

	/**
	 * The left join keeps products that have no matching category. The query selects cat_id from
	 * b, so it comes back null both for a null a.cat_id and for an id with no Category row.
	 */
	private static final String SELECT_PRODUCTS = "select a." + PRODUCT_ID + ",a." + PRODUCT_DESCRIPTION + ","
			+ "a." + PRODUCT_PRICE + ",a." + PRODUCT_TAX + ",a." + PRODUCT_BARCODE + ",b.cat_id"
			+ ",b.cat_description,b.cat_color"
			+ " from " + PRODUCT_TABLE + " a left join Category b"
			+ " on a.cat_id=b.cat_id";

	/**
	 * NOCASE makes the ordering ignore case. Products with a null category description sort first,
	 * because SQLite orders nulls first when ascending.
	 */
	private static final String SELECT_PRODUCTS_ORDER_CATEGORY = SELECT_PRODUCTS + " order by b.cat_description"
			+ " COLLATE NOCASE, a." + PRODUCT_DESCRIPTION + " COLLATE NOCASE";

	private static final String SELECT_PRODUCTS_ORDER_PRODUCT = SELECT_PRODUCTS + " order by a." + PRODUCT_DESCRIPTION
			+ " COLLATE NOCASE, b.cat_description COLLATE NOCASE";

	private DbAccess _db;
	private Context _context;

	/** Constructor
	 *  Open DB access */
	public ProductManager(Context context) {
		_db = new DbAccess(context);
		_context = context;
	}

	public ProductManager(Context context, DbAccess db) {
		_db = db;
		_context = context;
	}

	/**
	 * The product must have a non-null category. The new id, or -1 on failure, is written back
	 * into the product.
	 */
	public long insert(Product product) {
		long id;
		SQLiteDatabase sqlite = _db.getWritableDatabase();
		id = insert(product.getDescription(), product.getCategory().getId(),
				product.getPrice(), product.isTax(), product.getBarcode(), sqlite);
		product.setId(id);
		sqlite.close();
		return id;
	}

	/**
	 * The caller owns the database. The category id is stored as given, unlike update, which
	 * stores null for ids of zero or less.
	 */
	public long insert(String description, long categoryId, double price,
							boolean tax, String barcode, SQLiteDatabase sqlite) {
		long id = -1;
		try {
			ContentValues newValues = new ContentValues();
			newValues.put(PRODUCT_DESCRIPTION, description);
			newValues.put("cat_id", categoryId);
			newValues.put(PRODUCT_PRICE, price);
			if (tax)
				newValues.put(PRODUCT_TAX, 1);
			else
				newValues.put(PRODUCT_TAX, 0);
			newValues.put(PRODUCT_BARCODE, barcode);
			// if insert return id, else return negative
			id = sqlite.insert(PRODUCT_TABLE, null, newValues);
		} catch (SQLException e) {
			Log.v("Insert into table " + PRODUCT_TABLE + " error: ",
					e.getMessage());
		}
		return id;
	}

	public boolean update(Product product) {
		boolean success = true;
		try {
			SQLiteDatabase sqlite = _db.getWritableDatabase();
			ContentValues newValues = new ContentValues();
			newValues.put(PRODUCT_DESCRIPTION, product.getDescription());
			// Ids of zero or less, such as the 0 used for the uncategorized placeholder, become
			// null, so the product reads back as uncategorized.
			if (product.getCategory().getId() <= 0)
				newValues.putNull("cat_id");
			else
				newValues.put("cat_id", product.getCategory().getId());
			newValues.put(PRODUCT_PRICE, product.getPrice());
			if (product.isTax())
				newValues.put(PRODUCT_TAX, 1);
			else
				newValues.put(PRODUCT_TAX, 0);
			newValues.put(PRODUCT_BARCODE, product.getBarcode());

			sqlite.update(PRODUCT_TABLE, newValues, PRODUCT_ID + "="
					+ product.getId(), null);
			sqlite.close();
		} catch (SQLException e) {
			Log.v("Update table " + PRODUCT_TABLE + " error: ", e.getMessage());
			success = false;
		}
		return success;
	}

	/**
	 * Changes only the description of the product with this id.
	 */
	public boolean update(long id, String description) {
		boolean success = true;
		try {
			SQLiteDatabase sqlite = _db.getWritableDatabase();
			ContentValues newValues = new ContentValues();
			newValues.put(PRODUCT_DESCRIPTION, description);

			sqlite.update(PRODUCT_TABLE, newValues, PRODUCT_ID + "=" + id, null);
			sqlite.close();
		} catch (SQLException e) {
			Log.v("Update table " + PRODUCT_TABLE + " error: ", e.getMessage());
			success = false;
		}
		return success;
	}

	public boolean remove(Product product) {
		boolean success = true;
		try {
			// delete the Product from Market Product
			MarketProductManager mpm = new MarketProductManager(_context);
			mpm.removeProduct(product);
			// delete the MarketItem
			MarketItemManager mkm = new MarketItemManager(_context);
			mkm.removeProduct(product);
			SQLiteDatabase sqlite = _db.getWritableDatabase();
			sqlite.delete(PRODUCT_TABLE, PRODUCT_ID + "=" + product.getId(), null);
			sqlite.close();
		} catch (SQLException e) {
			Log.v("delete table " + PRODUCT_TABLE + " error: ", e.getMessage());
			success = false;
		}
		return success;
	}

	public boolean changeCategory(Category oldCategory, Category newCategory) {
		boolean success = true;
		try {
			SQLiteDatabase sqlite = _db.getWritableDatabase();
			ContentValues newValues = new ContentValues();
			// With no new category, cat_id gets an empty string. The join finds no category for
			// it, so these products read back as uncategorized.
			if (newCategory != null)
				newValues.put("cat_id", newCategory.getId());
			else
				newValues.put("cat_id", "");
			sqlite.update(PRODUCT_TABLE, newValues, "cat_id=" + oldCategory.getId(), null);
			sqlite.close();
		} catch (SQLException e) {
			Log.v("update table " + PRODUCT_TABLE + " error: ", e.getMessage());
			success = false;
		}
		return success;
	}

	public Product getProductByBarcode (String barcode) {
		return getProductByBarcode(barcode, -1);
	}

	/**
	 * Returns the first match whose id differs from productIdIgnore. For example, if ids 3 and 7
	 * share a barcode, ignoring 3 returns 7, and if only 3 has it the result is null. -1 skips
	 * nothing.
	 */
	public Product getProductByBarcode (String barcode, long productIdIgnore) {
		Product prd = null;
		SQLiteDatabase sqlite = _db.getReadableDatabase();
		String selectString = SELECT_PRODUCTS + " WHERE " + PRODUCT_BARCODE + "=?";
		Cursor cs = sqlite.rawQuery(selectString, new String[] { barcode });
		cs.moveToFirst();
		for (int i = 0; i < cs.getCount(); i++) {
			// Do not take the Product Id if ignore
			long id = cs.getLong(cs.getColumnIndex(PRODUCT_ID));
			if (id != productIdIgnore) {
				prd = getProduct(cs, _context);
				break;
			}
			cs.moveToNext();
		}
		cs.close();
		sqlite.close();
		return prd;
	}

	/**
	 * The flag picks the ordering: by category, then description, or by description, then
	 * category.
	 */
	public ArrayList<Product> getProductArrayList(Boolean orderCategory) {
		ArrayList<Product> products = null;
		products = new ArrayList<Product>();
		SQLiteDatabase sqlite = _db.getReadableDatabase();
		Cursor cs;
		if (orderCategory)
			cs = sqlite.rawQuery(SELECT_PRODUCTS_ORDER_CATEGORY, null);
		else
			cs = sqlite.rawQuery(SELECT_PRODUCTS_ORDER_PRODUCT, null);
		cs.moveToFirst();
		for (int i = 0; i < cs.getCount(); i++) {
			products.add(getProduct(cs, _context));
			cs.moveToNext();
		}
		cs.close();
		sqlite.close();
		return products;
	}

	// static methods
	public static Product getProduct(Cursor cs, Context context) {
		// These defaults are used when the price, tax or barcode column is null.
		double price = 0.0;
		boolean tax = true;
		String barcode = "";

		Category category;
		// CategoryManager.getCategory reads the category columns from this same cursor row.
		if (cs.isNull(cs.getColumnIndex("cat_id")))
			category = new Category(0, context.getString(R.string.uncategoryzed), 0);
		else
			category = CategoryManager.getCategory(cs, context);

		if (!cs.isNull(cs.getColumnIndex(PRODUCT_PRICE)))
			price = cs.getDouble(cs.getColumnIndex(PRODUCT_PRICE));

		if (!cs.isNull(cs.getColumnIndex(PRODUCT_TAX))) {
			// Only a stored 1 means taxed. Any other non-null value means untaxed.
			if (cs.getInt(cs.getColumnIndex(PRODUCT_TAX)) == 1)
				tax = true;
			else
				tax = false;
		}

		if (!cs.isNull(cs.getColumnIndex(PRODUCT_BARCODE)))
			barcode = cs.getString(cs.getColumnIndex(PRODUCT_BARCODE));

		// The description is read without a null check because the table declares it not null.
		return new Product(cs.getLong(cs.getColumnIndex(PRODUCT_ID)),
				cs.getString(cs.getColumnIndex(PRODUCT_DESCRIPTION)),
				category, price, tax, barcode);
	}
}
