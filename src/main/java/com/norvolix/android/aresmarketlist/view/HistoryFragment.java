/*
 * Shows the checked-out market lists in a list view and handles copy, reopen and delete for them
 * through a context menu. updateList loads the lists through MarketListManager into the shared
 * _items list, which the nested MainViewAdapter renders; each reload made after the adapter exists
 * is followed by notifyDataSetChanged. Copying is a two-step flow: copyList remembers the source
 * list and starts AddEditListView, then onActivityResult copies the items into the returned list
 * and opens EditShoppingListView. The tax, row theme and language preferences are cached so that a
 * return from the preferences screen can redraw totals or restart the activity when they change.
 */
package com.norvolix.android.aresmarketlist.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.norvolix.android.aresmarketlist.R;
import com.norvolix.android.aresmarketlist.dal.DbAccess;
import com.norvolix.android.aresmarketlist.dal.MarketItemManager;
import com.norvolix.android.aresmarketlist.dal.MarketListBaseAdapter;
import com.norvolix.android.aresmarketlist.dal.MarketListManager;
import com.norvolix.android.aresmarketlist.domain.GenericList;
import com.norvolix.android.aresmarketlist.domain.MarketList;
import com.norvolix.android.aresmarketlist.util.Utils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class HistoryFragment extends SherlockFragment implements View.OnClickListener {
	/**
	 * Request codes checked in onActivityResult; any other code, including the 0 used by
	 * choiceItems, falls through to a plain reload of the lists.
	 */
	private static int PREFS_ACTIVITY = 1;
	private static int LIST_ACTIVITY_COPY = 4;
	
	private MainViewAdapter<MarketList> _adapter;
	/**
	 * Shared with the adapter: updateList clears and refills this same instance, so the adapter
	 * sees new rows without being rebuilt, as long as notifyDataSetChanged follows.
	 */
	private ArrayList<GenericList<MarketList>> _items = null;
	private double _tax;
	private String _theme;
	private boolean _useEnglish;
	/**
	 * Source list of a copy in progress; set by copyList, read when the copy result returns, and
	 * kept in the instance state so the result can still be matched after the screen is recreated.
	 */
	private MarketList _marketListSource;

	
    /* (non-Javadoc)
     * @see com.actionbarsherlock.app.SherlockFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	View view = inflater.inflate(R.layout.list_fragment, container, false);
    	return view;
    }

    /* (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockFragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A copy started before the screen was recreated still knows its source.
		if (savedInstanceState != null)
			_marketListSource = savedInstanceState.getParcelable("source");

        // Get the tax from preferences
        SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		
		// These cached values are compared with fresh preference values when the preferences
		// screen returns.
		_tax = Utils.convertStringToDouble(prefs.getString("tax", "0"), 0);
		_theme = prefs.getString("row_theme", "light");
		_useEnglish = prefs.getBoolean("force_english_language", false);

    	_items = new ArrayList<GenericList<MarketList>>();

    	// Verifies the database
    	DbAccess db = new DbAccess(getActivity());
    	db.VerifyDatabase();
    	
		// The lists are loaded before the adapter is created, so the adapter starts with the
		// loaded rows; loading also needs getView, which is available here because onCreateView
		// has already returned the layout.
		updateList();
		
		_adapter = new MainViewAdapter<MarketList>(getActivity(), this, _items);
		ListView lv = (ListView) getView().findViewById(R.id.marketList);
		lv.setAdapter(_adapter);
		lv.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only object rows react to a tap, and only by showing a message; actions on a
				// list come from the context menu, reached by a long press or by clicking the row
				// image.
				GenericList<MarketList> listItem = _adapter.getItem(position);
	    		if (listItem.getItemType() == GenericList.ItemType.Object) {
	    			Utils.showMessage(getActivity(), getString(R.string.list_checkout_alert_text));
	    		}				
			}
		});
		lv.setSelector(R.color.Transparent);
		// A transparent selector and a transparent cache color hint keep the row background from
		// being drawn over while scrolling.
		lv.setCacheColorHint(Color.TRANSPARENT);
		// Registering the list lets a long press on any row build a context menu whose info
		// carries that row's position.
		this.registerForContextMenu(lv);
	}
	
	/**
	 * Opens the item editor for the given list; request code 0 matches neither named code, so when
	 * the editor returns the lists are simply reloaded.
	 */
	private void choiceItems(MarketList marketList) {
		Intent newItent = new Intent(getActivity(), EditShoppingListView.class);
		Bundle newb = new Bundle();
		newb.putParcelable("net.ares.android.marketlist.domain.marketlist", marketList);
		newItent.putExtras(newb);
		startActivityForResult(newItent, 0);
	}

	/**
	 * Updates the list of checked out market lists from database
	 */
	private void updateList() {
		MarketListManager cm = new MarketListManager(getActivity());
		// Only lists in the checkout state are requested, and the old rows are replaced
		// completely.
		ArrayList<MarketList> marketLists = cm.getMarketListArrayList("checkout");
		convertMarketListToGenericList(marketLists, this._items);
	}

	/**
	 * Converts a MarketList to a GenericList used in the MarketListView
	 * @param source
	 * @param dest
	 */
	private void convertMarketListToGenericList(ArrayList<MarketList> source, ArrayList<GenericList<MarketList>> dest) {
		// First, cleans the GenericList
		dest.clear();

		// Fill the generic list
		for (MarketList item : source) {
			// Each list becomes an Object row; no title or category rows are added here.
			GenericList<MarketList> newItem = new GenericList<MarketList>(GenericList.ItemType.Object, item, false);
			dest.add(newItem);
		}
		// The empty-state text is looked up in the fragment view on every conversion, so this
		// needs that view to exist; an empty result shows it and any list hides it.
		TextView tv = (TextView) getView().findViewById(R.id.noItemsText);
		// Show the message when there are no lists
		if (dest.size() <= 0)
			tv.setVisibility(View.VISIBLE);
		else
			tv.setVisibility(View.GONE);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// A null source is stored too, so restoring gives null back when no copy was pending.
		outState.putParcelable("source", _marketListSource);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == PREFS_ACTIVITY) {
			// Return from preferences activity
			// Check for changes
	        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	        String theme = prefs.getString("row_theme", "light");
			double tax = Utils.convertStringToDouble(prefs.getString("tax", "0"), 0);
			boolean useEnglish = prefs.getBoolean("force_english_language", false);			
			
			// The adapter caches its own tax value and the taxed totals are worked out when the
			// lists are loaded, so both are read again before redrawing.
			if(tax != _tax) {
				// Refresh the tax value
				_adapter.refreshTax();
				updateList();
				_adapter.notifyDataSetChanged();
			}
			
			// The cached tax is updated whether or not it changed, so the next return is compared
			// with the current value.
			_tax = Utils.convertStringToDouble(prefs.getString("tax", "0"), 0);
			
			// A theme or language change needs freshly built views, so the hosting activity is
			// finished and started again with its own intent.
			if (!theme.equals(_theme) || useEnglish != _useEnglish) {
				// Restart the activity
				Intent it = getActivity().getIntent();
				getActivity().finish();
				getActivity().startActivity(it);
			}
		}
		else if (requestCode == LIST_ACTIVITY_COPY) {
			// A cancelled copy does nothing; on success the new list comes back under the same key
			// used when the copy was started, and the remembered source supplies the items.
			if (resultCode == Activity.RESULT_OK ) {
				Bundle params = intent.getExtras();

				MarketList list = params.getParcelable("net.ares.android.marketlist.domain.marketlist");
				MarketItemManager mng = new MarketItemManager(getActivity());
				// Copies the items
				mng.copyListItems(_marketListSource, list);
				// Goes to the choice activity
				choiceItems(list);
			}
		}
		else {
			// Update the list
			updateList();
			_adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Removes the list from storage and then reloads from the database instead of dropping the row
	 * locally, so the shown rows follow the stored data.
	 */
	private void deleteList(MarketList list) {
		MarketListManager mlm = new MarketListManager(getActivity());
		mlm.remove(list);
		// Update the list
		updateList();
		_adapter.notifyDataSetChanged();
	}
	
	private void copyList(MarketList marketList) {
		this._marketListSource = marketList;
		Intent intent = new Intent(getActivity(), AddEditListView.class);
		Bundle b = new Bundle();
		b.putInt("MODE", AddEditListView.MODE_COPY);
		b.putParcelable("net.ares.android.marketlist.domain.marketlist", marketList);
		intent.putExtras(b);
		startActivityForResult(intent, LIST_ACTIVITY_COPY);
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
    		ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The menu position indexes _items directly, which works because the adapter wraps the
		// same ArrayList in the same order.
		MarketList marketList = _items.get(info.position).getObject();
		if (marketList != null) {
			MenuInflater inflater = getActivity().getMenuInflater();
			// Finished lists get the checkout menu; other lists get the general list menu.
			if (marketList.isFinished())
				inflater.inflate(R.menu.context_menu_main_list_checkout, menu);
			else
				inflater.inflate(R.menu.context_menu_main_list, menu);
		}
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		// If the click was on an item outside the market list range,
		// we leave it to the default handling
		if (info.position >= _items.size())
			return super.onContextItemSelected(item);

		// The list is taken from the row at the menu's position before the action is chosen.
		MarketListManager mlm = new MarketListManager(getActivity());
		MarketList marketList = _items.get(info.position).getObject();

		switch (item.getItemId()) {
		case R.id.context_menu_copy_list:
			// The copy continues in onActivityResult once AddEditListView returns.
			copyList(marketList);
			return super.onContextItemSelected(item);
		case R.id.context_menu_reopen_purchase:
			// Reopen the list
			marketList.setFinished(false);
			mlm.update(marketList);

			// Update the list
			updateList();
			_adapter.notifyDataSetChanged();
			return super.onContextItemSelected(item);
		case R.id.context_menu_delete_list:
			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
			ab.setTitle(R.string.main_delete_list_title);
			ab.setMessage(getString(R.string.delete_selected_list_question));
			ab.setPositiveButton(getString(R.string.delete_text),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface d, int choice) {
							// The position is read again when Delete is pressed, so it refers to
							// whatever row sits at that index then.
							deleteList(_items.get(info.position).getObject());
						}

					});
			ab.setNegativeButton(getString(R.string.cancel_text),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface d, int choice) {

						}

					});

			ab.create();
			ab.show();
			return super.onContextItemSelected(item);
		}
		
		return super.onContextItemSelected(item);
    }

	/**
	 * Renders every GenericList row type, but fills the market, date, count and total fields only
	 * for rows that hold an object; it keeps its own copy of the tax preference, refreshed by
	 * refreshTax.
	 */
	private static class MainViewAdapter<T extends Parcelable> extends MarketListBaseAdapter<T> {
		double _tax;
		String _purchasedItemsText;
		Fragment _fragment;

		public MainViewAdapter(Context context, Fragment fragment, ArrayList<GenericList<T>> items) {
			super(context, items);
			_purchasedItemsText = context.getString(R.string.purchased_items_text);
			_fragment = fragment;
			refreshTax();
		}
		
		public Fragment getFragment() {
			return _fragment;
		}
		
		/**
		 * Reads the tax preference again; the fragment calls this when the tax changes, because
		 * getView only consults this cached value.
		 */
		public void refreshTax() {
			_tax = Utils.convertStringToDouble(PreferenceManager
					.getDefaultSharedPreferences(getContext()).getString("tax", "0"), 0);
		}
		
		/* (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			GenericList<T> item = getItem(position);

			// A new row view is inflated once and its child views are cached in a ViewHolder
			// stored as its tag; recycled views reuse that holder. The layout is picked from the
			// row's type, so a recycled view is taken to match the type of the row it is reused
			// for.
			if (convertView == null) {
				holder = new ViewHolder();
				// Determines the correct layout based on the item type
				switch (item.getItemType()) {
				case FreeText:
					convertView = getInflater().inflate(R.layout.row_free_text, null);
					holder.textView = (TextView) convertView.findViewById(R.id.free_text_description);
					holder.divider = convertView.findViewById(R.id.divider);
					break;
				case CategoryText:
					convertView = getInflater().inflate(R.layout.row_category_divider, null);
					holder.textView = (TextView) convertView.findViewById(R.id.categoryDividerText);
					break;
				case TitleText:
					convertView = getInflater().inflate(R.layout.row_title, null);
					holder.textView = (TextView) convertView.findViewById(R.id.list_title_text);
					break;
				case Object:
					convertView = getInflater().inflate(R.layout.row_main, null);
					holder.textView = (TextView) convertView.findViewById(R.id.itemText);
					holder.marketTextView = (TextView) convertView.findViewById(R.id.marketText);
					holder.imageView = (ImageView) convertView.findViewById(R.id.itemImageView);
					// The image forwards clicks to the fragment, which must implement
					// View.OnClickListener; HistoryFragment does, and answers by opening the row's
					// context menu.
					if (holder.imageView != null)
						holder.imageView.setOnClickListener((View.OnClickListener) getFragment());
					holder.dateTextView = (TextView) convertView.findViewById(R.id.dateText);
					holder.purchasedItemsTextView = (TextView) convertView.findViewById(R.id.purchasedItemsText);
					holder.totalValueTextView = (TextView) convertView.findViewById(R.id.totalValueText);
					holder.divider = convertView.findViewById(R.id.divider);
					break;
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.textView.setText(item.toString());
			if (item.getObject() != null) {
				// Rows holding an object are cast to MarketList, so those rows are expected to
				// carry market lists whatever T is.
				MarketList list = (MarketList)item.getObject();

				if (list.getMarket() != null)
					holder.marketTextView.setText(list.getMarket().getDescription());
				else
					holder.marketTextView.setText(getContext().getString(R.string.market_no_defined_complete));

				// Sets the date as according with system preferences
				DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getContext());
				// The stored purchase date is a string; it is converted through Utils and then
				// formatted with the device's date settings.
				if (list.getPurchaseDate() != null)
					holder.dateTextView.setText(dateFormat.format(Utils.convertStringToDate(list
							.getPurchaseDate())));
				else
					holder.dateTextView.setText(getContext().getString(R.string.date_no_defined_complete));
				holder.purchasedItemsTextView.setText(String.valueOf(list.getTotalPurchased()) + " " + _purchasedItemsText);
				DecimalFormat fmt = new DecimalFormat("#0.00");
				// With a positive tax both totals appear, e.g. a list worth 10 with a taxed value
				// of 11 shows the currency symbol with 10.00, then 11.00 in parentheses; with zero
				// tax only 10.00 is shown.
				if (_tax > 0)
					holder.totalValueTextView.setText(
							Utils.getCurrencySymbol(getContext()) +
							fmt.format(list.getValuePurchased()) + " (" +
							Utils.getCurrencySymbol(getContext()) + fmt.format(list.getValuePurchasedWithTax()) + ")");
				else
					holder.totalValueTextView.setText(
							Utils.getCurrencySymbol(getContext()) +
							fmt.format(list.getValuePurchased()));
			}

			// Hide the divider when the next row is a category
			if (holder.divider != null) {
				// The divider is hidden when the next row is a category heading; the last row has
				// no next row and keeps its divider visible.
				if (((position + 1) < getCount()) && 
					(getItem(position + 1).getItemType() == GenericList.ItemType.CategoryText))
				{
					holder.divider.setVisibility(View.INVISIBLE);
				} else {
					holder.divider.setVisibility(View.VISIBLE);
				}
			}

			return convertView;
		}

		/**
		 * Child views looked up once per inflated row; fields that the chosen row layout lacks
		 * stay null.
		 */
		static class ViewHolder {
			public TextView textView;
			public TextView dateTextView;
			public TextView marketTextView;
			public TextView totalValueTextView;
			public TextView purchasedItemsTextView;
			public ImageView imageView;
			public View divider;
		}
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Show the context menu
		v.showContextMenu();
	}

}
