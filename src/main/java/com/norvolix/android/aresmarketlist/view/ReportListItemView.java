/*
 * Displays one report as a generated HTML page in a WebView, with a custom action bar title and an
 * ad area. onCreate takes the ReportListItem from the launching intent. It then either restores
 * the report sections saved in the instance state or loads them through ReportManager by the
 * report's id, sorting them when the item asks for ordered output. loadReportHtml turns those
 * sections into a table of section headings, each followed by description and currency value rows.
 * onSaveInstanceState stores the sections so that a recreated activity skips the reload.
 */
package com.norvolix.android.aresmarketlist.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.norvolix.android.aresmarketlist.R;
import com.norvolix.android.aresmarketlist.dal.ReportManager;
import com.norvolix.android.aresmarketlist.domain.ReportListItem;
import com.norvolix.android.aresmarketlist.domain.ReportView;
import com.norvolix.android.aresmarketlist.domain.ReportViewItem;
import com.norvolix.android.aresmarketlist.util.HtmlMaker;
import com.norvolix.android.aresmarketlist.util.Utils;

import java.text.Collator;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class ReportListItemView extends BaseFragmentActivity {

	private ReportListItem _reportListItem;
	private ArrayList<ReportView> _items = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_webview_view);

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		
		TextView tvTitle = (TextView) LayoutInflater.from(this).inflate(R.layout.title_view, null);
		getSupportActionBar().setCustomView(tvTitle, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT));
		
		tvTitle.setText(R.string.main_menu_report);
		
		ConfigureAdmob();

		Intent intent = getIntent();
		// The key must match the one the report list screens use when they start this activity.
		_reportListItem = intent.getExtras().getParcelable("net.ares.android.marketlist.domain.reportlistitem");

		// A restored list was saved after any sorting had already run, so only freshly loaded data
		// is reordered.
		if (savedInstanceState != null && savedInstanceState.containsKey("items")) {
			_items = savedInstanceState.getParcelableArrayList("items");
		}
		else {
			ReportManager rmn = new ReportManager(this);
			_items = rmn.getReportViewArrayList(_reportListItem.getReportId());

			if(_reportListItem.isOrderItems())
				reorderReportView(_items);
		}
		
		WebView browser = (WebView)findViewById(R.id.reportView);
		browser.loadDataWithBaseURL(null, loadReportHtml(), "text/html", "utf-8", null);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The home/up item closes the activity; every item, handled or not, is reported as
	    // consumed.
	    switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
		}
		return true;
	}

	private String loadReportHtml() {
		// Always two decimals and no grouping: 3.5 becomes "3.50" and 1234.5 becomes "1234.50".
		DecimalFormat fmt = new DecimalFormat("#0.00");

		HtmlMaker html = new HtmlMaker();

		html.insertText("<p style=\"text-align: center; font-weight: bold; font-size: 1.1em; margin-bottom: 0.4em; color: #3366CC; \">"+
		    			_reportListItem.getTitle() +"</p>");

		html.startTable("BORDER=\"0\" WIDTH=\"100%25\" style=\"font-size: 0.9em\"");

		// When there are no sections, the table holds one centered message row instead of
		// headings.
		if(_items.size()>0)
		{
			for(ReportView rv: _items)
			{
				html.startTableRow();
				html.startTableCol();
				html.insertText("<p style=\"font-weight: bold; margin-top: 0.5em; font-size: 1.1em;\">"+ 
			    				rv.getDescription() +"</p>");
				html.endTableCol();
				html.endTableRow();

				// Each item row gives 70% of the width to the description and right-aligns the
				// value, prefixed by the currency symbol from Utils.
				for(ReportViewItem it: rv.getItems())
				{
					html.startTableRow();

					html.startTableCol("WIDTH=\"70%25\"");
					html.insertText("<p style=\"margin-bottom: -0.25em; \">"+ it.getDescription() +"</p>");
					html.endTableCol();
					html.startTableCol("ALIGN=\"RIGHT\"");
					html.insertText("<p style=\"margin-bottom: -0.25em; \">"+ Utils.getCurrencySymbol(this) + fmt.format(it.getValue()) +"</p>");
					html.endTableCol();

					html.endTableRow();
				}
			}
		}
		else
		{
			html.startTableRow();
			html.startTableCol("ALIGN=\"CENTER\"");
			html.insertText(getString(R.string.report_no_price_registred));
			html.endTableCol();
			html.endTableRow();
		}

		html.endTable();

		return html.getHtml();
	}
	
	/**
	 * Sorts the list in place, first the sections and then the items inside each section, by
	 * description. A Collator for the default locale does the comparing, so order follows that
	 * locale's rules rather than raw character codes.
	 */
	private void reorderReportView(ArrayList<ReportView> list)
	{
        final Collator collator = Collator.getInstance(Locale.getDefault());
        
        Collections.sort(list, new Comparator<ReportView>() {
		    @Override
		    public int compare(ReportView o1, ReportView o2) {
		        return collator.compare(o1.getDescription(), o2.getDescription());
		    }
		});
		
		for(ReportView rv: list)
		{
			Collections.sort(rv.getItems(), new Comparator<ReportViewItem>() {
			    @Override
			    public int compare(ReportViewItem o1, ReportViewItem o2) {
			        return collator.compare(o1.getDescription(), o2.getDescription());
			    }
			});
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saving the already loaded list lets onCreate restore it instead of querying
		// ReportManager again.
		outState.putParcelableArrayList("items", _items);
		super.onSaveInstanceState(outState);
	}

}
