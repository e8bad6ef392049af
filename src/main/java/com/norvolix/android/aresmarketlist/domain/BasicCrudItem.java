/*
 * Wraps a Parcelable object with an id, title, description, checked flag and display type so it
 * can be sorted, compared and passed through a Parcel. Ordering and equality use only the title;
 * id, description and the wrapped object are ignored. writeToParcel and the Parcel constructor
 * must keep the same field order and the same 0–2 codes for BasicItemType, otherwise fields read
 * back shifted.
 */
package com.norvolix.android.aresmarketlist.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class BasicCrudItem <T extends Parcelable> implements Parcelable, Comparable<BasicCrudItem<T>> { 
	
	long _id;
	String _title;
	String _description;
	boolean _checked;
	T _originalObject;
	BasicItemType _itemType;
	
	public long getId() {
		return _id;
	}
	public void setId(long value) {
		this._id = value;
	}
	
	public String getTitle() {
		return _title;
	}
	public void setTitle(String value) {
		this._title = value;
	}
	
	public String getDescription() {
		return _description;
	}
	public void setDescription(String value) {
		this._description = value;
	}
	
	public boolean isChecked() {
		return _checked;
	}
	public void setChecked(boolean value) {
		this._checked = value;
	}
	public void invertChecked(){
		this._checked = !_checked;
	}
	
	public BasicItemType getItemType() {
		return _itemType;
	}
	public void setItemType(BasicItemType value) {
		this._itemType = value;
	}
	
	public T getOriginalObject() {
		return _originalObject;
	}
	public void setOriginalObject(T value) {
		this._originalObject = value;
	}

	/**
	 * The shorter constructors default the id to -1 and missing strings to empty text; here the
	 * text given becomes the title and the description stays empty.
	 */
	public BasicCrudItem(BasicItemType itemType, String description){
		this(itemType,-1,description,"",null);
	}
	
	public BasicCrudItem(BasicItemType itemType, T originalObject){
		this(itemType,-1,"","",originalObject);
	}
	
	public BasicCrudItem(BasicItemType itemType, String title, T originalObject){
		this(itemType,-1,title,"",originalObject);
	}
	
   public BasicCrudItem(BasicItemType itemType, long id, String title, T originalObject){
	 this(itemType,id,title,"",originalObject);
   }
   
    public BasicCrudItem(BasicItemType itemType, long id, String title, String description, T originalObject){
		_id = id;
		_itemType = itemType;
		_title = title;
		_description = description;
		_checked = false;
		_originalObject = originalObject;
	}
	
	@Override
	public int compareTo(BasicCrudItem<T> c) {
		// Case-sensitive String order of titles; a null title on this side throws
		// NullPointerException.
		return _title.compareTo(c.getTitle());
	}
	
	@Override
	public String toString(){
		return _title;
	}

	@Override
	public boolean equals(Object o){
		boolean same = false;

	    // Titles are compared null-safely, so two items whose titles are both null are equal.
	    if (o != null) {
	        if (o == this) {
	            same = true;
	        }
	        else if(_title == null ? ((BasicCrudItem<T>)o).getTitle() == null
	        		: _title.equals(((BasicCrudItem<T>)o).getTitle())) {
	            same = true;
	        }
	    }
	    return same;
	}
	
	
	/**
	 * Raw-typed creator that rebuilds items through the Parcel constructor; the wrapped object's
	 * type comes from the parcel itself.
	 */
	public static final Parcelable.Creator<BasicCrudItem> CREATOR = new Parcelable.Creator<BasicCrudItem>() {
	    @SuppressWarnings({"unchecked", "rawtypes"})
		public BasicCrudItem createFromParcel(Parcel in) {
	        return new BasicCrudItem(in);
	    }
	
	    public BasicCrudItem[] newArray(int size) {
	        return new BasicCrudItem[size];
	    }
	};
	
	@SuppressWarnings("unchecked")
	public BasicCrudItem(Parcel in){
		_id = in.readLong();
		_title = in.readString();
		_description = in.readString();
		_checked = in.readInt() == 1;
		int _itemTypeInt = in.readInt();
		// A code outside 0–2 leaves _itemType null.
		if(_itemTypeInt == 0){
			_itemType = BasicItemType.FreeText;
		}
		else if(_itemTypeInt == 1){
			_itemType = BasicItemType.TitleText;
		}
		else if(_itemTypeInt == 2){
			_itemType = BasicItemType.TitleDescriptionText;
		}
		// This class's loader resolves the wrapped object's class.
		_originalObject = in.readParcelable(getClass().getClassLoader());
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(_id);
		out.writeString(_title);
		out.writeString(_description);
		out.writeInt(_checked ? 1 : 0);
		// These codes must match the ones the Parcel constructor decodes.
		if(_itemType == BasicItemType.FreeText){
			out.writeInt(0);
		}
		else if(_itemType == BasicItemType.TitleText){
			out.writeInt(1);
		}
		else if(_itemType == BasicItemType.TitleDescriptionText){
			out.writeInt(2);
		}
		out.writeParcelable(_originalObject, flags);
	}

    public enum BasicItemType {
    	FreeText,
    	TitleText,
    	TitleDescriptionText;
    	
    	/**
    	 * Number of constants, here 3.
    	 */
    	public static final int size = BasicItemType.values().length;
    }
}
