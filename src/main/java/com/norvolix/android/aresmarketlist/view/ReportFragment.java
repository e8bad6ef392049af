/*
 * Shows the reports from a ReportList as a tappable list inside a fragment and opens the chosen
 * one in ReportListItemView. Once the host activity exists, onActivityCreated reads the row theme
 * and language preferences, checks the database, wraps each report in a GenericList row of type
 * Object and binds those rows to the nested adapter. A tap on an Object row passes that report as
 * a Parcelable extra to the detail activity. onActivityResult restarts the host activity when
 * either stored preference has changed since the fragment was set up.
 */
package com.norvolix.android.aresmarketlist.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.norvolix.android.aresmarketlist.R;
import com.norvolix.android.aresmarketlist.dal.DbAccess;
import com.norvolix.android.aresmarketlist.dal.MarketListBaseAdapter;
import com.norvolix.android.aresmarketlist.domain.GenericList;
import com.norvolix.android.aresmarketlist.domain.GenericList.ItemType;
import com.norvolix.android.aresmarketlist.domain.ReportList;
import com.norvolix.android.aresmarketlist.domain.ReportListItem;

import java.util.ArrayList;

public class ReportFragment extends SherlockFragment { 
	private ReportListViewAdapter<ReportListItem> _adapter;
	/**
	 * Request code whose results trigger the preference comparison in onActivityResult.
	 */
	private static int PREFS_ACTIVITY = 1;
	/**
	 * Preference values captured in onActivityCreated; onActivityResult compares the current
	 * preferences against these two to decide whether to restart.
	 */
	private boolean _useEnglish;
	private String _theme;
	private ArrayList<GenericList<ReportListItem>> _items = null;
	 
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		View view = inflater.inflate(R.layout.list_fragment, container, false);
		return view;
	}
	
	@Override 
	public void onActivityCreated(Bundle savedInstanceState) { 
		super.onActivityCreated(savedInstanceState); 
		
		// The preferences are read before the list is built, so the values seen when the screen
		// was created can be compared later; when nothing is stored, the defaults are "light" and
		// false.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		_theme = prefs.getString("row_theme","light");
		_useEnglish = prefs.getBoolean("force_english_language", false);

		DbAccess db = new DbAccess(getActivity());
		db.VerifyDatabase();

		_items = new ArrayList<GenericList<ReportListItem>>();
		// _items is handed to the adapter while it is still empty and is filled right after, by
		// the conversion call below.
		_adapter = new ReportListViewAdapter<ReportListItem>(getActivity(), _items);
		convertReportListToGenericList(new ReportList(getActivity()), _items);

		ListView lv = (ListView) getView().findViewById(R.id.marketList);
		lv.setAdapter(_adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only Object rows open a report; a tap on any other row type does nothing.
				if(_adapter.getItem(position).getItemType()==ItemType.Object)
					showReport(_items.get(position).getObject());
			}
		}); 

		// Uses a transparent selector and a transparent cache color hint so tapped or scrolled rows draw
		// no highlight or background.
		lv.setSelector(R.color.Transparent);
		lv.setCacheColorHint(Color.TRANSPARENT);
		
		registerForContextMenu(lv);
	}
	
	/**
	 * Replaces the contents of dest with one Object row per report in source, keeping iteration
	 * order, so an empty ReportList leaves dest empty.
	 */
	private void convertReportListToGenericList(ReportList source, ArrayList<GenericList<ReportListItem>> dest)
	{
		dest.clear();
		
		for (ReportListItem item: source)
			dest.add(new GenericList<ReportListItem>(ItemType.Object, item, false));
	}
	
	private void showReport(ReportListItem reportItem)
	{
		Intent intent = new Intent(getActivity(), ReportListItemView.class);

		Bundle b = new Bundle();
		// The detail activity reads the report back from its extras under this same key, so the
		// two must match.
		b.putParcelable("net.ares.android.marketlist.domain.reportlistitem", reportItem);

		intent.putExtras(b);
		startActivityForResult(intent, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == PREFS_ACTIVITY) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String theme = prefs.getString("row_theme","light");
			boolean useEnglish = prefs.getBoolean("force_english_language", false);

			// Restarts only when the theme string or the language flag differs from the values
			// captured at creation; relaunching the activity with its own intent rebuilds it under
			// the new settings.
			if(!theme.equals(_theme) || useEnglish != _useEnglish)
			{
				Intent it = getActivity().getIntent();
				getActivity().finish();
				getActivity().startActivity(it);
			}
		}
	}

	/**
	 * Row adapter that inflates a report row for Object items and a title row for TitleText items,
	 * caching the TextViews it finds in a ViewHolder stored as the row view's tag.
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
			
			// A new row is inflated only when no recycled view is offered; otherwise the holder
			// saved in the tag is reused, which avoids repeating the findViewById lookups.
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
			
			// Rows that carry an object show its title and description; a TitleText row without an
			// object shows the GenericList's own toString text. Title rows have no description
			// view, so only the first branch writes one.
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
