/*
 * Reads and writes rows of the Category table through a DbAccess helper, either created per
 * manager or shared by the caller. insert(Category) opens its own writable handle and delegates to
 * the overload that takes an open SQLiteDatabase, which DbAccess uses while seeding inside its own
 * transaction. remove first calls ProductManager.changeCategory for the category and only then
 * deletes the row. Both list methods build Category objects through the static getCategory row
 * mapper.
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

import java.util.ArrayList;
import java.util.Collections;

/** CategoryManager define all operations on table Category */
public class CategoryManager {
    
    /**
     * Either a fresh helper or the caller's own instance; DbAccess passes itself so seeding shares
     * its open handle.
     */
    private DbAccess _db;
    /**
     * Needed to build a ProductManager in remove and to read the uncategorized label resource.
     */
    private Context _context;
    
    public static final String CATEGORY_TABLE = "Category";
    
    public static final String CATEGORY_ID = "cat_id";
    public static final String CATEGORY_DESCRIPTION = "cat_description";
    public static final String CATEGORY_COLOR = "cat_color";
        
    /**
     * Executed by DbAccess.createDb; the autoincrement id is the value insert returns and
     * update/remove match on.
     */
    public static final String SQL_CREATE_TABLE = "create table " + CATEGORY_TABLE + "("
                                                + CATEGORY_ID + " integer primary key autoincrement, "
                                                + CATEGORY_DESCRIPTION + " text not null, " 
                                                + CATEGORY_COLOR + " integer)";   

    public static final String SQL_DROP_TABLE = "drop table " + CATEGORY_TABLE;
    
    /**
     * No where or order clause, so every row comes back in database order; sorting happens only in
     * getCategoryArrayListWithUncategoryzed.
     */
    private static final String SELECT_CATEGORIES = "select " + CategoryManager.CATEGORY_ID + ","
                                                                 + CategoryManager.CATEGORY_DESCRIPTION + "," 
                                                                 + CategoryManager.CATEGORY_COLOR + " from " + CategoryManager.CATEGORY_TABLE;

    /** Definie a new instance of CategoryManager */
    public CategoryManager(Context context) {
        _db = new DbAccess(context);
        _context = context;
    }
    
    /** Definie a new instance of CategoryManager */
    public CategoryManager(Context context, DbAccess db) {
        _db = db; 
        _context = context;
    }
    
    /** Insert a Category into database */
    public long insert(Category cat) {
        SQLiteDatabase sqlite = _db.getWritableDatabase();
        // The generated id is written back into cat even when it is -1 after a failed insert.
        long id = insert(cat.getDescription(), cat.getColor(), sqlite);
        cat.setId(id);
        // Closes only the handle opened just above; the three-argument overload leaves closing to
        // its caller.
        sqlite.close();
        return id;
    }
    
    /** Insert a Category into database */
    public long insert(String description, long color, SQLiteDatabase sqlite) {        
        // Stays -1 when an SQLException is caught; SQLiteDatabase.insert itself also returns -1 on
        // error, so callers see one failure value.
        long retId = -1L;
        try {
            ContentValues newValues = new ContentValues();
            newValues.put(CATEGORY_DESCRIPTION, description);
            newValues.put(CATEGORY_COLOR, color);
            retId = sqlite.insert(CATEGORY_TABLE, null, newValues);
        } catch (SQLException e) {
            Log.v("Insert into table " + CATEGORY_TABLE + " error: ", e.getMessage());
        }
        return retId;
    }

    /** Update a Category on database */
    public boolean update(Category cat){
        boolean retCode = false;
        try {
            SQLiteDatabase sqlite = _db.getWritableDatabase();
        
            ContentValues updateValues = new ContentValues();            
            updateValues.put(CATEGORY_DESCRIPTION, cat.getDescription());
            updateValues.put(CATEGORY_COLOR, cat.getColor());
    
            // The where clause is built by concatenating the numeric id, and the count of updated
            // rows is ignored, so an id matching no row still returns true.
            sqlite.update(CATEGORY_TABLE, updateValues, CATEGORY_ID + "=" + cat.getId(), null);                                
    
            sqlite.close();
            retCode = true;
        } catch (SQLException e) {
            Log.v("Update table " + CATEGORY_TABLE + " error: ", e.getMessage());            
        }
        return retCode;
    }

    /** Remove a Category from database */
    public boolean remove(Category cat){
        boolean retCode;
        try {            
            // Before the delete, the category and null are handed to
            // ProductManager.changeCategory, so that work runs while the category row still
            // exists.
            ProductManager mng = new ProductManager(_context);
            mng.changeCategory(cat, null);
            SQLiteDatabase sqlite = _db.getWritableDatabase();
            // Deletes by id; a missing id deletes nothing and still returns true.
            sqlite.delete(CATEGORY_TABLE, CATEGORY_ID + "=" + cat.getId(), null);
            sqlite.close();
            retCode = true;
        } catch (SQLException e) {
            Log.v("Delete table " + CATEGORY_TABLE + " error: ", e.getMessage());
            retCode = false;            
        }
    
        return retCode;
    }
    
    /** Return a ArrayList with all the categoreies from de database */
    public ArrayList<Category> getCategoryArrayList() {

        ArrayList<Category> list = new ArrayList<Category>();
        SQLiteDatabase sqlite = null;
        sqlite = _db.getReadableDatabase();
        Cursor cs = sqlite.rawQuery(SELECT_CATEGORIES, null); 
        
        // Walks the cursor by its row count, so an empty table yields an empty list rather than an
        // error.
        cs.moveToFirst();
        for (int i=0; i < cs.getCount(); i++){               
            Category cat = getCategory(cs, _context);
            list.add(cat);
            cs.moveToNext();
        }
        cs.close();
        sqlite.close();
        return list;
    }

    /** Return a ArrayList with all the categoreies from de database plus the uncategoryzed resource */
    public ArrayList<Category> getCategoryArrayListWithUncategoryzed() {
        ArrayList<Category> list = getCategoryArrayList();
        // Adds an entry with id 0 and color 0 that is never stored in the table, then sorts the
        // list with Category's natural ordering.
        list.add(new Category(0, _context.getString(R.string.uncategoryzed), 0));
        Collections.sort(list);
        return list;
    }        

    /**
     * Looks columns up by name, so any cursor holding these three columns works whatever their
     * order; the context argument is not read.
     */
    public static Category getCategory(Cursor cs, Context context) {                    
        return new Category(
                cs.getLong(cs.getColumnIndex(CategoryManager.CATEGORY_ID)),
                cs.getString(cs.getColumnIndex(CategoryManager.CATEGORY_DESCRIPTION)),
                cs.getLong(cs.getColumnIndex(CategoryManager.CATEGORY_COLOR)));
    }    
    
}
