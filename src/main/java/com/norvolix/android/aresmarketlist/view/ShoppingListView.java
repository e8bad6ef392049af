/*
 * Shows one shopping list as rows the user checks off while buying, with a footer of counts and
 * totals. Items are loaded from storage and wrapped as GenericList rows. categorizeGenericList
 * then sorts them and puts header rows between them, and the nested adapter draws every row type.
 * Check toggles are kept only in memory and on an undo stack until saveChanges writes them. That
 * happens on pause and before opening the edit screen. The child screens (edit list, list
 * properties, barcode scanner) report back through onActivityResult, which reloads the rows while
 * keeping their checked state.
 */
package com.norvolix.android.aresmarketlist.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.norvolix.android.aresmarketlist.R;
import com.norvolix.android.aresmarketlist.dal.MarketItemManager;
import com.norvolix.android.aresmarketlist.dal.MarketListBaseAdapter;
import com.norvolix.android.aresmarketlist.dal.MarketListManager;
import com.norvolix.android.aresmarketlist.dal.MarketProductManager;
import com.norvolix.android.aresmarketlist.dal.ProductManager;
import com.norvolix.android.aresmarketlist.domain.GenericList;
import com.norvolix.android.aresmarketlist.domain.GenericList.ItemType;
import com.norvolix.android.aresmarketlist.domain.MarketItem;
import com.norvolix.android.aresmarketlist.domain.MarketList;
import com.norvolix.android.aresmarketlist.domain.MarketProduct;
import com.norvolix.android.aresmarketlist.domain.Product;
import com.norvolix.android.aresmarketlist.util.FontUtils;
import com.norvolix.android.aresmarketlist.util.Utils;
import com.norvolix.android.aresmarketlist.widget.RobotoTextView;

import java.text.Collator;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Stack;

/**
 * Implements View.OnClickListener so the adapter can route taps on a row's price text straight to
 * onClick at the end of this class.
 */
public class ShoppingListView extends BaseFragmentActivity implements View.OnClickListener {
	/**
	 * Rows currently shown: product rows (ItemType.Object) mixed with header rows built by
	 * categorizeGenericList. The adapter holds this same list, so code that replaces the reference
	 * must call setItems again.
	 */
	private ArrayList<GenericList<MarketItem>> _items = null;
	/**
	 * Tax percentage from preferences. At 0 or below, the footer shows no taxed total.
	 */
	private double _tax;

