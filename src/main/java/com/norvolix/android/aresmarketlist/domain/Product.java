/*
 * Describes a catalogue product: category, description, tax flag, barcode and price, carried as a
 * Parcel. Constructors without an id assign -1, and equality compares ids only.
 */
package com.norvolix.android.aresmarketlist.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class Product implements Parcelable{
	
	/**
	 * Set to -1 by constructors that take no id, and stays 0 from the no-argument constructor.
	 */
	long       _id;
	Category   _category;
	String     _description;
	boolean    _tax;
	String 	   _barcode;
	double     _price;
	
	public long getId() { return _id; }
	public void setId(long value) { _id = value; }
	
	public Category getCategory() { return _category; }
	public void setCategory(Category value) { _category = value; }
	
	public String getDescription() { return _description; }
	public void setDescription(String value) { _description = value; }

	public double getPrice() {return _price; }
	public void setPrice(double value) {_price = value; }
	
	public boolean isTax() { return _tax; }
	public void setTax(boolean value) { _tax = value; }
	
	public String getBarcode() { return _barcode; }
	public void setBarcode(String value) { _barcode = value; }
	
	/**
	 * Leaves every field at its Java default: id 0, null references, tax false and price 0.
	 */
	public Product(){
	}
	
	/**
	 * Defaults to id -1, price 0, taxed, and an empty barcode.
	 */
	public Product( String description, Category category ) {
		
		this( -1, description, category, 0, true, "" );
	}
	
	public Product( long id, String description, Category category ) {
		
		this( id, description, category, 0, true, "" );
	}
	
	public Product( String description, Category category, double price, boolean tax, String barcode ) {
		
		this( -1, description, category, price, tax, barcode );
	}
	
	/**
	 * Every other constructor except the no-argument and Parcel ones chains here.
	 */
	public Product( long id, String description, Category category, double price, boolean tax, String barcode ) {
		
		_category = category;
		_description = description;
		_price = price;
		_tax = tax;
		_id = id;
		_barcode = barcode;
	}
	
	/**
	 * Reads back in writeToParcel's order; the tax flag becomes true only when the stored int is
	 * 1.
	 */
	public Product(Parcel in) {
		
		_id = in.readLong();
		_description = in.readString();
		_category = in.readParcelable(getClass().getClassLoader());
		_price = in.readDouble();
		
		int intTax = in.readInt();
		
		if (intTax == 1){
			_tax = true;
		} else {
			_tax = false;
		}
		
		_barcode = in.readString();
	}
	
	public int describeContents(){return 0;}
	
	/**
	 * Field order must match the Parcel constructor: id, description, category, price, tax as 1 or
	 * 0, barcode.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags){ 
		
		out.writeLong(_id);
		out.writeString(_description);
		out.writeParcelable(_category, flags);
		out.writeDouble(_price);
		
		if(_tax)
			out.writeInt(1);
		else
			out.writeInt(0);
		
		out.writeString(_barcode);
	}
	
	public static final Parcelable.Creator<Product> CREATOR = 
			new Parcelable.Creator<Product>(){ 
		
		@Override
		public Product createFromParcel(Parcel in){ return new Product(in);}
		
		@Override
		public Product[] newArray(int size) {
			
			return new Product[size];
		}
	};
	
@Override
public boolean equals(Object object) {

	boolean retorno;
	
	if (object == null){
		retorno = false;
	}else if (object == this){
		retorno = true;
	}else{
		// Only ids are compared, so two products built without an id both hold -1 and compare
		// equal whatever their descriptions.
		retorno = _id ==((Product) object).getId();
	}
        return retorno;
    }
}
