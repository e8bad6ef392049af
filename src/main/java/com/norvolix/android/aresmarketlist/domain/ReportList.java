/*
 * Builds the fixed menu of reports. The constructor adds five entries whose titles and
 * descriptions come from string resources, then sorts them by their order value, ascending.
 */
package com.norvolix.android.aresmarketlist.domain;

import android.content.Context;

import com.norvolix.android.aresmarketlist.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ReportList extends ArrayList<ReportListItem> {

    private static final long serialVersionUID = -3004139346319785712L;
    /**
     * Used only while the constructor runs, to resolve the string resources.
     */
    private Context _context;

    public ReportList( Context context )
    {
        super();

        _context = context;

        addReports();

        sort();
    }

    /**
     * Sorts ascending by getOrder and returns 0 on ties; Collections.sort is stable, so tied
     * entries keep their insertion order.
     */
    private void sort()
    {
        Collections.sort(this, new Comparator< ReportListItem >() {

            @Override
            public int compare(ReportListItem o1, ReportListItem o2) {
                return (o1.getOrder() > o2.getOrder()) ? 1 : ((o1.getOrder() < o2.getOrder()) ? -1 : 0);
            }
        });
    }

    /**
     * After sorting, the report ids run 5, 2, 3, 1, 4, matching orders 5, 10, 20, 30 and 40.
     */
    private void addReports()
    {
        add( new ReportListItem(
                 _context.getString( R.string.report_title_1 ),
                 _context.getString( R.string.report_description_1 ), 1, 30 ) );

        add( new ReportListItem(
                 _context.getString( R.string.report_title_2 ),
                 _context.getString( R.string.report_description_2 ), 2, 10 ) );

        add( new ReportListItem(
                 _context.getString( R.string.report_title_3 ),
                 _context.getString( R.string.report_description_3 ), 3, 20 ) );

        add( new ReportListItem(
                 _context.getString( R.string.report_title_4 ),
                 _context.getString( R.string.report_description_4 ), 4, 40 ) );

        // The only entry built with orderItems false; the others take the default of true.
        add( new ReportListItem(
                _context.getString( R.string.report_title_5 ),
                _context.getString( R.string.report_description_5 ), 5, 5, false ) );
    }

}
