/*
 * One row of a report, a description and a numeric value, carried as a Parcel in that order.
 */
package com.norvolix.android.aresmarketlist.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class ReportViewItem implements Parcelable {

    String _description;
    double _value;

    public String getDescription() { return _description; }
    public void setDescription( String value ) { _description = value; }

    public double getValue() { return _value; }
    public void setValue( double value ) { _value = value; }

    public ReportViewItem( String description, double value )
    {
        _description = description;
        _value = value;
    }

    /**
     * Must read in writeToParcel's order, the string before the double, or the value is read from
     * the wrong bytes.
     */
    public ReportViewItem( Parcel in )
    {
        _description = in.readString();
        _value = in.readDouble();
    }

    @Override
    public int describeContents(){ return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString( _description );
        out.writeDouble( _value );
    }

    public static final Parcelable.Creator<ReportViewItem> CREATOR =
            new Parcelable.Creator< ReportViewItem >(){
                @Override
                public ReportViewItem createFromParcel( Parcel in ) {
                    return new ReportViewItem( in );
                }

                @Override
                public ReportViewItem[] newArray( int size ) {
                    return new ReportViewItem[size];
                }
            };
}
