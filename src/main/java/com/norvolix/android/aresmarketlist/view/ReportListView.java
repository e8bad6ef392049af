/*
 * Activity form of the report list: it fills a custom title bar, wires an about icon and a back
 * button, and lists every report from a ReportList as a tappable row. onCreate wraps each report
 * in an Object-typed GenericList and binds the rows through the nested adapter. On a tap, it sends
 * the chosen report as a Parcelable extra to ReportListItemView.
 */
package com.norvolix.android.aresmarketlist.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.norvolix.android.aresmarketlist.R;
import com.norvolix.android.aresmarketlist.dal.MarketListBaseAdapter;
import com.norvolix.android.aresmarketlist.domain.GenericList;
import com.norvolix.android.aresmarketlist.domain.GenericList.ItemType;
import com.norvolix.android.aresmarketlist.domain.ReportList;
import com.norvolix.android.aresmarketlist.domain.ReportListItem;
import com.norvolix.android.aresmarketlist.util.Utils;

import java.util.ArrayList;

public class ReportListView extends BaseActivity {

	private ArrayList<GenericList<ReportListItem>> _items = null;
	private ReportListViewAdapter<ReportListItem> _adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_list_admob_view);

        ConfigureAdmob();

		TextView tvTitle = (TextView) findViewById(R.id.titlebarCustomTitle);
		tvTitle.setText(getString(R.string.report_list_view_title));

		ImageButton imgIcon = (ImageButton) findViewById(R.id.titlebarIcon);

		imgIcon.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				// The title bar icon opens the about screen rather than navigating anywhere.
				Utils.showAbout(ReportListView.this);
			}
		});

        _items = new ArrayList<GenericList<ReportListItem>>();
        // The adapter receives _items before it is filled; the conversion call below populates it.
        _adapter = new ReportListViewAdapter<ReportListItem>(this, _items);
		convertReportListToGenericList(new ReportList(this), _items);

		ListView lv = (ListView) findViewById(R.id.reportList);
		lv.setAdapter(_adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only Object rows start the detail screen; taps on other row types are ignored.
				if(_adapter.getItem(position).getItemType()==ItemType.Object)
					showReport(_items.get(position).getObject());
			}
		});

		ImageButton backButton = (ImageButton) findViewById(R.id.titlebarBackButton);

		backButton.setOnClickListener(new OnClickListener(){ 
			@Override
			public void onClick(View view){
				// The custom back button simply finishes this activity.
				finish();
			}
		});
    }

	/**
	 * Clears dest, then adds one Object row per report, keeping the ReportList's iteration order.
	 */
	private void convertReportListToGenericList(ReportList source, ArrayList<GenericList<ReportListItem>> dest)
	{
		dest.clear();

		for (ReportListItem item: source)
			dest.add(new GenericList<ReportListItem>(ItemType.Object, item, false));
	}

	private void showReport(ReportListItem reportItem)
	{
		Intent intent = new Intent(ReportListView.this, ReportListItemView.class);

		Bundle b = new Bundle();
		// ReportListItemView reads the report from its extras under this exact key.
		b.putParcelable("net.ares.android.marketlist.domain.reportlistitem", reportItem);

		intent.putExtras(b);
		startActivityForResult(intent, 0);
	}

	/**
	 * Inflates row_report_list for Object items and row_title for TitleText items, caching the
	 * looked-up TextViews in a ViewHolder tag so recycled rows skip findViewById.
	 */
	private static class ReportListViewAdapter<T extends Parcelable> extends MarketListBaseAdapter<T> {
		
		static class ViewHolder {
	        public TextView itemTextView;
	        public TextView descriptionItemTextView;
	    }

		public ReportListViewAdapter(Context context, ArrayList<GenericList<T>> items) {
			super(context, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			GenericList<T> item = this.getItem(position);
			
			if (convertView == null) {
				holder = new ViewHolder();
				
				switch(item.getItemType()) {
					case Object:
						convertView = getInflater().inflate(R.layout.row_report_list, null);
						holder.itemTextView = (TextView) convertView.findViewById(R.id.itemText);
						holder.descriptionItemTextView = (TextView) convertView.findViewById(R.id.itemDescriptionText);
						break;
					case TitleText:
						convertView = getInflater().inflate(R.layout.row_title, null);
						holder.itemTextView = (TextView) convertView.findViewById(R.id.list_title_text);
						break;
				};

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Object rows get a title and a description; a title row without an object shows the
			// GenericList's toString text, since its layout has no description view.
			if (item.getObject()!=null)
			{
				holder.itemTextView.setText(((ReportListItem)item.getObject()).getTitle());
				holder.descriptionItemTextView.setText(((ReportListItem)item.getObject()).getDescription());
			}
			else if (item.getItemType()==ItemType.TitleText) 
			{
				holder.itemTextView.setText(item.toString());
			}

			return convertView;
		}
	}
}
