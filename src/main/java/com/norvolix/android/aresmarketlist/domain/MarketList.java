/*
 * Describes a shopping list tied to a market: dates stored as strings, item counts, purchased
 * values and a finished flag, carried across Android components as a Parcel. Each non-Parcel
 * constructor funnels into the four-argument one. That constructor fills a null creation date with
 * the current time through Utils.convertDateToString. Equality compares ids only. clone returns a
 * shallow copy that shares the same Market reference.
 */
package com.norvolix.android.aresmarketlist.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvolix.android.aresmarketlist.util.Utils;

import java.util.Date;

public class MarketList implements Parcelable, Cloneable {

    long _id;
    Market _market;
    String _description;
    /**
     * Text produced by Utils.convertDateToString, not a Date object.
     */
    String _created;
    /**
     * Shown in parentheses by toString; the constructors set it to 0 unless one is passed in.
     */
    int _total;
    int _totalPurchased;
    double _valuePurchased;
    double _valuePurchasedWithTax;
    boolean _finished;
    String _purchaseDate;

    public long getId() { return _id; }
    public void setId(long value) { _id = value; }

    public String getDescription() { return _description; }
    public void setDescription(String value) { _description = value; }

    public String getCreated() { return _created; }
    public void setCreated(String value) { _created = value; }

    public int getTotal() { return _total; }
    public void setTotal(int value) { _total = value; }

    public int getTotalPurchased() { return _totalPurchased; }
    public void setTotalPurchased(int value) { _totalPurchased = value; }

    public double getValuePurchased() { return _valuePurchased; }
    public void setValuePurchased(double value) { _valuePurchased = value; }

    public double getValuePurchasedWithTax() { return _valuePurchasedWithTax; }
    public void setValuePurchasedWithTax(double value) { _valuePurchasedWithTax = value; }

    public Market getMarket() { return _market; }
    public void setMarket(Market value) { _market = value; }

    public String getPurchaseDate() { return _purchaseDate; }
    public void setPurchaseDate(String value) { _purchaseDate = value; }

    public boolean isFinished() { return _finished; }
    public void setFinished(boolean value) { _finished = value; }

    /**
     * Gets id 0 and total 0, and is stamped with the current time.
     */
    public MarketList( String description )	{
        this(0, description, Utils.convertDateToString(new Date(System.currentTimeMillis())), 0);
    }
    /**
     * Same as the description-only constructor, but with a given id.
     */
    public MarketList( long id, String description )	{
        this(id, description, Utils.convertDateToString(new Date(System.currentTimeMillis())), 0);
    }
    /**
     * Takes the total from the caller and stamps the creation date with the current time.
     */
    public MarketList( long id, String description, int total )	{
        this(id, description, Utils.convertDateToString(new Date(System.currentTimeMillis())), total);
    }
    public MarketList( long id, String description, String created, int total )
    {
        _id = id;
        _description = description;
        _created = created;
        _total = total;

        // Covers callers that pass null for created, so a list always carries a creation date
        // after construction.
        if(_created==null){
            _created = Utils.convertDateToString(new Date(System.currentTimeMillis()));
        }

    }

    /**
     * Read order must mirror writeToParcel: id, description, created, market, purchase date,
     * totals, the two values, then the finished flag.
     */
    public MarketList(Parcel in) {
        _id           = in.readLong();
        _description  = in.readString();
        _created      = in.readString();
        _market       = in.readParcelable(getClass().getClassLoader());
        _purchaseDate = in.readString();
        _total        = in.readInt();
        _totalPurchased = in.readInt();
        _valuePurchased = in.readDouble();
        _valuePurchasedWithTax = in.readDouble();
        _finished     = in.readInt() == 1;
    }

    public int describeContents() { return 0; }

    /**
     * The Market is nested through its own Parcelable and read back with this class's loader; the
     * finished flag is stored as 1 or 0.
     */
    public void writeToParcel( Parcel out, int flags ) {

        out.writeLong(_id);
        out.writeString(_description);
        out.writeString(_created);
        out.writeParcelable(_market, flags);
        out.writeString(_purchaseDate);
        out.writeInt(_total);
        out.writeInt(_totalPurchased);
        out.writeDouble(_valuePurchased);
        out.writeDouble(_valuePurchasedWithTax);
        out.writeInt(_finished ? 1 : 0);
    }

    public static final Parcelable.Creator<MarketList> CREATOR = new Parcelable.Creator<MarketList>(){

        @Override
        public MarketList createFromParcel(Parcel in){
            return new MarketList(in);
        }

        @Override
        public MarketList[] newArray(int size) {
            return new MarketList[size];
        }
    };

    @Override
    public String toString() {
        // For example, a description "Weekly" with a total of 12 gives "Weekly (12)".
        return _description + " (" + String.valueOf(_total) + ")";
    }

    @Override
    public boolean equals(Object object) {

        boolean retorno;

        if (object == null){
            retorno = false;
        }else if (object == this){
            retorno = true;
        }else{
            // Only ids are compared, so two lists with the same id but different descriptions or
            // totals are equal.
            retorno = _id == ((MarketList) object).getId();
        }
        return retorno;
    }

    @Override
    public Object clone() {

        Object retorno = this;

        try{
            retorno = super.clone();
        }catch (CloneNotSupportedException e){
            retorno = this;
        }
        return retorno;
    }
}
