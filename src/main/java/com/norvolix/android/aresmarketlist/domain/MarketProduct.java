/*
 * Links a market to a product by their ids and records a default price, an aisle and a date,
 * carried across Android components as a Parcel. MarketItem uses the default price when an item
 * has no price of its own.
 */
package com.norvolix.android.aresmarketlist.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class MarketProduct implements Parcelable {

    /**
     * The public constructor does not set it, so it stays 0 until setId is called.
     */
    long _id;
    long _marketId;
    long _productId;
    /**
     * Read by MarketItem.getPriceItem when the item's own price is the sentinel.
     */
    double _defaultPrice;
    String _aisle;
    String _date;

    public long getId() { return _id; }
    public void setId(long value) { _id = value; }

    public long getMarketId() { return _marketId; }
    public void setMarketId(long value) { _marketId = value; }

    public long getProductId() { return _productId; }
    public void setProductId(long value) { _productId = value; }

    public double getDefaultPrice() { return _defaultPrice; }
    public void setDefaultPrice(double value) { _defaultPrice = value; }

    public String getDate() { return _date; }
    public void setDate(String value) { _date = value; }

    public String getAisle() { return _aisle; }
    public void setAisle(String value) { _aisle = value; }

    /**
     * The price argument becomes the default price; the id is left at 0.
     */
    public MarketProduct( long marketId, long productId, double price, String date, String aisle )
    {
        _marketId = marketId;
        _productId = productId;
        _defaultPrice = price;
        _date = date;
        _aisle = aisle;
    }

    /**
     * Reads in the order writeToParcel writes: id, market id, product id, default price, date,
     * aisle.
     */
    public MarketProduct(Parcel in) {

        _id              = in.readLong();
        _marketId        = in.readLong();
        _productId       = in.readLong();
        _defaultPrice    = in.readDouble();
        _date            = in.readString();
        _aisle           = in.readString();
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel( Parcel out, int flags ) {

        out.writeLong(_id);
        out.writeLong(_marketId);
        out.writeLong(_productId);
        out.writeDouble(_defaultPrice);
        out.writeString(_date);
        out.writeString(_aisle);
    }

    public static final Parcelable.Creator<MarketProduct> CREATOR = new Parcelable.Creator<MarketProduct>(){

        @Override
        public MarketProduct createFromParcel(Parcel in){

            return new MarketProduct(in);
        }

        @Override
        public MarketProduct[] newArray(int size) {
            return new MarketProduct[size];
        }
    };
}
