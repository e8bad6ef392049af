/*
 * Shows the saved shopping lists in a list view and sends row taps, the options menu and the
 * context menu to activities that view, fill, edit, copy, check out or delete a list. updateList
 * loads the lists through MarketListManager into _items. The adapter wraps _items by reference, so
 * every change runs updateList and then notifyDataSetChanged. Results come back to
 * onActivityResult, which tells them apart by request code. The copy flow keeps its source list in
 * _marketListSource, so the items can be copied once the new list is saved, even if the screen was
 * recreated in between.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.norvolix.android.aresmarketlist.R;
import com.norvolix.android.aresmarketlist.dal.DbAccess;
import com.norvolix.android.aresmarketlist.dal.MarketItemManager;
import com.norvolix.android.aresmarketlist.dal.MarketListBaseAdapter;
import com.norvolix.android.aresmarketlist.dal.MarketListManager;
import com.norvolix.android.aresmarketlist.domain.GenericList;
import com.norvolix.android.aresmarketlist.domain.GenericList.ItemType;
import com.norvolix.android.aresmarketlist.domain.MarketList;
import com.norvolix.android.aresmarketlist.util.Utils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class MainFragment extends SherlockFragment implements OnClickListener {

	/**
	 * Shared with the adapter. It is cleared and refilled in place by
	 * convertMarketListToGenericList and never reassigned after onActivityCreated, so the adapter
	 * always sees the current rows.
	 */
	private ArrayList<GenericList<MarketList>> _items = null;
	private MainViewAdapter<MarketList> _adapter;
	/**
	 * MainView starts its preferences activity through the current fragment with the same value 1,
	 * so that result arrives here. Request code 0, used by goShopping and choiceItems, and
	 * MainView's codes 5 and 6 match none of these constants and fall into the reload branch of
	 * onActivityResult.
	 */
	private static int PREFS_ACTIVITY = 1;
	private static int LIST_ACTIVITY_NEW = 2;
	private static int LIST_ACTIVITY_EDIT_PROP = 3;
	private static int LIST_ACTIVITY_COPY = 4;
	/**
	 * Set by copyList and read when the LIST_ACTIVITY_COPY result arrives. It is saved under
	 * "source" so it survives recreation while AddEditListView is open.
	 */
	private MarketList _marketListSource;
	/**
	 * Snapshot of the tax, row theme and language preferences taken in onActivityCreated.
	 * onActivityResult compares against it after the preferences screen returns, to decide between
	 * reloading rows and restarting the activity.
	 */
	private double _tax;
	private String _theme;
	private boolean _useEnglish;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View v = inflater.inflate(R.layout.list_fragment, container, false);
		// Without this the fragment's onCreateOptionsMenu is never called, and the add-list action
		// does not appear.
		setHasOptionsMenu(true);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A copy started before the screen was recreated still knows its source.
		if (savedInstanceState != null)
			_marketListSource = savedInstanceState.getParcelable("source");
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		
		// The tax preference is stored as a string and converted to a double, with 0 passed as the
		// second argument.
		_tax = Utils.convertStringToDouble(prefs.getString("tax", "0"), 0);
		_theme = prefs.getString("row_theme", "light");
		_useEnglish = prefs.getBoolean("force_english_language", false);
		_items = new ArrayList<GenericList<MarketList>>();
		DbAccess db = new DbAccess(getActivity());
		// The database is checked before updateList runs its first query.
		db.VerifyDatabase();
		// updateList runs before the adapter exists, because convertMarketListToGenericList needs
		// getView(), which is already set by this point.
		updateList();
		_adapter = new MainViewAdapter<MarketList>(getActivity(), this, _items);
		ListView lv = (ListView) getView().findViewById(R.id.marketList);
		lv.setAdapter(_adapter);
		lv.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// AddItem rows start a new list and Object rows open that list. FreeText and
				// CategoryText rows ignore taps.
				if (_adapter.getItem(position).getItemType() == ItemType.AddItem)
					addNewList();
				else if (_adapter.getItem(position).getItemType() == ItemType.Object)
					goShopping(_adapter.getItem(position).getObject());
			}
		});
		// A transparent selector and cache colour hint keep each row's own background while it is
		// pressed or scrolled.
		lv.setSelector(R.color.Transparent);
		lv.setCacheColorHint(Color.TRANSPARENT);
		// A long press builds its menu in onCreateContextMenu. A tap on a row image reaches the
		// same menu through onClick.
		registerForContextMenu(lv);
	}

	private void goShopping(MarketList marketList) {

		// A checked-out list only shows an alert. It is not opened for shopping.
		if (marketList.isFinished())
			Utils.showMessage(getActivity(),
					getString(R.string.list_checkout_alert_text));
		else {
			Intent intent = new Intent(getActivity(), ShoppingListView.class);
			Bundle b = new Bundle();
			b.putParcelable(
				"net.ares.android.marketlist.domain.marketlist", marketList);

			b.putString("MODE", "VIEW");
			intent.putExtras(b);
			// Request code 0 lands in the final else branch of onActivityResult, which reloads the
			// lists whatever the result code.
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * Opens the item editor for a list. It also runs right after a new list or a copied list is
	 * saved.
	 */
	private void choiceItems(MarketList marketList) {

		Intent newItent = new Intent(getActivity(), EditShoppingListView.class);
		Bundle newb = new Bundle();
		newb.putParcelable("net.ares.android.marketlist.domain.marketlist", marketList);
		newItent.putExtras(newb);
		startActivityForResult(newItent, 0);
	}

	private void updateList() {
		MarketListManager mlManager = new MarketListManager(getActivity());
		ArrayList<MarketList> marketList = mlManager
				.getMarketListArrayList("no_checkout");
		convertMarketListToGenericList(marketList, _items);
	}

	private void addNewList() {
		Intent intent = new Intent(getActivity(), AddEditListView.class);
		Bundle b = new Bundle();

		// MODE_INSERT opens AddEditListView for a new list; edit uses MODE_UPDATE and copy
		// MODE_COPY. Each mode has its own request code, so its result is handled differently.
		b.putInt("MODE", AddEditListView.MODE_INSERT);
		intent.putExtras(b);
		startActivityForResult(intent, LIST_ACTIVITY_NEW);
	}

	private void convertMarketListToGenericList(
			ArrayList<MarketList> source,
			ArrayList<GenericList<MarketList>> dest) {

		// The list is cleared in place rather than replaced, because the adapter holds this same
		// instance.
		dest.clear();
		
		// A checkout heading goes in wherever a finished list follows an unfinished one, or is
		// first. Example: [A open, B finished, C finished] gives rows A, heading, B, C. [B
		// finished] alone gives a no-items text, the heading, then B.
		boolean lastFinished = false;

		for (MarketList item : source) {
			if (!lastFinished && item.isFinished()) {
				// If no unfinished list came first, a free-text row says none were found, above
				// the heading.
				if (dest.size() <= 0)
					dest.add(new GenericList<MarketList>(
							ItemType.FreeText, getString(R.string.no_items_found)));

				dest.add(new GenericList<MarketList>(ItemType.CategoryText, 
						(getString(R.string.checkout_text) + " ")));
			}
			dest.add(new GenericList<MarketList>(ItemType.Object, item, false)); 
			
			lastFinished = item.isFinished();
		}
		
		// The separate no-items text is shown only when not a single row was produced.
		TextView tv = (TextView) getView().findViewById(R.id.noItemsText);
		
		if (dest.size()<=0)
			tv.setVisibility(View.VISIBLE);
		else
			tv.setVisibility(View.GONE);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu,
			MenuInflater inflater) {

		inflater.inflate(R.menu.ac_menu_main_list_fragment, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_add_list:
			addNewList();
			break;
		}
		// Returns true for any item id, including ids not handled here.
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("source", _marketListSource);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
		
		// The preferences screen is started by MainView through this fragment, so its result is
		// handled here.
		if (requestCode == PREFS_ACTIVITY) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String theme = prefs.getString("row_theme", "light");
			double tax = Utils.convertStringToDouble(prefs.getString("tax", "0"), 0);
			boolean useEnglish = prefs.getBoolean("force_english_language", false);
			
			// The taxed totals are worked out when the lists are loaded, so a new tax reloads the
			// lists as well as the adapter's cached tax before the rows are redrawn.
			if (tax != _tax) {
				_adapter.refreshTax();
				updateList();
				_adapter.notifyDataSetChanged();
			}
			
			// _tax is updated only after the comparison above, so the next return from preferences
			// compares against this value.
			_tax = Utils.convertStringToDouble(prefs.getString("tax", "0"), 0);
			
			// A theme or language change finishes the host activity and starts it again with its
			// own intent, so layouts and resources are rebuilt. The other preferences never cause
			// a restart.
			if (!theme.equals(_theme) || 
				useEnglish != _useEnglish) {
				Intent it = getActivity().getIntent();
				getActivity().finish();
				getActivity().startActivity(it);
			}
		} else if (requestCode == LIST_ACTIVITY_NEW) {
			if (resultCode == Activity.RESULT_OK) {
				// AddEditListView returns the saved list under the same key it was given. The flow
				// goes straight on to picking items.
				MarketList list = intent.getExtras().getParcelable("net.ares.android.marketlist.domain.marketlist");
				choiceItems(list);
			}
		}
		else if (requestCode == LIST_ACTIVITY_EDIT_PROP) {
			if (resultCode == Activity.RESULT_OK) {
				updateList();
				_adapter.notifyDataSetChanged();
			}
		}
		else if (requestCode == LIST_ACTIVITY_COPY) {
			if (resultCode == Activity.RESULT_OK) {
				MarketList list = intent.getExtras().getParcelable("net.ares.android.marketlist.domain.marketlist");
				MarketItemManager mng = new MarketItemManager(getActivity());
				// Items are copied from the stored source into the newly saved list before the
				// editor opens on it.
				mng.copyListItems(_marketListSource, list);
				choiceItems(list);
			}
		}
		else {
			// Covers request code 0 from this fragment and the manage screens started by MainView.
			// The lists reload even when the result is not RESULT_OK.
			updateList();
			_adapter.notifyDataSetChanged();
		}
	}

	private void deleteList(MarketList list) {
		MarketListManager mlm = new MarketListManager(getActivity());
		// The list is removed, then the rows are rebuilt from storage.
		mlm.remove(list);
		updateList();
		_adapter.notifyDataSetChanged();
	}
	
	private void editListProp(MarketList marketList) {

		Intent intent = new Intent(getActivity(), AddEditListView.class);
		Bundle b = new Bundle();
		
		b.putInt("MODE", AddEditListView.MODE_UPDATE);
		b.putParcelable("net.ares.android.marketlist.domain.marketlist", marketList);
		
		intent.putExtras(b);
		startActivityForResult(intent, LIST_ACTIVITY_EDIT_PROP);		
	}
	
	private void copyList(MarketList marketList) {

		// Stored before the launch, because the result callback only carries the new list.
		_marketListSource  = marketList;
		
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
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Heading and free-text rows have no object, so no menu is inflated for them. Checked-out
		// lists get their own menu variant.
		MarketList list = _items.get(info.position).getObject();
		
		if (list != null) {
			android.view.MenuInflater inflater = getActivity().getMenuInflater();
		
			if (list.isFinished())
				inflater.inflate(R.menu.context_menu_main_list_checkout, menu);
			else
				inflater.inflate(R.menu.context_menu_main_list, menu);
		}						
	}

	@Override
	public boolean onContextItemSelected(
			android.view.MenuItem item) {

		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		// Positions past the end of _items are passed to the superclass untouched.
		if (info.position >= _items.size())
			return super.onContextItemSelected(item);
					
		MarketListManager mlm = new MarketListManager(getActivity());
		MarketList list = _items.get(info.position).getObject();
		
		switch(item.getItemId()) {
			case R.id.context_menu_go_shopping:
					goShopping(list);
				break;
			case R.id.context_menu_change_items:
					choiceItems(list);
				break;
			case R.id.context_menu_edit_list_prop:
					editListProp(list);
				break;
			case R.id.context_menu_checkout:
					// The list is marked finished and saved. After the reload it appears under the
					// checkout heading.
					list.setFinished(true);
					mlm.update(list);
					updateList();
					_adapter.notifyDataSetChanged();
				break;
			case R.id.context_menu_copy_list:
					copyList(list);
				break;
			case R.id.context_menu_delete_list:
					AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
				
					ab.setTitle(R.string.main_delete_list_title);
					ab.setMessage(getString(R.string.delete_selected_list_question));
					ab.setPositiveButton(getString(R.string.delete_text), new DialogInterface.OnClickListener() {
					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The list is looked up by position when the delete is confirmed, not
							// when the menu was opened.
							deleteList(_items.get(info.position).getObject());
						}
					});
				
					ab.setNegativeButton(getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
					
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//do nothing
						}
					});
				
					ab.create();
					ab.show();
				break;
			case R.id.context_menu_reopen_purchase:
					// Reopening clears the finished flag, so after the reload the list moves back
					// above the checkout heading.
					list.setFinished(false);
					mlm.update(list);
					updateList();
					_adapter.notifyDataSetChanged();
				break;			
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Adapter over the fragment's GenericList rows. It is static, so it reaches the fragment only
	 * through _fragment, which it uses as the click listener for row images. It caches the tax
	 * preference to choose how totals are printed.
	 */
	private static class MainViewAdapter<T extends Parcelable> extends MarketListBaseAdapter<T> {
		
		String _purchasedItemsText;
		Fragment _fragment;
		double _tax;
		
		public MainViewAdapter(Context context, Fragment fragment, ArrayList<GenericList<T>> items) {
			super(context, items);
						
			_purchasedItemsText = context.getString(R.string.purchased_items_text);
			_fragment = fragment;
			// Reads the tax once here. The fragment calls refreshTax again when the preference
			// changes.
			refreshTax();
		}
		
		public Fragment getFragment() {
			return _fragment;
		}
		
		public void refreshTax() {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getContext());
			_tax = Utils.convertStringToDouble(prefs.getString("tax", "0"), 0);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
						
			GenericList<T> item = getItem(position);
			ViewHolder holder;

			// A new view's layout and holder are chosen from the row's item type. A recycled view
			// reuses the holder stored in its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				
				switch(item.getItemType()) {
					case TitleText:
						convertView = getInflater().inflate(R.layout.row_title, null);
						holder.textView = (TextView)convertView.findViewById(R.id.list_title_text);
						break;
					case FreeText:
						convertView = getInflater().inflate(R.layout.row_free_text, null);
						holder.textView = (TextView)convertView.findViewById(R.id.free_text_description);
						holder.divider = convertView.findViewById(R.id.divider);
						break;
					case Object:
						convertView = getInflater().inflate(R.layout.row_main, null);
						holder.textView = (TextView)convertView.findViewById(R.id.itemText);
						holder.marketTextView = (TextView)convertView.findViewById(R.id.marketText);
						holder.imageView = (ImageView)convertView.findViewById(R.id.itemImageView);
						if (holder.imageView != null)
							holder.imageView.setOnClickListener((OnClickListener)this.getFragment());
						holder.dateTextView = (TextView)convertView.findViewById(R.id.dateText);
						holder.purchasedItemsTextView = (TextView)convertView.findViewById(R.id.purchasedItemsText);
						holder.totalValueTextView = (TextView)convertView.findViewById(R.id.totalValueText);
						holder.divider = convertView.findViewById(R.id.divider);
						break;
					case CategoryText:
						convertView = getInflater().inflate(R.layout.row_category_divider, null);
						holder.textView = (TextView)convertView.findViewById(R.id.categoryDividerText);
						break;
					default:
						break;
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.textView.setText(item.toString());
			
			// Only Object rows carry a list. The cast to MarketList holds because this adapter is
			// built with MarketList items.
			if (item.getObject() != null) {
				
				MarketList list = (MarketList)item.getObject(); 
				
				if (list.getMarket() != null)
					holder.marketTextView.setText(list.getMarket().getDescription());
				else
					holder.marketTextView.setText(getContext().getString(R.string.market_no_defined_complete));

				DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getContext());					
				
				if (list.getPurchaseDate() != null)
					holder.dateTextView.setText(dateFormat.format(Utils.convertStringToDate(list.getPurchaseDate())));
				else
					holder.dateTextView.setText(getContext().getString(R.string.date_no_defined_complete));
				
				holder.purchasedItemsTextView.setText(
						String.valueOf(list.getTotalPurchased())+
						" "+_purchasedItemsText);
				
				// Two decimals, with at least one integer digit: 3.5 prints as "3.50" and 12 as
				// "12.00".
				DecimalFormat fmt = new DecimalFormat("#0.00");
								
				// With a positive tax both totals are shown. With symbol S, values 10 and 11 give
				// "S10.00 (S11.00)". Without tax only "S10.00" is shown.
				if (_tax > 0)
					holder.totalValueTextView.setText(
							Utils.getCurrencySymbol(getContext()) + 
							fmt.format(list.getValuePurchased()) + " (" +
					    	Utils.getCurrencySymbol(getContext()) + 
					    	fmt.format(list.getValuePurchasedWithTax())+")");
				else
					holder.totalValueTextView.setText(
							Utils.getCurrencySymbol(getContext()) + 
							fmt.format(list.getValuePurchased()));
			}
			// The divider is hidden when the next row is a heading, so the heading alone separates
			// the groups.
			if (holder.divider != null)
				if (position+1<this.getCount() &&
					this.getItem(position+1).getItemType()==ItemType.CategoryText)
					holder.divider.setVisibility(View.INVISIBLE);				
				else
					holder.divider.setVisibility(View.VISIBLE);
			
			return convertView;
		}
		
		/**
		 * Holds a row's child views in its tag. Fields stay null for views that the row type's
		 * layout does not have.
		 */
		static class ViewHolder {
			public TextView textView;
			public TextView marketTextView;
			public ImageView imageView;
			public TextView dateTextView;
			public TextView purchasedItemsTextView;
			public TextView totalValueTextView;
			public View divider;
		}
	}

	/**
	 * Called for row image taps. showContextMenu on the image opens the context menu registered on
	 * the list view.
	 */
	@Override
	public void onClick(View v) {

		v.showContextMenu();
	}
}
