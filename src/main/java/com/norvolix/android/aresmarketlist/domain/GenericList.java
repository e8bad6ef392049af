/*
 * Represents one row of a mixed list: either a wrapped Parcelable object or a piece of text,
 * tagged with an ItemType, a checked flag and an int tag. getOrderType folds the seven types into
 * ranks 0 to 4, and toString picks the row's display text. equals compares the wrapped objects
 * when both rows are Object rows and compares display text otherwise. The row travels through a
 * Parcel with type code, object, text, checked flag and tag written and read in the same order.
 */
package com.norvolix.android.aresmarketlist.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class GenericList<T extends Parcelable> implements Parcelable { 
	
	private ItemType _itemType;
	private T _object;
	private String _itemText;
	private Boolean _checked;
	/**
	 * Carried through the Parcel but not set by either constructor, so it starts at 0.
	 */
	private int _tag;
	
	public ItemType getItemType() {
		return _itemType;
	}
	public void setItemType(ItemType value) {
		this._itemType = value;
	}
	
	public T getObject() {
		return _object;
	}
	public void setObject(T value) {
		this._object = value;
	}
	
	public String getItemText() {
		return _itemText;
	}
	public void setItemText(String value) {
		this._itemText = value;
	}
	
	public Boolean isChecked() {
		return _checked;
	}
	public void setChecked(Boolean value) {
		this._checked = value;
	}
	
	public int getTag() {
		return _tag;
	}
	public void setTag(int value) {
		this._tag = value;
	}
	
	/**
	 * Equals the number of ItemType constants, seven.
	 */
	public static final int PRODUCT_EDIT_TYPE_COUNT = 7;
	
	/**
	 * Ranks are TitleText 0, FreeText 1, CategoryText and Object 2, AddItem 3; Purchased,
	 * CategoryDivider and a null type fall to 4.
	 */
	public int getOrderType(){
		if(_itemType == ItemType.TitleText)
			return 0;
		else if(_itemType == ItemType.FreeText)
			return 1;
		else if(_itemType == ItemType.CategoryText || _itemType == ItemType.Object)
			return 2;
		else if(_itemType == ItemType.AddItem)
			return 3;
		else //Purchased, CategoryDivider
			return 4;
	}
	

	@Override
	public String toString(){
		String str = null;
		
		// Object rows show the wrapped object's text; every other row shows its own text.
		switch (_itemType) {
		case CategoryText:
			str = _itemText;
			break;
		case Object:
			// Only Object rows read _object; with a null object this line throws.
			str = _object.toString();
			break;
		case AddItem:
			str = _itemText;
			break;
		case Purchased:
			str = _itemText;
			break;
		case FreeText:
			str = _itemText;
			break;
		case TitleText:
			str = _itemText;
			break;
		case CategoryDivider:
			str = _itemText;
			break;			
		default:
			break;
		}
		
		return str;
	}

	@Override
	public boolean equals(Object o){
		
		if(o == null){
			return false;
		}
		else if (o == this) {
			return true;
		}
		else if(_itemType == ItemType.Object && ((GenericList<T>)o).getItemType() == ItemType.Object) {
			return _object.equals(((GenericList<T>)o).getObject());
		}
		else{
			return this.toString().equals(o.toString());
		}
	}
	
	/**
	 * Text row: _object stays null and _checked starts false.
	 */
	public GenericList(ItemType itemType, String itemText){
		_itemType = itemType;
		_itemText = itemText;
		_checked = false;
	}
	
	/**
	 * Object row: _itemText stays null.
	 */
	public GenericList(ItemType itemType, T objectItem,Boolean checked){
		_itemType = itemType;
		_object = objectItem;
		_checked = checked;
	}
	
    public enum ItemType {
    	CategoryText,
    	Object,
    	AddItem,
    	Purchased,
    	FreeText,
    	TitleText,
    	CategoryDivider
    }
    
	public GenericList(Parcel in){
		int _itemTypeInt = in.readInt();
		// Codes follow the enum's declaration order 0–6; any other value leaves the type null.
		if(_itemTypeInt == 0){
			_itemType = ItemType.CategoryText;
		}
		else if(_itemTypeInt == 1){
			_itemType = ItemType.Object;
		}
		else if(_itemTypeInt == 2){
			_itemType = ItemType.AddItem;
		}
		else if(_itemTypeInt == 3){
			_itemType = ItemType.Purchased;
		}
		else if(_itemTypeInt == 4){
			_itemType = ItemType.FreeText;
		}
		else if(_itemTypeInt == 5){
			_itemType = ItemType.TitleText;
		}
		else if(_itemTypeInt == 6){
			_itemType = ItemType.CategoryDivider;
		}
		_object = (T) in.readParcelable(getClass().getClassLoader());
		_itemText = in.readString();
		_checked = in.readInt() == 1;
		_tag = in.readInt();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		if(_itemType == ItemType.CategoryText){
			out.writeInt(0);
		}
		else if(_itemType == ItemType.Object){
			out.writeInt(1);
		}
		else if(_itemType == ItemType.AddItem){
			out.writeInt(2);
		}
		else if(_itemType == ItemType.Purchased){
			out.writeInt(3);
		}
		else if(_itemType == ItemType.FreeText){
			out.writeInt(4);
		}
		else if(_itemType == ItemType.TitleText){
			out.writeInt(5);
		}
		else if(_itemType == ItemType.CategoryDivider){
			out.writeInt(6);
		}
		// Must follow the Parcel constructor's read order: type code, object, text, checked, tag.
		out.writeParcelable(_object, flags);
		out.writeString(_itemText);
		out.writeInt(_checked ? 1 : 0);
		out.writeInt(_tag);
	}
	
    public static final Parcelable.Creator<GenericList> CREATOR = new Parcelable.Creator<GenericList>() {
        public GenericList createFromParcel(Parcel in) {
            return new GenericList(in);
        }

        public GenericList[] newArray(int size) {
            return new GenericList[size];
        }
    };
}