	private ShoppingListViewAdapter<MarketItem> _adapter;
	private MarketList _marketList;
	/**
	 * Holds one of "groupby_category", "groupby_aisle" or "ungrouped". It drives the query, the
	 * sort order and which headers are inserted.
	 */
	private String _groupByItems;
	private boolean _enableVibrate;
	/**
	 * Each entry is the list of item ids whose checks one user action changed. undo flips all of
	 * them back together.
	 */
	private Stack<ArrayList<Long>> _undoCache;
	private Vibrator _vibrator;
	/**
	 * Request codes that let onActivityResult tell which child screen returned.
	 */
	private static int CHANGE_ITEMS_ACTIVITY = 1;
	private static int LIST_ACTIVITY = 2;
	private static int SCANNER_ACTIVITY = 3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.shopping_list_view);
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		TextView tvTitle = (TextView) LayoutInflater.from(this).inflate(R.layout.title_view, null);
		getSupportActionBar().setCustomView(tvTitle, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		tvTitle.setText(R.string.shopping_list_view_title);

		// Set up the ad view
		ConfigureAdmob();

		_undoCache = new Stack<ArrayList<Long>>();
		_vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Vibration defaults to on, grouping to category, and tax to "0", so the footer shows no
		// taxed total by default.
		_enableVibrate = prefs.getBoolean("vibrate", true);

		_groupByItems = prefs.getString("groupby_items", "groupby_category");
		_tax = Utils.convertStringToDouble(prefs.getString("tax", "0"), 0.0);

		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		// The extras are assumed present. The list arrives as a parcel under this key, and the
		// child screens use the same key.
		this._marketList = b.getParcelable("net.ares.android.marketlist.domain.marketlist");

		String mode = b.getString("MODE");

		_items = new ArrayList<GenericList<MarketItem>>();
		// The adapter is built over the still-empty list, before either branch below fills it.
		_adapter = new ShoppingListViewAdapter<MarketItem>(ShoppingListView.this, _items);

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("items")) {
				// Restoring replaces the list reference, so setItems is needed. The rows come back
				// already sorted and headed, so refreshList is skipped and the footer and
				// empty-list text are updated directly.
				_items = savedInstanceState.getParcelableArrayList("items");
				_adapter.setItems(_items);
				_adapter.notifyDataSetChanged();

				updateFooter();
				TextView tv = (TextView) findViewById(R.id.noItemsText);
				if (_items.size() <= 0) {
					tv.setVisibility(View.VISIBLE);
				} else {
					tv.setVisibility(View.GONE);
				}
			} else {
				loadList();
			}
		} else {
			loadList();
		}

		ListView lv = (ListView) this.findViewById(R.id.shoppingList);
		lv.setAdapter(_adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				// An AddItem row opens the edit screen and a product row toggles its check. Header
				// rows do nothing.
				if (_items.get(position).getItemType() == GenericList.ItemType.AddItem) {
					editList();
				} else if (_items.get(position).getItemType() == GenericList.ItemType.Object) {
					vibrate();
					// The undo entry is pushed before the toggle, so undo just flips the same id
					// again.
					addUndo(_items.get(position));

					_items.get(position).setChecked(!_items.get(position).isChecked());
					// refreshList re-sorts the rows, so the toggled row moves into or out of the
					// purchased section at the bottom.
					refreshList();
				}
			}
		});
		lv.setSelector(R.color.Transparent);
		lv.setCacheColorHint(Color.TRANSPARENT);
		registerForContextMenu(lv);

		// A list opened in NEW mode goes straight to the edit screen, once: not again when the
		// activity is recreated.
		if (mode.equals("NEW") && savedInstanceState == null) {
			editList();
		}

		Utils.showRateAppMessage(this);
	}

	private void loadList() {
		// Fills _items in place, so the adapter keeps seeing the same list object.
		MarketItemManager mng = new MarketItemManager(this);

		convertShoppingListToGenericList(mng.getMarketItemShoppingArrayList(_marketList, _groupByItems), _items);

		refreshList();
	}

	/**
	 * Reloads the rows from storage and keeps the on-screen checks. For example, a product checked
	 * but not yet saved stays checked after regrouping, because each new row takes the checked
	 * flag of the matching old row.
	 */
	private void updateList() {
		ArrayList<GenericList<MarketItem>> newList = new ArrayList<GenericList<MarketItem>>();
		MarketItemManager mng = new MarketItemManager(this);

		convertShoppingListToGenericList(mng.getMarketItemShoppingArrayList(_marketList, _groupByItems), newList);

		// This is a nested scan, one pass over the new rows for each old product row. Header rows
		// are skipped on both sides.
		for (GenericList<MarketItem> oldItem : _items) {
			if (oldItem.getItemType() == ItemType.Object) {
				for (GenericList<MarketItem> newItem : newList) {
					if (newItem.getItemType() == ItemType.Object) {
						if (oldItem.equals(newItem)) {
							newItem.setChecked(oldItem.isChecked());
						}
					}
				}
			}
		}

		// Clearing and refilling the same list keeps the adapter's reference valid.
		_items.clear();
		_items.addAll(newList);

		refreshList();
	}

	private void refreshList() {
		// Sorting and adding headers must come before notifyDataSetChanged so the adapter draws
		// the final order. The footer only counts checked rows, so header rows don't affect it.
		categorizeGenericList(_items);

		updateFooter();
		_adapter.notifyDataSetChanged();

		TextView tv = (TextView) findViewById(R.id.noItemsText);
		if (_items.size() <= 0) {
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.ac_menu_shopping_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		MarketListManager mlm = new MarketListManager(this);

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_group_list:
			changeGroupItems();
			break;
		case R.id.menu_rate_app:
			Intent marketIntentMl = new Intent(Intent.ACTION_VIEW);
			marketIntentMl.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.norvolix.android.aresmarketlist"));
			startActivity(marketIntentMl);
			break;
		case R.id.menu_buy_pro_version:
			Intent marketIntentSl = new Intent(Intent.ACTION_VIEW);
			marketIntentSl.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.norvolix.android.aresshoppinglist"));
			startActivity(marketIntentSl);
			break;
		case R.id.menu_barcode:
			// The scan result returns under SCANNER_ACTIVITY with the code in the "SCAN_RESULT"
			// extra.
			Intent intent = new Intent("com.norvolix.android.aresmarketlist.SCAN");
			intent.putExtra("SCAN_MODE", "ONE_D_MODE");
			startActivityForResult(intent, SCANNER_ACTIVITY);
			break;
		case R.id.menu_undo:
			undo();
			break;
		case R.id.menu_edit_list:
			editList();
			break;
		case R.id.menu_reset:
			resetPurchasedItems();
			break;
		case R.id.menu_edit_list_prop:
			editListProp();
			break;
		case R.id.menu_checkout:
			// Checkout only marks the list finished and saves it. The screen stays open and the
			// rows are unchanged.
			_marketList.setFinished(true);
			mlm.update(_marketList);
			break;
		}
		// Returns true for every id, including ones not matched by the switch.
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// info.position indexes _items directly, header rows included, since the adapter shows
		// that same list.
		GenericList<MarketItem> items = _items.get(info.position);
		// Header rows carry no object, so long-pressing them shows no menu.
		if (items.getObject() != null) {
			android.view.MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.context_menu_shopping_list, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		case R.id.context_menu_edit_purchase_data:
			// Both actions read the row again at the same position. They assume the list hasn't
			// changed since the menu opened.
			showEditShoppingDialog(this._items.get(info.position).getObject());
			break;
		case R.id.context_menu_remove_product_from_list:
			removeItem(_items.get(info.position).getObject());
			break;
		}
		return super.onContextItemSelected(item);
	}

	private void removeItem(MarketItem item) {
		MarketItemManager mng = new MarketItemManager(this);
		mng.remove(item);
		updateList();
	}

	private void vibrate() {
		if (_enableVibrate) {
			// A short 40 ms pulse, and only when the preference allows it.
			_vibrator.vibrate(40);
		}
	}

	private void changeGroupItems() {
		// The order of these labels decides the which index below: 0 is category, 1 is aisle,
		// anything else is ungrouped.
		final CharSequence[] items = { getString(R.string.groupByCatebory), getString(R.string.groupByAisle), getString(R.string.groupByNoGroup) };
		AlertDialog.Builder builder = new AlertDialog.Builder(ShoppingListView.this);
		builder.setTitle(getString(R.string.groupByTitle));

		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String oldValue = _groupByItems;

				if (which == 0) {
					_groupByItems = "groupby_category";
				} else if (which == 1) {
					_groupByItems = "groupby_aisle";
				} else {
					_groupByItems = "ungrouped";
				}

				// Picking the current mode again does nothing. The new mode only lives in the
				// field; nothing here writes it to preferences.
				if (!oldValue.equals(_groupByItems)) {
					updateList();
				}
			}
		});

		AlertDialog alert = builder.create();
		// The cancel button only closes the dialog.
		alert.setButton(AlertDialog.BUTTON_NEGATIVE, getText(R.string.cancel_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alert.show();
	}

	/**
	 * Clears dest, then adds one Object row for each item, with its check taken from the item's
	 * purchased flag. Headers are added later by categorizeGenericList.
	 */
	private void convertShoppingListToGenericList(ArrayList<MarketItem> source, ArrayList<GenericList<MarketItem>> dest) {
		dest.clear();
		for (MarketItem item : source) {
			GenericList<MarketItem> gitem = new GenericList<MarketItem>(GenericList.ItemType.Object, item, item.isPurchased());
			dest.add(gitem);
		}
	}

	/**
	 * Rebuilds the list in place. Example with category grouping: unchecked A and B (Dairy) and C
	 * (Fruit) plus checked D give Dairy header, A, B, Fruit header, C, purchase divider, D.
	 */
	private void categorizeGenericList(ArrayList<GenericList<MarketItem>> list) {
		ArrayList<GenericList<MarketItem>> tmpSrc = new ArrayList<GenericList<MarketItem>>();
		ArrayList<GenericList<MarketItem>> dest;

		// Earlier header rows are dropped first, so calling this again doesn't stack duplicate
		// headers.
		for (GenericList<MarketItem> item : list) {
			if (item.getItemType() == ItemType.Object) {
				tmpSrc.add(item);
			}
		}

		dest = new ArrayList<GenericList<MarketItem>>();
		reorderGenericList(tmpSrc);

		// lastPurchased is "" before any row, "N" after an unchecked row and "Y" after a checked
		// one. lastCategory starts empty, so the first group always gets its header.
		String lastCategory = "";
		String lastPurchased = "";

		for (GenericList<MarketItem> item : tmpSrc) {
			if (item.isChecked()) {
				// Unchecked rows sort first, so a checked first row means every product is
				// purchased. Only then is the free-text row added at the top.
				if (lastPurchased.equals("")) {
					dest.add(new GenericList<MarketItem>(ItemType.FreeText, getString(R.string.all_items_purchase_text)));
				}

				// The purchased divider is added once, at the switch from unchecked rows (or the
				// start) to checked rows. Purchased rows get no category headers.
				if (lastPurchased.equals("N") || lastPurchased.equals("")) {
					GenericList<MarketItem> purchasedCategory = new GenericList<MarketItem>(ItemType.CategoryDivider, getString(R.string.purchase_text));
					dest.add(purchasedCategory);
				}

				lastPurchased = "Y";
			} else {
				// In "ungrouped" mode neither branch runs, so unchecked rows get no headers.
				if (_groupByItems.equals("groupby_category")) {
					String category = item.getObject().getProduct().getCategory().getDescription();
					if (!lastCategory.equals(category)) {
						dest.add(new GenericList<MarketItem>(ItemType.CategoryText, category));
					}
					lastCategory = category;
				} else if (_groupByItems.equals("groupby_aisle")) {
					String category = "";
					if (item.getObject().getMarketProduct() != null) {
						category = item.getObject().getMarketProduct().getAisle();
					}

					// Items without a market product or with an empty aisle share one "aisle not
					// defined" header.
					if (category.equals("")) {
						category = getString(R.string.aisle_not_definied);
					}

					if (!lastCategory.equals(category)) {
						dest.add(new GenericList<MarketItem>(ItemType.CategoryText, category));
					}

					lastCategory = category;
				}
				lastPurchased = "N";
			}

			dest.add(item);
		}

		list.clear();
		list.addAll(dest);
	}

	/**
	 * Sorts unchecked rows before checked rows. Checked rows are ordered by product description.
	 * Unchecked rows are ordered by category or aisle, depending on the mode, and then by
	 * description. Text is compared with a collator for the default locale.
	 */
	private void reorderGenericList(ArrayList<GenericList<MarketItem>> list) {
		final Collator collator = Collator.getInstance(Locale.getDefault());

		Collections.sort(list, new Comparator<GenericList<MarketItem>>() {
			@Override
			public int compare(GenericList<MarketItem> o1, GenericList<MarketItem> o2) {
				// Starts at 1, so the early return for an empty aisle below returns 1.
				int compareCategory = 1;

				if (o1.isChecked() && !o2.isChecked()) {
					compareCategory = 1;
				} else if (!o1.isChecked() && o2.isChecked()) {
					compareCategory = -1;
				} else if (o1.isChecked() && o2.isChecked()) {
					compareCategory = collator.compare(o1.getObject().getProduct().getDescription(), o2.getObject().getProduct().getDescription());
				} else {
					if (_groupByItems.equals("groupby_category")) {
						compareCategory = collator.compare(o1.getObject().getProduct().getCategory().getDescription(), o2.getObject().getProduct().getCategory().getDescription());
						if (compareCategory != 0) {
							return compareCategory;
						}
					} else if (_groupByItems.equals("groupby_aisle")) {
						String c1 = "";
						if (o1.getObject().getMarketProduct() != null) {
							c1 = o1.getObject().getMarketProduct().getAisle();
						}

						String c2 = "";
						if (o2.getObject().getMarketProduct() != null) {
							c2 = o2.getObject().getMarketProduct().getAisle();
						}

						// An empty aisle sorts after any non-empty one. For example, "" against
						// "3" returns 1 and "3" against "" returns -1, so rows without an aisle
						// fall to the end.
						if (c1.equals("") && !c2.equals("")) {
							return compareCategory;
						} else if (!c1.equals("") && c2.equals("")) {
							return -1;
						}

						compareCategory = collator.compare(c1, c2);
						if (compareCategory != 0) {
							return compareCategory;
						}
					}

					// Description is the tie-breaker within one category or aisle, and the only
					// key when ungrouped.
					compareCategory = collator.compare(o1.getObject().getProduct().getDescription(), o2.getObject().getProduct().getDescription());
				}

				return compareCategory;
			}
		});
	}

	private void addUndo(GenericList<MarketItem> item) {
		// A single-row toggle is stored as a one-id entry.
		ArrayList<Long> itemUndo = new ArrayList<Long>();
		itemUndo.add(item.getObject().getId());
		_undoCache.push(itemUndo);
	}

	private void undo() {
		if (!_undoCache.isEmpty()) {
			ArrayList<Long> list = _undoCache.pop();

			// Every product row whose id is in the entry is flipped. Header rows are skipped
			// because they carry no object.
			for (Long itemId : list) {
				for (GenericList<MarketItem> item : _items) {
					if (item.getItemType() == ItemType.Object) {
						if (item.getObject().getId() == itemId) {
							item.setChecked(!item.isChecked());
						}
					}
				}
			}
			refreshList();
		} else {
			Toast toast;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			// With an empty stack, the toast text depends on the "back_key" preference.
			if (prefs.getBoolean("back_key", false))
				toast = Toast.makeText(getApplicationContext(), R.string.no_more_undo_back_key, Toast.LENGTH_SHORT);
			else
				toast = Toast.makeText(getApplicationContext(), R.string.no_more_undo, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	private void resetPurchasedItems() {
		// All rows cleared here form one undo entry, so a single undo re-checks them all. Nothing
		// is pushed if no row was checked.
		ArrayList<Long> itemUndo = new ArrayList<Long>();
		
		for (GenericList<MarketItem> item : _items) {
			if (item.isChecked()) {
				itemUndo.add(item.getObject().getId());
				item.setChecked(false);
			}
		}
		
		if (itemUndo.size() > 0) {
			_undoCache.push(itemUndo);
		}
		
		refreshList();
	}
	
	private void saveChanges() {
		MarketItemManager mng = new MarketItemManager(this);
		// Writes the checked flags of the current rows to storage as the purchased state.
		mng.updateGenericListPurchased(_items);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving on every pause means checks made on this screen persist without any explicit
		// save.
		saveChanges();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == CHANGE_ITEMS_ACTIVITY) {
			MarketListManager mkl = new MarketListManager(this);

			// The edit screen may have changed the list, so it is reread by id before the rows are
			// rebuilt.
			_marketList = mkl.getMarketList(_marketList.getId());
			updateList();

			if (intent != null) {
				Bundle b = intent.getExtras();
				// When a product to add is returned, the first row for that product is checked
				// with an undo entry. The edit dialog opens unless "product_new_barcode" is
				// present.
				if (b.containsKey("product_to_add")) {
					Product p = b.getParcelable("product_to_add");
					boolean newPrd = b.containsKey("product_new_barcode");

					for (GenericList<MarketItem> item : _items) {
						if (item.getItemType() == ItemType.Object) {
							if (item.getObject().getProduct().getId() == p.getId()) {
								addUndo(item);
								item.setChecked(true);
								refreshList();
								
								if (!newPrd) {
									showEditShoppingDialog(item.getObject());
								}
								
								break;
							}
						}
					}
				}
			}
		} else if (requestCode == LIST_ACTIVITY) {
			if (resultCode == RESULT_OK) {
				Bundle b = intent.getExtras();

				// Only on RESULT_OK, with the intent assumed to carry the updated list parcel.
				MarketList list = b.getParcelable("net.ares.android.marketlist.domain.marketlist");
				_marketList = list;
				updateList();
			}
		} else if (requestCode == SCANNER_ACTIVITY) {
			if (resultCode == RESULT_OK) {
				final String barcode = intent.getStringExtra("SCAN_RESULT");
				ProductManager pm = new ProductManager(this);
				// A known barcode either checks the matching row or offers to add the product. An
				// unknown barcode offers to open the edit screen with the code.
				final Product prd = pm.getProductByBarcode(barcode);

				if (prd != null) {
					boolean found = false;
					
					for (GenericList<MarketItem> item : _items) {
						if (item.getItemType() == ItemType.Object) {
							// Only the first row with this barcode is checked, then the price
							// dialog opens.
							if (item.getObject().getProduct().getBarcode().equals(barcode)) {
								addUndo(item);
								item.setChecked(true);
								
								refreshList();
								showEditShoppingDialog(item.getObject());
								
								found = true;
								break;
							}
						}
					}

					//Se il prodotto riconosciuto dal barcode è già presente lo marco tra quelli acquistati, altrimenti lo aggiungo all'elenco
					if (!found){
						MessageGenericDialogFragment dialog = new MessageGenericDialogFragment();
						dialog.setTitle(prd.getDescription());
						dialog.setMessage(getString(R.string.product_barcode_add_message));
						dialog.addButtom(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_text));
						dialog.addButtom(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_text));
						dialog.setOnMessageGenericDialogResultListener(new MessageGenericDialogFragment.OnMessageGenericDialogResultListener() {
							public void MessageGenericDialogResult(int whichButtom) {
								if (whichButtom == DialogInterface.BUTTON_POSITIVE) {
									MarketItemManager mim = new MarketItemManager(getBaseContext());
									// The product is stored as a new item of this list, shown as
									// purchased and appended. refreshList then moves it into the
									// purchased section.
									MarketItem item = mim.addMarketItemToList(prd, _marketList);
									item.setPurchased(true);
									
									GenericList<MarketItem> gitem = new GenericList<MarketItem>(GenericList.ItemType.Object, item, item.isPurchased());
									_items.add(gitem);
									_adapter.setItems(_items);
									refreshList();
	
									showEditShoppingDialog(gitem.getObject());
								}
							}
						});
						dialog.show(getSupportFragmentManager(), "frm");
					}
				} else {
					MessageGenericDialogFragment dialog = new MessageGenericDialogFragment();
					dialog.setTitle(getString(R.string.alert_title_text));
					dialog.setMessage(getString(R.string.barcode_product_notfound_message));
					dialog.addButtom(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_text));
					dialog.addButtom(DialogInterface.BUTTON_POSITIVE, getString(R.string.barcode_assign_product_text));
					dialog.setOnMessageGenericDialogResultListener(new MessageGenericDialogFragment.OnMessageGenericDialogResultListener() {
						public void MessageGenericDialogResult(int whichButtom) {
							if (whichButtom == DialogInterface.BUTTON_POSITIVE) {
								// The barcode goes to the edit screen so the user can assign it to
								// a product there.
								editList(barcode);
							}
						}
					});
					dialog.show(getSupportFragmentManager(), "frm");
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the full row list, header rows included, which onCreate reads back under "items".
		outState.putParcelableArrayList("items", _items);
		super.onSaveInstanceState(outState);
	}

	private void editList() {
		editList(null);
	}
	
	private void editList(String barcode) {
		// Saving first lets the edit screen read the current purchased flags from storage.
		saveChanges();

		Intent intent = new Intent(this, EditShoppingListView.class);
		Bundle b = new Bundle();
		b.putParcelable("net.ares.android.marketlist.domain.marketlist", _marketList);
		// The "barcode" extra is set only when a scan led here.
		if (barcode != null) {
			b.putString("barcode", barcode);
		}
		intent.putExtras(b);
		startActivityForResult(intent, CHANGE_ITEMS_ACTIVITY);
	}

	private void editListProp() {
		Intent intent = new Intent(this, AddEditListView.class);
		Bundle b = new Bundle();
		// Opens the list property screen in update mode. Its result comes back under
		// LIST_ACTIVITY.
		b.putInt("MODE", AddEditListView.MODE_UPDATE);
		b.putParcelable("net.ares.android.marketlist.domain.marketlist", _marketList);
		intent.putExtras(b);
		startActivityForResult(intent, LIST_ACTIVITY);
	}

	/**
	 * Sums checked rows only. Example: tax 10 and one checked taxable item at 5.00 give priceTotal
	 * 5.00 and priceTotalWithTax 5 × (10/100 + 1) = 5.50, shown as "5.00 (5.50)" after the
	 * currency symbol.
	 */
	private void updateFooter() {
		int itemsTotal = 0;
		double priceTotal = 0;
		double priceTotalWithTax = 0;

		for (GenericList<MarketItem> item : _items) {
			if (item.isChecked()) {
				itemsTotal++;
				priceTotal += item.getObject().getPriceTotal();

				// Tax is added only for products flagged as taxable, and only when the rate is
				// above 0.
				if (_tax > 0 && item.getObject().getProduct().isTax()) {
					priceTotalWithTax += item.getObject().getPriceTotal() * (_tax / 100 + 1);
				} else {
					priceTotalWithTax += item.getObject().getPriceTotal();
				}
			}
		}

		TextView tvItemsTotal = (TextView) findViewById(R.id.footerProductsSum);
		TextView tvPriceTotal = (TextView) findViewById(R.id.footerPriceSum);

		// The plural label is used only above 1, so 0 and 1 both use the singular.
		if (itemsTotal > 1) {
			tvItemsTotal.setText(String.valueOf(itemsTotal) + " " + getString(R.string.footer_products_text));
		} else {
			tvItemsTotal.setText(String.valueOf(itemsTotal) + " " + getString(R.string.footer_product_text));
		}

		DecimalFormat fmt = new DecimalFormat("#0.00");
		if (_tax > 0) {
			tvPriceTotal.setText(Utils.getCurrencySymbol(this) + fmt.format(priceTotal) + " (" + Utils.getCurrencySymbol(this) + fmt.format(priceTotalWithTax) + ")");
		} else {
			tvPriceTotal.setText(Utils.getCurrencySymbol(this) + fmt.format(priceTotal));
		}
	}

	/**
	 * Opens the price dialog for one item. On save, it stores the market-specific price and aisle,
	 * the item's price and amount, and the product's tax flag. It then regroups the list if the
	 * aisle changed, otherwise it only updates the footer.
	 */
	private void showEditShoppingDialog(final MarketItem item) {
		FragmentManager fm = getSupportFragmentManager();

		EditShoppingDialogFragment dialog = new EditShoppingDialogFragment();
		dialog.setTitle(item.getProduct().getDescription());
		dialog.setItem(item);
		dialog.setOnEditShoppingDialogSaveListener(new EditShoppingDialogFragment.OnEditShoppingDialogSaveListener() {
			public void EditShoppingDialogSave(double price, double amount, boolean tax, String aisle) {
				String oldAisle = "";
				MarketProduct mp = item.getMarketProduct();
				MarketProductManager mpm = new MarketProductManager(getBaseContext());

				// A market product is created only when the list has a market, using the list's
				// purchase date and the entered price and aisle.
				if (mp == null && item.getMarketList().getMarket() != null) {
					mp = new MarketProduct(item.getMarketList().getMarket().getId(), item.getProduct().getId(), price, item.getMarketList().getPurchaseDate(), aisle);
					mpm.insert(mp);
					item.setMarketProduct(mp);
				} else if (mp != null) {
					if (mp.getAisle() != null) {
						oldAisle = mp.getAisle();
					}
					
					// The stored default price and date are replaced only if this list's purchase
					// date is on or after the stored date. Editing an older list doesn't overwrite
					// a newer price.
					if (item.getMarketList() != null && item.getMarketList().getPurchaseDate().compareTo(mp.getDate()) >= 0) {
						mp.setDate(item.getMarketList().getPurchaseDate());
						mp.setDefaultPrice(price);
					}
					
					// The aisle is updated whatever the dates are.
					mp.setAisle(aisle);
					
					mpm.update(mp);
				}

				MarketItemManager mkim = new MarketItemManager(getBaseContext());
				item.setPrice(price);
				item.setAmount(amount);
				mkim.update(item);

				ProductManager prdm = new ProductManager(getBaseContext());
				Product prd = item.getProduct();
				prd.setTax(tax);
				prdm.update(prd);

				// Redraws the rows at once, so the new price shows even when only the footer is
				// updated next.
				_adapter.notifyDataSetChanged();

				// Without a market there is no market product, so the aisle cannot have changed
				if (mp != null && !oldAisle.equals(mp.getAisle())) {
					updateList();
				} else {
					updateFooter();
				}
			}
		});
		dialog.show(fm, "frame");
	}

	/**
	 * Inflates a layout for each row type and styles product rows by their checked state.
	 */
	private static class ShoppingListViewAdapter<T extends Parcelable> extends MarketListBaseAdapter<T> {
		/**
		 * Holds the row's text views so recycled rows skip findViewById. priceTextView is set only
		 * for product rows.
		 */
		static class ViewHolder {
			public RobotoTextView textView;
			public RobotoTextView priceTextView;
		}

		public ShoppingListViewAdapter(Context context, ArrayList<GenericList<T>> items) {
			super(context, items);
		}

		@Override
		public int getViewTypeCount() {
			return GenericList.PRODUCT_EDIT_TYPE_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			return super.getItemViewType(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			GenericList<T> item = getItem(position);

			ViewHolder holder;
			if (rowView == null) {
				holder = new ViewHolder();

				// The layout is picked by row type. Recycled views are reused without inflating
				// again, which depends on the base adapter's view-type handling keeping row types
				// apart.
				switch (item.getItemType()) {
				case Object:
					rowView = getInflater().inflate(R.layout.row_shopping_list, null);
					holder.textView = ((RobotoTextView) rowView.findViewById(R.id.itemText));
					holder.priceTextView = ((RobotoTextView) rowView.findViewById(R.id.priceText));
					// The context is this activity, cast to its click listener, so price taps
					// reach onClick.
					holder.priceTextView.setOnClickListener((View.OnClickListener) getContext());
					break;
				case TitleText:
					rowView = getInflater().inflate(R.layout.row_title, null);
					holder.textView = ((RobotoTextView) rowView.findViewById(R.id.list_title_text));
					break;
				case CategoryText:
					rowView = getInflater().inflate(R.layout.row_category, null);
					holder.textView = ((RobotoTextView) rowView.findViewById(R.id.categoryText));
					break;
				case CategoryDivider:
					rowView = getInflater().inflate(R.layout.row_category_divider, null);
					holder.textView = ((RobotoTextView) rowView.findViewById(R.id.categoryDividerText));
					break;
				case FreeText:
					rowView = getInflater().inflate(R.layout.row_free_text, null);
					holder.textView = ((RobotoTextView) rowView.findViewById(R.id.free_text_description));
					break;
				}
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();

			}

			holder.textView.setText(item.toString());

			// Price text is set only for rows with an object, which are the rows whose holder has
			// a priceTextView.
			if (item.getObject() != null) {
				DecimalFormat fmt = new DecimalFormat("#0.00");
				double price = ((MarketItem) item.getObject()).getPriceTotal();
				holder.priceTextView.setText(Utils.getCurrencySymbol(getContext()) + fmt.format(price) + " ");

				if (item.isChecked())
					holder.priceTextView.setFont(FontUtils.FontTypes.CONDENSED_BOLD_ITALIC);
				else
					holder.priceTextView.setFont(FontUtils.FontTypes.CONDENSED_BOLD);
			}

			// The strike-through flag is set or cleared explicitly because a recycled view may
			// still have the previous row's style.
			if (item.getItemType() == ItemType.Object) {
				if (item.isChecked()) {
					holder.textView.setFont(FontUtils.FontTypes.CONDENSED_BOLD_ITALIC);
					holder.textView.setPaintFlags(holder.textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				} else {
					holder.textView.setFont(FontUtils.FontTypes.CONDENSED_BOLD);
					holder.textView.setPaintFlags(holder.textView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
				}
			}

			if (holder.priceTextView != null) {
				// The row is stored on the price view so onClick can find the item that was
				// tapped.
				holder.priceTextView.setTag(item);
			}

			return rowView;
		}
	}

	@Override
	public void onClick(View v) {
		// The tag is the row set in getView, so the dialog edits that row's item.
		showEditShoppingDialog(((GenericList<MarketItem>) v.getTag()).getObject());
	}
}
