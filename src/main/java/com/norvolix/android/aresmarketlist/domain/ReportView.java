/*
 * Holds the result of a report: a heading plus a growing list of label and value rows added
 * through addItem, carried as a Parcel.
 */
package com.norvolix.android.aresmarketlist.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ReportView implements Parcelable {

    String _description;
    ArrayList< ReportViewItem > _items;

    public String getDescription() { return _description; }
    public void setDescription( String value ) { _description = value; }

    /**
     * Returns the live list, so changes made by the caller show up in this view.
     */
    public ArrayList< ReportViewItem > getItems() { return _items; }
    public void addItem( ReportViewItem item ) { _items.add( item ); }

    public ReportView( String description )
    {
        _description = description;
        _items = new ArrayList< ReportViewItem >();
    }

    /**
     * Reads the rows with ReportViewItem's class loader so the Parcelable rows can be rebuilt.
     */
    public ReportView(Parcel in) {

        _description = in.readString();
        _items = new ArrayList< ReportViewItem >();
        in.readList( _items, ReportViewItem.class.getClassLoader() );
    }

    @Override
    public int describeContents(){ return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString( _description );
        // writeList tags each row with its type, and readList needs that tag to rebuild the rows
        // on the other side.
        out.writeList( _items );
    }

    public static final Parcelable.Creator<ReportView> CREATOR =
            new Parcelable.Creator< ReportView >(){
                @Override
                public ReportView createFromParcel( Parcel in ) {
                    return new ReportView( in );
                }

                @Override
                public ReportView[] newArray( int size ) {
                    return new ReportView[size];
                }
            };
}
