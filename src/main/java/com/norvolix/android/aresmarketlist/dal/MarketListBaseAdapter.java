package com.norvolix.android.aresmarketlist.dal;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.norvolix.android.aresmarketlist.domain.GenericList;

import java.util.ArrayList;

/** MarketListBaseAdapter class based in BaseAdapter. It's define a generic list adapter. */
public abstract class MarketListBaseAdapter<T extends Parcelable> extends BaseAdapter {

    private ArrayList<GenericList<T>> _items;
    private LayoutInflater _inflater;
    private Context _context;
    
    /* Define a MarketListBaseAdapter instance */
    public MarketListBaseAdapter(Context context, ArrayList<GenericList<T>> itmList) {
        // The list is kept by reference, not copied.
        _items = itmList;
        _inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _context = context;
    }    
    
    /** Get _inflater */
    public LayoutInflater getInflater() {return _inflater;}
    
    /**  Get _context */
    public Context getContext() {return _context;}
    
    /**  Set the _items */
    public void setItems(ArrayList<GenericList<T>> value) {_items = value;}
    /**  Get the _items */
    public ArrayList<GenericList<T>> getItems() {return _items;}
    
    /* Get the number of items on the adapter */
    @Override
    public int getCount() {
        return _items.size();
    }           
    
    /* Get the view type of the Item */
    @Override
    public int getItemViewType(int position) {
        return _items.get(position).getItemType().ordinal();    
    }

    /* Get the number of types of view */
    @Override
    public int getViewTypeCount() {
        // This must be at least the number of item-type enum constants. getItemViewType returns
        // the ordinal, and BaseAdapter requires values below this count.
        return GenericList.PRODUCT_EDIT_TYPE_COUNT;
    }
    
    @Override
    public GenericList<T> getItem(int position) {
        return _items.get(position);
    }
     
    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable when the list changes.
        return position;
    }       
    
}
