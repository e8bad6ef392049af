/*
 * Holds a market's id and description and carries them through a Parcel. writeToParcel and the
 * Parcel constructor must write and read the id, then the description, in the same order.
 */
package com.norvolix.android.aresmarketlist.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A market where lists are bought; id 0 is the default "no market".
 */
public class Market implements Parcelable {

	long _id;
	String _description;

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

	public Market(String description){
		// A market built from a description alone gets id -1, which differs from the 0 the class
		// comment gives the default market.
		this(-1, description);
	}

	public Market(long id, String description){
		_id = id;
		_description = description;
	}

	@Override
	public String toString(){
		// Returns only the description, so a spinner or list that shows items by toString shows
		// the name, as the tests read it back.
		return _description;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(_id);
		out.writeString(_description);
	}

    public static final Parcelable.Creator<Market> CREATOR = new Parcelable.Creator<Market>() {
        public Market createFromParcel(Parcel in) {
            return new Market(in);
        }

        public Market[] newArray(int size) {
            return new Market[size];
        }
    };

    public Market(Parcel in) {
    	_id = in.readLong();
    	_description = in.readString();
    }
}
