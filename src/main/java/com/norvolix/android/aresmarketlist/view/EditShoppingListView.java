/*
 * Lets the user choose which products belong to one market list. Each product is a checkable row,
 * grouped under category or aisle headings, with a footer that totals the checked items and their
 * prices, with optional tax. onCreate loads the list passed in the launching intent or restores it
 * from saved state, and each in-memory change goes through refreshList, which rebuilds the
 * headings, recomputes the footer and notifies the adapter. Checks stay in _items until
 * saveChanges writes the differences to storage on back, up, or barcode hand-off. With a "barcode"
 * extra, the activity instead attaches that barcode to a tapped or newly created product and
 * returns it to the caller.
 */
package com.norvolix.android.aresmarketlist.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.widget.SearchView;
import com.norvolix.android.aresmarketlist.R;
import com.norvolix.android.aresmarketlist.dal.MarketItemManager;
import com.norvolix.android.aresmarketlist.dal.MarketListBaseAdapter;
import com.norvolix.android.aresmarketlist.dal.MarketProductManager;
import com.norvolix.android.aresmarketlist.dal.ProductManager;
import com.norvolix.android.aresmarketlist.domain.GenericList;
import com.norvolix.android.aresmarketlist.domain.GenericList.ItemType;
import com.norvolix.android.aresmarketlist.domain.MarketItem;
import com.norvolix.android.aresmarketlist.domain.MarketList;
import com.norvolix.android.aresmarketlist.domain.Product;
import com.norvolix.android.aresmarketlist.util.Utils;

