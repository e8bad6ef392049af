/*
 * Holds a category's id, description and color, sorting by description and treating two categories
 * as equal when their ids match. It is Parcelable, writing id, description and color in the same
 * order its Parcel constructor reads them.
 */
package com.norvolix.android.aresmarketlist.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class Category implements Comparable<Category>, Parcelable { 
	
	long _id;
	String _description;
	long _color;
	
	public long getId() {
		return _id;
	}
	public void setId(long value) {
		this._id = value;
	}
	
	public String getDescription() {
		return _description;
	}
	public void setDescription(String value) {
		this._description = value;
	}
	
	public long getColor() {
		return _color;
	}
	/**
	 * Takes an int but stores it widened to long.
	 */
	public void setColor(int value) {
		this._color = value;
	}

	/**
	 * Unsaved categories default to id -1 and color 0.
	 */
	public Category(String description){
		this(-1,description,0);
	}
	
	public Category(long id, String description){
		this(id,description,0);
	}
	
	public Category(String description, long color){
		this(-1,description,color);
	}
	
	public Category(long id, String description, long color){
		_id = id;
		_description = description;
		_color = color;
	}
	
	@Override
	public int compareTo(Category c) {
		// Case-sensitive order by description; a null description on this side throws
		// NullPointerException.
		return _description.compareTo(c.getDescription());
	}
	
	@Override
	public String toString(){
		return _description;
	}
	
	@Override
	public boolean equals(Object o){
		boolean same = false;
		
		if (o != null) {
		    if (o == this) {
		        same = true;
		    }
		    else if(_id == ((Category)o).getId()) {
		        same = true;
		    }
		}
		return same;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(_id);
		out.writeString(_description);
		out.writeLong(_color);
	}
	
    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
    
    public Category(Parcel in) {
    	_id = in.readLong();
    	_description = in.readString();
    	_color = in.readLong();
    }
}
