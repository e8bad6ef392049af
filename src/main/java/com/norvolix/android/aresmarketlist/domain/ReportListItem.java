/*
 * Describes one entry in the report menu: a title, a description, a report id, a sort position and
 * an orderItems flag, carried as a Parcel.
 */
package com.norvolix.android.aresmarketlist.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class ReportListItem implements Parcelable {

    String _title;
    String _description;
    int _reportId;
    /**
     * The sort key ReportList uses; lower values come first.
     */
    int _order;
    boolean _orderItems;

    public String getTitle() { return _title; }
    public void setTitle( String value ) { _title = value; }

    public String getDescription() { return _description; }
    public void setDescription( String value ) { _description = value; }

    public int getReportId() { return _reportId; }
    public void setReportId( int value ) { _reportId = value; }

    public int getOrder() { return _order; }
    public void setOrder( int value ) { _order = value; }

    public boolean isOrderItems() { return _orderItems; }
    public void setOrderItems( boolean value ) { _orderItems = value; }

    /**
     * orderItems defaults to true.
     */
    public ReportListItem( String title, String description, int reportId, int order ){

        this( title, description, reportId, order, true );
    }

    public ReportListItem( String title, String description, int reportId, int order, boolean orderItems ){

        _title = title;
        _description = description;
        _reportId = reportId;
        _order = order;
        _orderItems = orderItems;
    }

    /**
     * Mirrors writeToParcel's order: title, description, report id, order, flag. The flag becomes
     * true only when the stored int is 1.
     */
    public ReportListItem(Parcel in) {

        _title       = in.readString();
        _description = in.readString();
        _reportId    = in.readInt();
        _order       = in.readInt();

        int intOrderItems = in.readInt();

        if (intOrderItems == 1){
            _orderItems = true;
        } else {
            _orderItems = false;
        }
    }

    @Override
    public int describeContents(){return 0;}

    /**
     * The order must match the Parcel constructor; the flag is written as 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel out, int flags){

        out.writeString(_title);
        out.writeString(_description);

        out.writeInt(_reportId);
        out.writeInt(_order);

        if(_orderItems)
            out.writeInt(1);
        else
            out.writeInt(0);
    }

    public static final Parcelable.Creator<ReportListItem> CREATOR =
            new Parcelable.Creator<ReportListItem>(){
                @Override
                public ReportListItem createFromParcel(Parcel in){
                    return new ReportListItem(in);
                }

                @Override
                public ReportListItem[] newArray(int size) {

                    return new ReportListItem[size];
                }
            };
}
