/*
 * Holds one entry of a market list: a product, the quantity wanted, whether it was bought and an
 * optional unit price, and carries it between Android components as a Parcel. The unit price is
 * worked out each time it is read. An explicit price wins; otherwise the linked market product's
 * default price is used; otherwise the price is zero. The line total multiplies that price by the
 * amount. Equality goes by id when the compared item has a positive id, and by product otherwise.
 */
package com.norvolix.android.aresmarketlist.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;

public class MarketItem implements Parcelable
{	
	// Marks a price that has not been set for this item
	public static double NULL_VALUE_DOUBLE = -999;
	
	long		_id;
	MarketList	_marketList;
	Product		_product;
	/**
	 * Optional; when null, an unset item price falls back to zero instead of a default price.
	 */
	MarketProduct _marketProduct;
	double		_amount;
	boolean 	_purchased;
	double      _price;
	
	public long getId() { return _id; }
	public void setId(long value) { _id = value; }
	
	public MarketList getMarketList() { return _marketList; }
	public void setMarketList(MarketList value) { _marketList = value; }
	
	public Product getProduct() { return _product; }
	public void setProduct(Product value) { _product = value; }
	
	public MarketProduct getMarketProduct() { return _marketProduct; }
	public void setMarketProduct(MarketProduct value) { _marketProduct = value; }
	
	public double getAmount() { return _amount; }
	public void setAmount(double value) { _amount = value; }
	
	public boolean isPurchased() { return _purchased; }
	public void setPurchased(boolean value) { _purchased = value; }
	
	/**
	 * Example: with _price at -999 and a market product whose default price is 4.5, the result is
	 * 4.5; with no market product it is 0.
	 */
	public double getPriceItem() {
		
		return _marketProduct != null ? getPriceItem(_price, _marketProduct.getDefaultPrice()) :
					getPriceItem(_price, 0);
	}
	
	public double getPrice() { return _price; }
	public void setPrice(double value) { _price = value; }
	
	/**
	 * Uses the resolved unit price, not the raw field: a resolved price of 4.5 with an amount of 2
	 * gives 9.0.
	 */
	public double getPriceTotal() {
		
		return getPriceItem() * _amount;
	}
	
	
	public static double getPriceItem( double priceItem, double defaultPrice )
	{
		return priceItem != NULL_VALUE_DOUBLE ? priceItem : defaultPrice;
	}
	
	public MarketItem() {       
		
		_purchased = false;
		_price     = MarketItem.NULL_VALUE_DOUBLE;
	}
	
	/**
	 * Chaining to the no-argument constructor leaves the item unpurchased with its price at the
	 * sentinel.
	 */
	public MarketItem(MarketList marketList, Product product, double amount) {
		
		this();
		
		_marketList  = marketList;
		_product     = product;
		_amount      = amount;
	}
	
	public MarketItem(MarketList marketList, Product product, double amount, double price) {
		
		this( marketList, product, amount );
		_price = price;
	}
	
	/**
	 * The id is set after chaining, so the price stays at the sentinel.
	 */
	public MarketItem(long id, MarketList marketList, Product product, double amount) {
		
		this( marketList, product, amount );
		
		_id = id;
	}
	
	/**
	 * Does not chain to the no-argument constructor, so every field, the price included, comes
	 * from the parcel in the order writeToParcel wrote it.
	 */
	public MarketItem(Parcel in){
		
		_id           = in.readLong();
		_marketList   = in.readParcelable(getClass().getClassLoader());
		_product      = in.readParcelable(getClass().getClassLoader());
		_amount       = in.readDouble();
		_purchased    = in.readInt() == 1;
		_price        = in.readDouble();
		_marketProduct = in.readParcelable(getClass().getClassLoader());
	}
	
	public int describeContents(){return 0;}
	
	/**
	 * Field order must match the Parcel constructor; the purchased flag is stored as 1 or 0.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags){ 
		out.writeLong(_id);
		out.writeParcelable(_marketList, flags);
		out.writeParcelable(_product, flags);
		out.writeDouble(_amount);
		
		if(_purchased)
			out.writeInt(1);
		else
			out.writeInt(0);
		
		out.writeDouble(_price);
		out.writeParcelable(_marketProduct, flags);
	}
	
	public static final Parcelable.Creator<MarketItem> CREATOR = 
			new Parcelable.Creator<MarketItem>(){

				@Override
				public MarketItem createFromParcel(Parcel in){
					return new MarketItem(in);
				}

				@Override
				public MarketItem[] newArray(int size) {
					return new MarketItem[size];
				}
	};
	
	@Override
	public String toString(){
		
		String description;
		
		// An id of zero shows only the product description. Otherwise the amount is appended with
		// up to five decimals and trailing zeros dropped, so 2.0 shows as "(2)" and 0.25 as
		// "(0.25)".
		if (getId() == 0){
			description = getProduct().getDescription();
		}else{
			DecimalFormat fmt = new DecimalFormat("#0.#####"); 
			description =
					getProduct().getDescription() + " (" + fmt.format(getAmount()) + ")";
		}
		return description;
	}

	@Override
	public boolean equals(Object object) {

		boolean equals;
		if ( object == null ) {
			equals = false;
		}
		else if ( object == this ) {
			equals = true;
		}
		else {
			// The branch depends on the other item's id, not this one's. When that id is zero or
			// negative, the products are compared, and Product.equals compares product ids;
			// otherwise the two item ids are compared.
			equals = ((MarketItem) object).getId() <= 0? _product.equals(((MarketItem) object).getProduct()): _id == ((MarketItem) object).getId();
		}
		
		return equals;
	}
}