import java.text.Collator;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class EditShoppingListView extends BaseFragmentActivity {

	/**
	 * Adapter over _items; its third constructor argument selects the barcode row layout.
	 */
	private EditShoppingListViewAdapter<MarketItem> _adapter;
	private MarketList _marketList;
	/**
	 * Grouping key from the "groupby_items" preference: "groupby_category", "groupby_aisle", or
	 * any other value, which means no headings.
	 */
	private String _groupByItems;
	/**
	 * Visible rows: Object rows wrapping MarketItems, plus CategoryText headings or a FreeText
	 * placeholder inserted by categorizeGenericList; a row's checked flag marks membership in the
	 * market list.
	 */
	private ArrayList<GenericList<MarketItem>> _items = null;
	/**
	 * Set by toggling, adding or editing; kept across recreation, and in saveChanges it gates the
	 * market product call.
	 */
	private Boolean _changed;
	/**
	 * Tax percent parsed from the "tax" preference with 0 as fallback; 0 or less hides the taxed
	 * total in the footer.
	 */
	private double _tax;
	/**
	 * Assigned only in onCreateOptionsMenu, so it is null until the menu exists; clearSearch
	 * checks for that.
	 */
	private SearchView _searchMenu;
	/**
	 * Request code for the category and product management screens; any return from them reloads
	 * the list.
	 */
	private static int BASIC_CRUD_ACTIVITY = 6;
	private final int NEW_PRODUCT = 0;
	private final int EDIT_PRODUCT = 1;
	/**
	 * Barcode from the launching intent, or null; non-null switches tapping, the context menu, the
	 * menus and the row layout into barcode-assignment mode.
	 */
	private String _barcode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_list_view);

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		TextView tvTitle = (TextView) LayoutInflater.from(this).inflate(R.layout.title_view, null);
		getSupportActionBar().setCustomView(tvTitle, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		tvTitle.setText(R.string.shopping_edit_view_title);

		ConfigureAdmob();

		// We get our customizations
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Defaults to category grouping when the preference was never set.
		_groupByItems = prefs.getString("groupby_items", "groupby_category");

		_changed = false;
		// For example, "7.5" gives 7.5; unparseable text falls back to 0, which disables tax.
		_tax = Utils.convertStringToDouble(prefs.getString("tax", "0"), 0);

		Intent intent = getIntent();
		Bundle b = intent.getExtras();

		// The caller must pass the market list under this key; b is used directly, so the intent
		// needs extras.
		_marketList = b.getParcelable("net.ares.android.marketlist.domain.marketlist");

		_barcode = null;
		if (b.containsKey("barcode"))
			_barcode = b.getString("barcode");

		_items = new ArrayList<GenericList<MarketItem>>();
		// The adapter is built before the restore branch so both branches can feed it.
		_adapter = new EditShoppingListViewAdapter<MarketItem>(EditShoppingListView.this, _items, _barcode != null);

		// Restore previous state
		if (savedInstanceState != null && savedInstanceState.containsKey("items")) {
			// The saved rows already contain headings because onSaveInstanceState stores _items as
			// displayed, so they are not re-categorized here. _items now refers to a new list, so
			// setItems must repoint the adapter.
			_items = savedInstanceState.getParcelableArrayList("items");
			_changed = savedInstanceState.getBoolean("changed");
			_adapter.setItems(_items);
			_adapter.notifyDataSetChanged();
			// We update the footer
			updateFooter();
			// Show the empty-list text when needed
			TextView tv = (TextView) findViewById(R.id.noItemsText);
			if (_items.size() <= 0)
				tv.setVisibility(View.VISIBLE);
			else
				tv.setVisibility(View.GONE);
		}
		else {
			// loadList fills _items in place, which is the same list the adapter already holds.
			loadList();
		}

		ListView lv = (ListView) findViewById(R.id.productEditList);
		lv.setAdapter(_adapter);

		lv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				// Only AddItem and Object rows react; headings and free text ignore taps.
				if (_adapter.getItem(position).getItemType() == ItemType.AddItem) {
					showAddProductActivity();
				}
				else if (_adapter.getItem(position).getItemType() == ItemType.Object) {
					// Normal mode only flips the in-memory check; nothing is stored until
					// saveChanges.
					if (_barcode == null) {
						_adapter.getItem(position).setChecked(!_adapter.getItem(position).isChecked());
						_changed = true;
						refreshList();
					}
					else {
						// Barcode mode: a product with no barcode takes the scanned one at once,
						// while a product that already has one asks for confirmation before it is
						// overwritten.
						ProductManager pm = new ProductManager(EditShoppingListView.this.getBaseContext());
						final GenericList<MarketItem> item = _adapter.getItem(position);
						final Product p = item.getObject().getProduct();
						if (p.getBarcode() == null || p.getBarcode().equals("")) {
							// An unchecked product is also added to the list, and saveChanges runs
							// here because finish() below skips the back and up save paths.
							if (!item.isChecked()) {
								item.setChecked(true);
								saveChanges();
							}
							p.setBarcode(_barcode);
							pm.update(p);

							// We return an OK and the new product
							Intent result = new Intent();
							Bundle b = new Bundle();
							b.putParcelable("product_to_add", p);
							result.putExtras(b);
							setResult(RESULT_OK, result);
							finish();
						}
						else {
							MessageGenericDialogFragment dialog = new MessageGenericDialogFragment();
							dialog.setTitle(getString(R.string.alert_title_text));
							dialog.setMessage(getString(R.string.product_barcode_found_message));
							dialog.addButtom(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_text));
							dialog.addButtom(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_text));
							dialog.setOnMessageGenericDialogResultListener(new MessageGenericDialogFragment.OnMessageGenericDialogResultListener() {
								@Override
								public void MessageGenericDialogResult(
										int whichButtom) {
									// Cancelling leaves the product untouched and the activity
									// open.
									if (whichButtom == DialogInterface.BUTTON_POSITIVE) {
										if (!item.isChecked()) {
											item.setChecked(true);
											saveChanges();
										}
										ProductManager pm = new ProductManager(EditShoppingListView.this.getBaseContext());
										p.setBarcode(_barcode);
										pm.update(p);

										// We return an OK and the new product
										Intent result = new Intent();
										Bundle b = new Bundle();
										b.putParcelable("product_to_add", p);
										result.putExtras(b);
										setResult(RESULT_OK, result);
										finish();
									}
								}
							});
							dialog.show(getSupportFragmentManager(), "frm");
						}
					}
				}
			}
		});
		// A transparent selector and cache hint keep each row's own background while pressed and
		// while scrolling.
		lv.setSelector(R.color.Transparent);
		lv.setCacheColorHint(Color.TRANSPARENT);

		// Enables long-press menus; onCreateContextMenu fills them only for product rows outside
		// barcode mode.
		registerForContextMenu(lv);
	}

	/**
	 * Reads this list's market items in the current grouping and rebuilds _items in place, then
	 * categorizes and refreshes.
	 */
	private void loadList() {
		MarketItemManager mng = new MarketItemManager(this);
		convertShoppingListToGenericList(mng.getMarketItemArrayList(_marketList, _groupByItems), _items);
		refreshList();
	}

	/**
	 * Reloads rows from storage into a new list and carries over unsaved state. Each new product
	 * row whose product equals an old row's product takes the old check flag, and rows not yet
	 * stored (id 0 or less) also keep the old price and amount. This lets toggles and edits
	 * survive a regroup, delete or management return.
	 */
	private void updateList() {
		ArrayList<GenericList<MarketItem>> newList = new ArrayList<GenericList<MarketItem>>();
		MarketItemManager mng = new MarketItemManager(this);
		convertShoppingListToGenericList(mng.getMarketItemArrayList(_marketList, _groupByItems), newList);

		for (GenericList<MarketItem> oldItem : _items) {
			if (oldItem.getItemType() == ItemType.Object) {
				for (GenericList<MarketItem> newItem : newList) {
					if (newItem.getItemType() == ItemType.Object && oldItem.getObject().getProduct().equals(newItem.getObject().getProduct())) {
						newItem.setChecked(oldItem.isChecked());
						if (newItem.getObject().getId() <= 0) {
							newItem.getObject().setPrice(oldItem.getObject().getPrice());
							newItem.getObject().setAmount(oldItem.getObject().getAmount());
						}
					}
				}
			}
		}

		// Refilling _items in place keeps every holder of the list reference on the same object.
		_items.clear();
		_items.addAll(newList);

		_adapter.setItems(_items);
		refreshList();
		// Clearing an active query re-runs the filter, so the visible rows come from the new data.
		clearSearch();
	}

	private void refreshList() {
		// Categorizing comes first so the footer and adapter see the final rows.
		categorizeGenericList(_items);
		updateFooter();
		_adapter.notifyDataSetChanged();
	}

	private void convertShoppingListToGenericList(ArrayList<MarketItem> source, ArrayList<GenericList<MarketItem>> dest) {
		dest.clear();

		for (MarketItem item : source) {
			// A row starts checked exactly when its item has a stored id (> 0), that is, when it
			// is already saved to this list.
			GenericList<MarketItem> gitem = new GenericList<MarketItem>(ItemType.Object, item, item.getId() > 0);
			dest.add(gitem);
		}
	}

	/**
	 * Drops old headings and the placeholder, sorts the product rows, then inserts a heading
	 * before each run of equal category or aisle. For example, sorted rows Dairy/Milk,
	 * Dairy/Yogurt, Fruit/Apple become Dairy, Milk, Yogurt, Fruit, Apple. With no product rows, a
	 * single FreeText "no items found" row is left.
	 */
	private void categorizeGenericList(ArrayList<GenericList<MarketItem>> list) {
		ArrayList<GenericList<MarketItem>> tmpSrc = new ArrayList<GenericList<MarketItem>>();
		for (GenericList<MarketItem> item : list) {
			if (item.getItemType() == ItemType.Object)
				tmpSrc.add(item);
		}

		ArrayList<GenericList<MarketItem>> dest = new ArrayList<GenericList<MarketItem>>();
		if (tmpSrc.size() <= 0)
			dest.add(new GenericList<MarketItem>(ItemType.FreeText, getString(R.string.no_items_found)));
		else {
			reorderGenericList(tmpSrc);

			// Starting from "" gives the first row a heading unless its own key is also empty.
			String lastCategory = "";
			for (GenericList<MarketItem> item : tmpSrc) {
				// Insert Category title
				if (_groupByItems.equals("groupby_category")) {
					String category = item.getObject().getProduct().getCategory().getDescription();
					if (!lastCategory.equals(category)) {
						dest.add(new GenericList<MarketItem>(ItemType.CategoryText, category));
					}
					lastCategory = category;
				}
				else if (_groupByItems.equals("groupby_aisle")) {
					// Items with no market product or a blank aisle share the "aisle not defined"
					// heading. Sorting puts them last, so that heading appears once, at the end.
					String category = "";
					if (item.getObject().getMarketProduct() != null)
						category = item.getObject().getMarketProduct().getAisle();
					if (category.equals(""))
						category = getString(R.string.aisle_not_definied);
					if (!lastCategory.equals(category))
						dest.add(new GenericList<MarketItem>(ItemType.CategoryText, category));
					lastCategory = category;
				}

				dest.add(item);
			}
		}

		list.clear();
		list.addAll(dest);
	}

	/**
	 * Sort key: category description in category mode, or aisle in aisle mode with blank aisles
	 * last, then product description. The default-locale Collator gives language-aware order. Only
	 * product rows may be passed, since getObject is dereferenced.
	 */
	private void reorderGenericList(ArrayList<GenericList<MarketItem>> list) {
		final Collator collator = Collator.getInstance(Locale.getDefault());

		Collections.sort(list, new Comparator<GenericList<MarketItem>>() {
			@Override
			public int compare(GenericList<MarketItem> o1, GenericList<MarketItem> o2) {
				int compare;
				if (_groupByItems.equals("groupby_category")) {
					compare = collator.compare(o1.getObject().getProduct().getCategory().getDescription(), o2.getObject().getProduct().getCategory().getDescription());
					if (compare != 0)
						return compare;
				}
				else if (_groupByItems.equals("groupby_aisle")) {
					String c1 = "";
					if (o1.getObject().getMarketProduct() != null)
						c1 = o1.getObject().getMarketProduct().getAisle();
					String c2 = "";
					if (o2.getObject().getMarketProduct() != null)
						c2 = o2.getObject().getMarketProduct().getAisle();

					// The empty one is put at last
					if (c1.equals("") && !c2.equals(""))
						return 1;
					else if (!c1.equals("") && c2.equals(""))
						return -1;

					compare = collator.compare(c1, c2);
					if (compare != 0)
						return compare;
				}

				compare = collator.compare(o1.getObject().getProduct().getDescription(), o2.getObject().getProduct().getDescription());
				return compare;
			}
		});
	}

	private void changeGroupItems() {
		// Dialog indexes 0, 1 and 2 follow this array's order and map to category, aisle and
		// "ungrouped" below.
		final CharSequence[] items = { getString(R.string.groupByCatebory), getString(R.string.groupByAisle), getString(R.string.groupByNoGroup)};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.groupByTitle));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String oldValue = _groupByItems;
				if (which == 0)
					_groupByItems = "groupby_category";
				else if (which == 1)
					_groupByItems = "groupby_aisle";
				else
					_groupByItems = "ungrouped";

				// Only a real change reloads; the new value lives in this field and is not written
				// back to preferences here.
				if (!oldValue.equals(_groupByItems))
					updateList();
			}
		});
		AlertDialog alert = builder.create();
		// The empty listener just dismisses the dialog.
		alert.setButton(AlertDialog.BUTTON_NEGATIVE, getText(R.string.cancel_text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { }
		});
		alert.show();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The menu shows only outside barcode mode and only for rows holding a MarketItem, so
		// headings and the placeholder get no menu.
		if (_barcode == null && _adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position).getObject() != null)
			getMenuInflater().inflate(R.menu.context_menu_edit_shopping_list, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position indexes the adapter's current rows, which are the filtered rows while a
		// search is active.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
			case R.id.context_menu_edit_product:
				showEditProductActivity(_adapter.getItem(info.position));
				break;
			case R.id.context_menu_remove_product:
				AlertDialog.Builder ab = new AlertDialog.Builder(this);
				ab.setTitle(_adapter.getItem(info.position).getObject().getProduct().getDescription());
				ab.setMessage(getString(R.string.delete_selected_product_question));
				ab.setPositiveButton(getString(R.string.delete_text), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int choice) {
						// The row is looked up again by position when the deletion is confirmed.
						deleteProduct(_adapter.getItem(info.position).getObject().getProduct());
					}
				});
				ab.setNegativeButton(getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int choice) {}
				});
				ab.create();
				ab.show();
				break;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Removes the product itself through ProductManager, then reloads; updateList keeps the check
	 * state of the remaining rows.
	 */
	private void deleteProduct(Product product) {
		ProductManager pm = new ProductManager(getBaseContext());
		pm.remove(product);

		updateList();
	}

	/**
	 * Clears the search view only when it exists and holds a non-empty query; setQuery with submit
	 * triggers onQueryTextChange, which refilters with an empty query and shows all rows.
	 */
	private void clearSearch() {
		boolean updateAll = false;

		// Clear the query only when one is set
		if (_searchMenu != null && (_searchMenu.getQuery() == null || _searchMenu.getQuery().equals("")))
			updateAll = true;

		if (!updateAll && _searchMenu != null)
			_searchMenu.setQuery("", true);
	}

	/**
	 * Opens the product editor in "NEW" mode with a fresh MarketItem (id 0, price 0) for this
	 * list. In barcode mode the barcode is prefilled and its field hidden. The result comes back
	 * to onActivityResult under NEW_PRODUCT.
	 */
	private void showAddProductActivity() {
		_changed = true;

		Intent intent = new Intent(this, EditProductView.class);
		Bundle b = new Bundle();
		b.putString("MODE", "NEW");
		MarketItem mi = new MarketItem(0, _marketList, new Product(), 0d);
		if (_barcode != null)
			mi.getProduct().setBarcode(_barcode);
		b.putBoolean("SHOW_BARCODE", _barcode == null);
		b.putParcelable("net.ares.android.marketlist.domain.marketitem", mi);
		intent.putExtras(b);
		startActivityForResult(intent, NEW_PRODUCT);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Save the list before leaving with the back key
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			saveChanges();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Opens the editor in "EDIT" mode for the row's MarketItem; the amount field is offered only
	 * for checked rows.
	 */
	private void showEditProductActivity(GenericList<MarketItem> item) {
		_changed = true;

		Intent intent = new Intent(this, EditProductView.class);
		Bundle b = new Bundle();
		b.putString("MODE", "EDIT");
		b.putBoolean("SHOW_AMOUNT", item.isChecked());
		b.putBoolean("SHOW_BARCODE", true);
		b.putParcelable("net.ares.android.marketlist.domain.marketitem", item.getObject());
		intent.putExtras(b);
		startActivityForResult(intent, EDIT_PRODUCT);
	}

	/**
	 * Diffs the in-memory rows against stored items. A product row matching a stored item (id > 0)
	 * is deleted if unchecked; a checked row with no stored match is inserted, bound to this list.
	 * For example, stored {Milk} with Milk unchecked and Bread checked removes Milk and inserts
	 * Bread.
	 */
	private void saveChanges() {
		MarketItemManager mkim = new MarketItemManager(this);
		ArrayList<MarketItem> oldItems = mkim.getMarketItemArrayList(_marketList, _groupByItems);

		for (GenericList<MarketItem> cp : _items) {
			if (cp.getItemType() == ItemType.Object) {
				Boolean found = false;
				for (MarketItem it : oldItems) {
					if (cp.getObject().getProduct().equals(it.getProduct())) {
						// Only stored items count as a match; entries with id 0 or less are
						// skipped, so they can neither be removed nor block an insert.
						if (it.getId() > 0) {
							if (!cp.isChecked())
								mkim.remove(it);
							found = true;
							break;
						}
					}
				}

				if (cp.isChecked() && !found) {
					cp.getObject().setMarketList(_marketList);
					mkim.insert(cp.getObject());
				}
			}
		}

		MarketProductManager mpm = new MarketProductManager(this);
		// Runs only when the list has a market and something changed, passing that market's id.
		if (_marketList.getMarket() != null && _changed)
			mpm.insertFromMarketItem(_marketList.getMarket().getId());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Only RESULT_OK is acted on for editor requests; any other result leaves the list
		// untouched.
		if (requestCode == NEW_PRODUCT || requestCode == EDIT_PRODUCT) {
			switch (resultCode) {
				case RESULT_OK:
					Bundle b = intent.getExtras();
					// When the editor reports a product under "product_without_barcode", the first
					// row whose product id matches copies its barcode.
					if (b.containsKey("product_without_barcode")) {
						Product prd = b.getParcelable("product_without_barcode");
						for (GenericList<MarketItem> item : _items) {
							if (item.getItemType() == ItemType.Object && item.getObject().getProduct().getId() == prd.getId()) {
								item.getObject().getProduct().setBarcode(prd.getBarcode());
								break;
							}
						}
					}

					MarketItem marketItem = null;
					if (b.containsKey("net.ares.android.marketlist.domain.marketitem"))
						marketItem = b.getParcelable("net.ares.android.marketlist.domain.marketitem");

					// The result bundle must echo "MODE". Edits are copied into the matching row
					// (MarketItem.equals), then the list is re-categorized, since category or
					// aisle may have changed.
					if (b.getString("MODE").equals("EDIT") && marketItem != null) {
						for (GenericList<MarketItem> item : _items) {
							if (item.getItemType() == ItemType.Object && item.getObject().equals(marketItem)) {
								item.getObject().setProduct(marketItem.getProduct());
								item.getObject().setAmount(marketItem.getAmount());
								item.getObject().setMarketProduct(marketItem.getMarketProduct());
								item.getObject().setPrice(marketItem.getPrice());
								break;
							}
						}
						refreshList();
					}
					else {
						// New products, or edits that come back without a market item, reload from
						// storage.
						updateList();

						// In barcode mode a created product ends the task: it is returned as
						// "product_to_add" with "product_new_barcode" true, and saveChanges runs
						// before finish.
						if (_barcode != null && marketItem != null) {
							// We return an OK and the new product
							Intent result = new Intent();
							Bundle bs = new Bundle();
							bs.putParcelable("product_to_add", marketItem.getProduct());
							bs.putBoolean("product_new_barcode", true);
							result.putExtras(bs);
							setResult(RESULT_OK, result);
							saveChanges();
							finish();
						}
					}

					break;
			}
		}
		else if (requestCode == BASIC_CRUD_ACTIVITY)
			updateList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		// Both menu resources must contain menu_search, since it is looked up below without a
		// check.
		if (_barcode == null)
			inflater.inflate(R.menu.ac_menu_edit_shopping_list, menu);
		else
			inflater.inflate(R.menu.ac_menu_edit_shopping_list_barcode, menu);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		_searchMenu = (SearchView) menu.findItem(R.id.menu_search).getActionView();
		_searchMenu.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		_searchMenu.setQueryHint(getString(R.string.search_hint));

		_searchMenu.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Each text change re-runs the adapter filter; submitting does nothing more.
				_adapter.getFilter().filter(newText);
				return true;
			}
		});

		com.actionbarsherlock.view.MenuItem menuItem = menu.findItem(R.id.menu_search);
		menuItem.setOnActionExpandListener(new com.actionbarsherlock.view.MenuItem.OnActionExpandListener() {
			public boolean onMenuItemActionExpand(com.actionbarsherlock.view.MenuItem item) {
				return true;
			}

			public boolean onMenuItemActionCollapse(com.actionbarsherlock.view.MenuItem item) {
				// Collapsing the search view clears the query, so all rows show again.
				_searchMenu.setQuery("", true);
				return true;
			}
		});

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
			// Up navigation saves and finishes exactly as the back key does.
			case android.R.id.home:
				saveChanges();
				finish();
				break;
			case R.id.menu_group_list:
				changeGroupItems();
				break;
			case R.id.menu_add_product:
				showAddProductActivity();
				break;
			case R.id.menu_manage_category:
				Intent ic = new Intent(this, ManageCategoryView.class);
				Bundle bc = new Bundle();
				bc.putString("TITLE", getString(R.string.main_menu_manage_category));
				ic.putExtras(bc);
				startActivityForResult(ic, BASIC_CRUD_ACTIVITY);
				break;
			case R.id.menu_manage_product:
				Intent ip = new Intent(this, ManageProductView.class);
				Bundle bp = new Bundle();
				bp.putString("TITLE", getString(R.string.main_menu_manage_product));
				ip.putExtras(bp);
				startActivityForResult(ip, BASIC_CRUD_ACTIVITY);
				break;
			case R.id.menu_rate_app:
				// Hands an ACTION_VIEW intent to whichever app handles the store page.
				Intent marketIntentMl = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.norvolix.android.aresmarketlist"));
				startActivity(marketIntentMl);
				break;
			case R.id.menu_buy_pro_version:
				Intent marketIntentSl = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.norvolix.android.aresshoppinglist"));
				startActivity(marketIntentSl);
				break;
		}
		// Returns true for every item id, including ones not handled above.
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores the displayed rows with headings and check flags; onCreate restores them without
		// reloading, so unsaved toggles survive recreation.
		outState.putParcelableArrayList("items", _items);
		outState.putBoolean("changed", _changed);

		super.onSaveInstanceState(outState);
	}

	/**
	 * Sums only checked rows. Each row's total is added once plain and once taxed when tax > 0 and
	 * the product is taxable. For example, with tax 10, a taxable 5.00 and an untaxed 2.00 give
	 * 7.00 and 5.50 + 2.00 = 7.50, shown as 7.00 (7.50) with the currency symbol.
	 */
	private void updateFooter() {
		double priceTotal = 0;
		double priceTotalWithTax = 0;
		int itemsTotal = 0;
		for (GenericList<MarketItem> item : _items) {
			if (item.isChecked()) {
				itemsTotal++;
				priceTotal += item.getObject().getPriceTotal();
				if (_tax > 0 && item.getObject().getProduct().isTax())
					priceTotalWithTax += item.getObject().getPriceTotal() * (1d + (_tax / 100)) ;
				else
					priceTotalWithTax += item.getObject().getPriceTotal();
			}
		}

		TextView tvItemsTotal = (TextView) findViewById(R.id.footerProductsSum);
		TextView tvPriceTotal = (TextView) findViewById(R.id.footerPriceSum);

		// The plural text is used only above one, so 0 and 1 use the singular.
		if (itemsTotal > 1)
			tvItemsTotal.setText(String.valueOf(itemsTotal) + ' ' + getString(R.string.footer_products_text));
		else
			tvItemsTotal.setText(String.valueOf(itemsTotal) + ' ' + getString(R.string.footer_product_text));

		// "#0.00" keeps two decimals and at least one integer digit; for example, 0.5 prints as
		// 0.50.
		DecimalFormat fmt = new DecimalFormat("#0.00");

		if (_tax > 0)
			tvPriceTotal.setText(Utils.getCurrencySymbol(this) + fmt.format(priceTotal) + " (" + Utils.getCurrencySymbol(this) + fmt.format(priceTotalWithTax) + ")");
		else
			tvPriceTotal.setText(Utils.getCurrencySymbol(this) + fmt.format(priceTotal));
	}

	/**
	 * Serves rows from _filteredData, which is either the full list or the latest filter result.
	 * getCount, getItem and getItemViewType all read it, so positions match what is visible.
	 * Filtering always searches the full list through getItems from the base adapter.
	 */
	static class EditShoppingListViewAdapter<T extends Parcelable>  extends MarketListBaseAdapter<T> implements Filterable {
		private Filter _filter;
		ArrayList<GenericList<T>> _filteredData;
		/**
		 * Row text colors for checked and unchecked items, resolved from theme attributes in the
		 * constructor.
		 */
		private int _colorTextChecked;
		private int _colorTextUnchecked;
		private int _resourceCheckOff;
		private int _resourceCheckOn;
		/**
		 * The "search_product" preference: "beginning_word" matches from the start of the
		 * description, and "contents_word" matches anywhere.
		 */
		String _searchMode;
		/** Barcode adapter, rows use the barcode layout */
		private boolean _barcode;

		public EditShoppingListViewAdapter(Context context, ArrayList<GenericList<T>> items, boolean barcode) {
			super(context, items);
			TypedValue typedValue = new TypedValue();

			_colorTextChecked = getContext().getTheme().resolveAttribute(R.attr.RowTitleTextColor, typedValue, true) ? typedValue.data : R.color.LightTextColor;
			_colorTextUnchecked = getContext().getTheme().resolveAttribute(R.attr.RowDescriptionTextColor, typedValue, true) ? typedValue.data : R.color.LightTextColor;

			// We load our images
			TypedArray a = context.getTheme().obtainStyledAttributes(R.style.AppTheme, new int[] { R.attr.ImageCheckOff, R.attr.ImageCheckOn });
			_resourceCheckOff = a.getResourceId(0, 0);
			_resourceCheckOn = a.getResourceId(1, 0);
			a.recycle();

			// At first the visible rows are the full list itself.
			_filteredData = items;

			_searchMode = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("search_product", "beginning_word");

			// We load the adapter mode
			_barcode = barcode;
		}

		@Override
		public void setItems(ArrayList<GenericList<T>> value) {
			super.setItems(value);
			_filteredData = value;
		}

		@Override
		public int getCount() {
			return _filteredData.size();
		}

		@Override
		public int getItemViewType(int position) {
			// The view type is the row's ItemType ordinal, so recycled views are reused only for
			// rows of the same type and the holder fields match.
			return _filteredData.get(position).getItemType().ordinal();
		}

		@Override
		public GenericList<T> getItem(int position) {
			return _filteredData.get(position);
		}

		@Override
		public Filter getFilter() {
			// Built once, lazily; it captures the activity's empty-list text view, so the
			// adapter's context must be an Activity.
			if (_filter == null) {
				final TextView tvNoItems = (TextView) ((Activity) getContext()).findViewById(R.id.noItemsText);
				_filter = new Filter() {
					@Override
					protected FilterResults performFiltering(CharSequence charSequence) {
						FilterResults results = new FilterResults();

						// Matching is case-insensitive by uppercasing both sides. Rows with no
						// object (headings, placeholder) are left out, so filtered results hold
						// only product rows. For example, "mi" in beginning_word mode matches
						// "Milk" but not "Semi-skimmed".
						if (charSequence != null && charSequence.length() != 0) {
							ArrayList<GenericList<T>> filterResultsData = new ArrayList<GenericList<T>>();
							for (GenericList<T> data : getItems()) {
								if (data.getObject() != null) {
									String product = ((MarketItem) data.getObject()).getProduct().getDescription().toUpperCase();
									if (_searchMode.equals("beginning_word") && product.startsWith(charSequence.toString().toUpperCase()) ||
											_searchMode.equals("contents_word") && product.contains(charSequence.toString().toUpperCase())) {
										filterResultsData.add(data);
									}
								}
							}
							results.values = filterResultsData;
							results.count = filterResultsData.size();
						}
						else {
							// An empty query shows the full list, headings included.
							results.values = getItems();
							results.count = getItems().size();
						}
						return results;
					}

					@Override
					protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
						// Swaps in the result list and toggles the empty text; the list view
						// redraws after notifyDataSetChanged.
						_filteredData = (ArrayList<GenericList<T>>) filterResults.values;
						if (_filteredData.size() <= 0) {
							tvNoItems.setVisibility(View.VISIBLE);
						}
						else {
							tvNoItems.setVisibility(View.GONE);
						}
						notifyDataSetChanged();
					}
				};
			}
			return _filter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			GenericList<T> item = getItem(position);

			if (convertView == null) {
				holder = new ViewHolder();
				// We load our Layout according to the ViewType
				switch (item.getItemType()) {
					case CategoryText:
						convertView = getInflater().inflate(R.layout.row_category, null);
						holder.textView = (TextView) convertView.findViewById(R.id.categoryText);
						break;
					case Object:
						if (!_barcode)
							convertView = getInflater().inflate(R.layout.row_edit_shopping_list, null);
						else
							convertView = getInflater().inflate(R.layout.row_edit_shopping_list_barcode, null);
						holder.checkBoxView = (ImageView) convertView.findViewById(R.id.itemCheckBox);
						holder.textView = (TextView) convertView.findViewById(R.id.itemText);
						holder.priceTextView = (TextView) convertView.findViewById(R.id.priceText);
						holder.imageView = (ImageView) convertView.findViewById(R.id.itemImageView);
						holder.divider = convertView.findViewById(R.id.divider);

						// Tapping the row image requests the context menu, giving edit and remove
						// without a long press.
						if (holder.imageView != null) {
							holder.imageView.setOnClickListener(new ImageView.OnClickListener() {
								@Override
								public void onClick(View v) {
									v.showContextMenu();
								}
							});
						}
						break;
					case FreeText:
						convertView = getInflater().inflate(R.layout.row_free_text, null);
						holder.textView = (TextView) convertView.findViewById(R.id.free_text_description);
						holder.divider = convertView.findViewById(R.id.divider);
						break;
					case TitleText:
						convertView = getInflater().inflate(R.layout.row_title, null);
						holder.textView = (TextView) convertView.findViewById(R.id.list_title_text);
						holder.divider = convertView.findViewById(R.id.divider);
						break;
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Update holder
			holder.textView.setText(item.toString());
			if (item.getObject() != null && !item.isChecked()) {
				holder.textView.setText(((MarketItem) item.getObject()).getProduct().getDescription());
			}
			else
				holder.textView.setText(item.toString());
			if (item.getObject() != null) {
				DecimalFormat fmt = new DecimalFormat("#0.00");
				// The price shown is the item's total, with two decimals and the currency symbol.
				double price = ((MarketItem) item.getObject()).getPriceTotal();
				holder.priceTextView.setText(Utils.getCurrencySymbol(getContext()) + fmt.format(price));
			}

			// Only product rows have a check box, so text color and check image change for those
			// rows alone.
			if (holder.checkBoxView != null) {
				if (item.isChecked()) {
					holder.textView.setTextColor(_colorTextChecked);
					holder.checkBoxView.setImageResource(_resourceCheckOn);
				}
				else {
					holder.textView.setTextColor(_colorTextUnchecked);
					holder.checkBoxView.setImageResource(_resourceCheckOff);
				}
			}

			if (holder.imageView != null)
				holder.imageView.setTag(item);

			if (holder.divider != null) {
				// The divider is hidden on the row just before a heading, since the heading
				// already marks the break.
				if ((position + 1) < getCount() && (getItem(position + 1).getItemType() == GenericList.ItemType.CategoryText))
					holder.divider.setVisibility(View.INVISIBLE);
				else
					holder.divider.setVisibility(View.VISIBLE);
				if (holder.priceTextView != null)
					holder.priceTextView.setTag(item);
			}

			return convertView;
		}

		/**
		 * Caches child views of a row; views a layout lacks stay null, which getView checks before
		 * use.
		 */
		static class ViewHolder {
			public TextView textView;
			public TextView priceTextView;
			public ImageView checkBoxView;
			public ImageView imageView;
			public View divider;
		}
	}
}
