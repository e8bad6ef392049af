/*
 * Runs the screen that edits one shopping-list item and its product, then reports the outcome to
 * the calling screen through setResult. onCreate reads the mode, the display flags and a
 * MarketItem from the intent extras, then fills the form from that item. Choosing ok or ok-plus
 * runs validateSave, which checks whether another product already has the same barcode. save then
 * copies the form into _marketItem, stores the product, the item and the market product, and
 * either finishes or clears the form for another entry. _mode, _marketItem and _updateList are
 * shared by all handlers, so onCreate must run before any menu, key or result callback.
 */
package com.norvolix.android.aresmarketlist.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.norvolix.android.aresmarketlist.R;
import com.norvolix.android.aresmarketlist.dal.CategoryManager;
import com.norvolix.android.aresmarketlist.dal.MarketItemManager;
import com.norvolix.android.aresmarketlist.dal.MarketProductManager;
import com.norvolix.android.aresmarketlist.dal.ProductManager;
import com.norvolix.android.aresmarketlist.domain.Category;
import com.norvolix.android.aresmarketlist.domain.MarketItem;
import com.norvolix.android.aresmarketlist.domain.MarketProduct;
import com.norvolix.android.aresmarketlist.domain.Product;

import java.text.Collator;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Editar um produto em sua lista.
 */

public class EditProductView extends BaseFragmentActivity {
	
    /**
     * Request code given to startActivityForResult for the scanner and matched again in
     * onActivityResult; both sides read this same field.
     */
    private static int SCANNER_ACTIVITY = 0;
    
	/**
	 * Item received in the extras under the parcel key. save mutates its product and market
	 * product, and the same object is sent back to the caller.
	 */
	private MarketItem _marketItem;
	private ArrayAdapter<Category> _categoryAdapter = null;
	/**
	 * Read from the MODE extra. "EDIT" loads the form from the item and makes save update; "NEW"
	 * makes save insert. It is echoed back in every result bundle.
	 */
	private String _mode;
	/**
	 * Turns true once save stores anything, so leaving by home or cancel reports RESULT_OK after
	 * earlier ok-plus saves instead of RESULT_CANCELED.
	 */
	private boolean _updateList;
	/**
	 * Boxed because it is assigned from getBoolean; a missing extra gives false.
	 */
	private Boolean _showAmount;
	private boolean _showBarcode;
	/**
	 * Position of the last real category chosen, used to put the spinner back when the trailing
	 * add-category entry is picked.
	 */
	private int _lastCategory = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.edit_product_view);

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); //showing the back button in action bar;
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		
		TextView tvTitle = (TextView)LayoutInflater.from(this).inflate(R.layout.title_view, null); 
		
		tvTitle.setText(getString(R.string.product_edit_view_title));
		getSupportActionBar().setCustomView(tvTitle, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		ConfigureAdmob();
		
		// Defaults for a new item: category id 0, empty text, amount 1, price 0 and tax checked.
		long idCategorySearch = 0;
		String productText = "";
		double amount = 1;
		double price = 0;
		boolean tax = true;
		String aisle = "";
		
		_updateList = false; // chegou na tela e não houve alteração
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The extras and MODE must be present; a null mode makes the equals call below throw
		// NullPointerException.
		_mode = bundle.getString("MODE");
		_showAmount = bundle.getBoolean("SHOW_AMOUNT");
		_showBarcode = bundle.getBoolean("SHOW_BARCODE");
		
		String barcode;
		_marketItem = bundle.getParcelable("net.ares.android.marketlist.domain.marketitem");

		if (_mode.equals("EDIT")) {
			// In edit mode the product must carry a category, or this chain throws.
			idCategorySearch = _marketItem.getProduct().getCategory().getId();
			productText = _marketItem.getProduct().getDescription();
			amount = _marketItem.getAmount();
			price = _marketItem.getPriceItem();
			tax = _marketItem.getProduct().isTax();
			barcode = _marketItem.getProduct().getBarcode();
			// Without a market product the aisle stays empty until save creates one.
			if (_marketItem.getMarketProduct() != null) {
				aisle = _marketItem.getMarketProduct().getAisle();
			}
		} else {
			_showAmount = true; // novos itens sempre terão valores
			barcode = _marketItem.getProduct().getBarcode();
		}
		
		_categoryAdapter = new ArrayAdapter<Category>(this, android.R.layout.simple_spinner_item);
		_categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		fillCategoryAdapter(_categoryAdapter);
		
		final Spinner categorySpinner = (Spinner) findViewById(R.id.categoryProductSpinner);
		categorySpinner.setAdapter(_categoryAdapter);
		
		// Linear search for the category id: if id 7 sits at index 3, the spinner opens at 3; when
		// nothing matches it opens at 0.
		if (_categoryAdapter.getCount() > 0) {
			int pos = 0;
			for (int i = 0; i < _categoryAdapter.getCount(); i++) {
				if (_categoryAdapter.getItem(i).getId() == idCategorySearch) {
					pos = i;
					break;
				}
			}
			
			categorySpinner.setSelection(pos);
			categorySpinner.setTag(pos);
		}
		
		// Read after setSelection so the first restore of the add entry has a valid position to
		// return to.
		_lastCategory = categorySpinner.getSelectedItemPosition();
		categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		    	// fillCategoryAdapter always appends the add entry last, so the last position
		    	// means "create a category" rather than a real choice.
		    	if (position == _categoryAdapter.getCount() - 1) { // verificar se é clique em adicionar categoria
		    		// voltar o item anterior para não ficar a opção de "categoria"
		    		categorySpinner.setSelection(_lastCategory);
		    		showEditDescriptionDialog();
		    	} else {
		    		_lastCategory = position;
		    	}
		    }

		    public void onNothingSelected(AdapterView<?> parentView) {
		    }
		});
		
		EditText etProduct = (EditText)findViewById(R.id.productEditText);
		etProduct.setText(productText);

		View llAmount = findViewById(R.id.amountEditLayout);
		if (!_showAmount) {
			llAmount.setVisibility(View.GONE);
		} else {
			llAmount.setVisibility(View.VISIBLE);
		}
		
		EditText etPrice= (EditText)findViewById(R.id.productPriceText);
		// "#0.00" shows 2.5 as "2.50" and 0 as "0.00"; "#0.#####" below shows 1.0 as "1" and 0.25
		// as "0.25". The decimal mark follows the default locale, which convertToDouble allows for
		// by accepting commas.
		DecimalFormat priceFormat = new DecimalFormat("#0.00");
		etPrice.setText(priceFormat.format(price));

		CheckBox cbTax = (CheckBox)findViewById(R.id.taxCheckbox);
		cbTax.setChecked(tax);
		
		EditText etAmount = (EditText)findViewById(R.id.amountEditText);
		DecimalFormat amountFormat = new DecimalFormat("#0.#####");
		etAmount.setText(amountFormat.format(amount));
		
		Button plusButton = (Button)findViewById(R.id.amountPlusButton);
		plusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				EditText etAmount = (EditText)findViewById(R.id.amountEditText);
				try {
					// Unparseable text becomes 0, so pressing plus on a bad field writes "1".
					double amount = convertToDouble(etAmount.getText().toString().trim(), 0);
					// só soma se o resultado ficar positivo,
					// senão apenas redefine o campo
					DecimalFormat amountFormat = new DecimalFormat("#0.#####");
					// amount + 1 <= 0 means the amount is -1 or lower. For example -3 is only
					// rewritten as "-3", while 0.5 becomes "1.5".
					if ((amount + 1) <= 0 ) {
						etAmount.setText(amountFormat.format(amount));
					} else {
						amount +=1;
						etAmount.setText(amountFormat.format(amount));
					}
				} catch (NumberFormatException e) {
					// converter campo para double gerou erro, deve ignorar
				}
			}
		});
		
		Button minusButton = (Button)findViewById(R.id.amountMinusButton);
		minusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				EditText etAmount = (EditText)findViewById(R.id.amountEditText);
				try {
					double amount = convertToDouble(etAmount.getText().toString().trim(), 0);
					// Subtracts only while the result stays above zero: 1.5 becomes 0.5, but 1
					// stays 1 because 0 is not greater than 0.
					if ((amount - 1) > 0) {
						amount -=1;
						DecimalFormat amountFormat = new DecimalFormat("#0.#####");
						etAmount.setText(amountFormat.format(amount));
					}
				} catch (NumberFormatException e) {
					// converter campo para double gerou erro, deve ignorar
				}
			}
		});
		
		EditText etBarcode= (EditText)findViewById(R.id.barcodeEditText);
		etBarcode.setText(barcode);
		
		// With barcodes off, the field still shows the item's barcode but cannot be edited.
		if (!_showBarcode) {
			etBarcode.setEnabled(false); // desabilitar caso não tenha
		}

		ImageButton barcodeButton = (ImageButton)findViewById(R.id.barcodeButton);
		
		if (_showBarcode) {
		    barcodeButton.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View view) {
		            // Starts the scanner through this custom action in one-dimensional mode; the
		            // code comes back in onActivityResult under SCAN_RESULT.
		            Intent intent = new Intent("com.norvolix.android.aresmarketlist.SCAN");
		            intent.putExtra("SCAN_MODE", "ONE_D_MODE");
		    		startActivityForResult(intent, SCANNER_ACTIVITY);
		    	}
	
		    });
		    
		}else {
			barcodeButton.setVisibility(View.GONE); // ocultar caso não tenha
		}
		
	    AutoCompleteTextView etAisle = (AutoCompleteTextView) findViewById(R.id.aisleAutoComplete); 

	    ArrayAdapter<String> aisleAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line);
	    aisleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

	    fillAisleAdapter(aisleAdapter);
			
	    // Suggestions are attached only when at least one stored aisle exists; otherwise the field
	    // is plain text entry.
	    if (aisleAdapter.getCount() > 0) {
	    	// Carga da combo ou auto completar caso tenha itens
	    	etAisle.setAdapter(aisleAdapter); 
	    }
		
		etAisle.setText(aisle);
	}

	
	/**
	 * Loads the stored aisle names and sorts them in place with a Collator for the default locale,
	 * so accented letters sort by language rules rather than by char code. Entries that are blank
	 * or only whitespace are skipped.
	 */
	private void fillAisleAdapter(ArrayAdapter<String> adapter) {

		// Carga da combo ou auto completar
		MarketProductManager marketProductManager = new MarketProductManager(this);
		ArrayList<String> aisles = marketProductManager.getAisleList();

		final Collator collator = Collator.getInstance(Locale.getDefault());
		Collections.sort(aisles, new Comparator<String>() {
			public int compare(String s, String s2) {
				return collator.compare(s, s2);
			}
		});

	    for (int i = 0; i < aisles.size(); i++) {
	    	if (!aisles.get(i).trim().equals("")) {
	    		adapter.add(aisles.get(i));
	    	}
	    }
	}

	/**
	 * Saves nothing and returns true when the description is empty. With a non-blank barcode owned
	 * by a different product, it shows a confirm dialog and returns false; save then runs only if
	 * the user presses OK, and cancel leaves everything unsaved. finish is final so the dialog
	 * callback can pass it on.
	 */
	private boolean validateSave(final boolean finish) {

		EditText etProductDescription = (EditText)findViewById(R.id.productEditText);
		EditText etBarcode = (EditText)findViewById(R.id.barcodeEditText);
		
		if (!etProductDescription.getText().toString().equals("")) { // verificar se possui nome do produto preenchido
			
			// verificar se existe produto cadastrado com esse código barra
			ProductManager pm = new ProductManager(this.getBaseContext());
			if (!etBarcode.getText().equals("")) { // verificar se possui código de barras preenchido

				// For an edit, the product's own id is excluded from the barcode lookup so it does
				// not clash with itself.
				long id = -1; // -1 para produto novo
				if (_mode.equals("EDIT")) {
					id = _marketItem.getProduct().getId();
				}
				if (!etBarcode.getText().toString().trim().equals("")) { // verificar se possui código de barras preenchido
					final Product existingProduct = pm.getProductByBarcode(etBarcode.getText().toString(), id); // ignorar editado

					if (existingProduct != null) {
						MessageGenericDialogFragment dialog = new MessageGenericDialogFragment();
						dialog.setTitle(getString(R.string.alert_title_text));
						dialog.setMessage(getString(R.string.other_product_barcode_found_message).replace("-prd-", existingProduct.getDescription()));
						dialog.addButtom(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_text));
						dialog.addButtom(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_text));
				        dialog.setOnMessageGenericDialogResultListener(new MessageGenericDialogFragment.OnMessageGenericDialogResultListener() {
							public void MessageGenericDialogResult(int whichButtom) {
								if (whichButtom  == DialogInterface.BUTTON_POSITIVE) {
									ProductManager pm = new ProductManager(getBaseContext());
									// The other product loses its barcode and is updated before
									// save runs, so the barcode ends up only on the edited
									// product. That product is then handed to save so the caller
									// can be told about it.
									existingProduct.setBarcode("");
									pm.update(existingProduct);
									save(finish,existingProduct);
								}
							}
	
						});
						
						dialog.show(getSupportFragmentManager(), "frm");
						// Returns while the dialog is still open; the save itself happens later
						// from the callback.
						return false;
						
					}
				}
			}
			save(finish,null);
		}
		return true;
	}

	/**
	 * Copies the form into _marketItem's product and amount, then updates or inserts the product
	 * and the item according to _mode. It then creates or updates the market product that holds
	 * the aisle. Finally it either finishes with the item as result or clears the form for the
	 * next entry.
	 */
	private void save(boolean finish, final Product existingProduct) {

		Spinner categorySpinner = (Spinner)findViewById(R.id.categoryProductSpinner);
		EditText etProductDescription = (EditText)findViewById(R.id.productEditText);
		EditText etAmount = (EditText)findViewById(R.id.amountEditText);
		EditText etPrice = (EditText)findViewById(R.id.productPriceText);
		CheckBox cbTax = (CheckBox)findViewById(R.id.taxCheckbox);
		EditText etBarcode = (EditText)findViewById(R.id.barcodeEditText);
		AutoCompleteTextView acAisle = (AutoCompleteTextView) findViewById(R.id.aisleAutoComplete); 
		
		if (!etProductDescription.getText().toString().equals("")) { // verificar se possui nome do produto preenchido
		
			ProductManager pm = new ProductManager(this.getBaseContext());
			MarketItemManager marketItemManager = new MarketItemManager(this.getBaseContext());
			MarketProductManager marketProductManager = new MarketProductManager(this.getBaseContext());
			
			// Commas are accepted; bad text gives a price of 0 here and an amount of 1 below.
			double price = convertToDouble(etPrice.getText().toString(), 0);
			Product p = _marketItem.getProduct();
			
			p.setCategory((Category)categorySpinner.getSelectedItem());
			p.setDescription(etProductDescription.getText().toString());
			p.setPrice(price);
			p.setTax(cbTax.isChecked());
			p.setBarcode(etBarcode.getText().toString().trim());
			_marketItem.setAmount(convertToDouble(etAmount.getText().toString(), 1)); 
			// The item price is the same value stored as the product price.
			_marketItem.setPrice(price); 
			
			if (_mode.equals("EDIT")) {
				pm.update(p);
				if (_marketItem.getId() > 0) { // um item só atualiza se já possui id (já foi salvo)
					marketItemManager.update(_marketItem);
				}
			} else if (_mode.equals("NEW")) {
				// The product insert runs before the market product below reads p.getId().
				pm.insert(p);
				marketItemManager.insert(_marketItem);
			}
			
			
			// The first save creates a market product from the list's market, the product, its
			// price, the list's purchase date and the aisle text. Later saves only change the
			// aisle. The item's market list and its market must be non-null.
			if (_marketItem.getMarketProduct() == null) {
				MarketProduct mp = new MarketProduct(_marketItem.getMarketList().getMarket().getId(),
						p.getId(), 
						p.getPrice(), 
						_marketItem.getMarketList().getPurchaseDate(), 
						acAisle.getText().toString());

				marketProductManager.insert(mp);
				_marketItem.setMarketProduct(mp);
			}else{
				MarketProduct mp = _marketItem.getMarketProduct();
				mp.setAisle(acAisle.getText().toString());
				
				marketProductManager.update(mp);
				
			}
			
			// Set only when the description was filled, so an empty form never turns a later
			// cancel into RESULT_OK.
			_updateList = true;
		}
		
		// Returns the updated item and mode under the same keys read in onCreate, plus the product
		// that lost its barcode when one did.
		if (finish) { 
			// Intent to return to Product List
			Intent result = new Intent();
			Bundle bundle = new Bundle();
			bundle.putParcelable("net.ares.android.marketlist.domain.marketitem", _marketItem); 
			bundle.putString("MODE", _mode);
			if (existingProduct != null) { // produto que perdeu o código de barras
				bundle.putParcelable("product_without_barcode", existingProduct); 
			}
			result.putExtras(bundle);
			setResult(RESULT_OK, result); 
			
			finish();
		}else{
			// _marketItem and its product object are reused for the next entry, with only their
			// fields overwritten by the next save.
			_marketItem.setMarketProduct(null); // the next product gets a market product of its own
			clearFields(); // preparar tela caso seja mais um item a ser adicionado. 
		}
		
	}
	
	/**
	 * Resets the description, price and amount only; category, tax, barcode and aisle keep their
	 * values for the next entry. Focus moves back to the description.
	 */
	private void clearFields() {
		EditText etProduct = (EditText)findViewById(R.id.productEditText);

		EditText etAmount = (EditText)findViewById(R.id.amountEditText);
		EditText etPrice = (EditText)findViewById(R.id.productPriceText);
		DecimalFormat priceFormat = new DecimalFormat("#0.00");

		etProduct.setText(null);
		// Zero formatted with "#0.00", e.g. "0.00".
		etPrice.setText(priceFormat.format((long)0));
		etAmount.setText("1");
		
		etProduct.requestFocus();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getSupportMenuInflater();
	    // Ok-plus is offered only for new items with barcodes enabled; every other case gets the
	    // plain ok/cancel menu.
	    if (_showBarcode && !_mode.equals("EDIT")) {
			inflater.inflate(R.menu.ac_menu_okplus_cancel, menu);
	    } else {
			inflater.inflate(R.menu.ac_menu_ok_cancel, menu);
	    }
	    
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		
	    switch (item.getItemId()) {
			case R.id.menu_ok:    		
				// Ok saves and closes while ok-plus saves and keeps the screen open;
				// validateSave's return value is not used here.
				validateSave(true);
		    	break;
		    case R.id.menu_ok_plus:
				validateSave(false);
		    	break;
		    // Home and cancel send the same bundle with only MODE, marked RESULT_OK if any save
		    // happened during this visit.
		    case android.R.id.home:
				Intent resultHome = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("MODE", _mode); 
				resultHome.putExtras(bundle);
				
				if (!_updateList) {
					setResult(RESULT_CANCELED, resultHome);
				} else {
					setResult(RESULT_OK, resultHome);
				}

		    	finish();
		    	break;
		    case R.id.menu_remove:
		    	// The product is removed only after confirmation. The result carries MODE "DELETE"
		    	// so the caller can tell a deletion apart from an edit.
		    	AlertDialog alert = new AlertDialog.Builder(this).create();
		    	alert.setTitle(getString(R.string.alert_title_text));
		    	
		    	alert.setMessage(getString(R.string.product_delete_text));
		    	
		    	alert.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_text), new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
					
					ProductManager pm = new ProductManager(getBaseContext());
					pm.remove(_marketItem.getProduct());
					
					Intent result = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("MODE", "DELETE"); 
					result.putExtras(bundle);
					setResult(RESULT_OK, result); 
					
					finish();
		    		}
		    	});
		    	
		    	alert.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_text),
		    			new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int which) {
		    			//Do nothing
		    		}
		    	});
		    	
		    	alert.show();
		    	break;
		    case R.id.menu_cancel:
				Intent resultCancel = new Intent();
				Bundle cancelBundle = new Bundle();
				cancelBundle.putString("MODE", _mode); 
				resultCancel.putExtras(cancelBundle);

				if (!_updateList) {
					setResult(RESULT_CANCELED, resultCancel);
				} else {
					setResult(RESULT_OK, resultCancel);
				}
				
		    	finish();
		    	break;
		    default:
		    	ret = super.onOptionsItemSelected(item);
		    	break;
	    }

	    return ret;
	}
	
	/**
	 * Replaces every comma with a dot, so "2,5" gives 2.5. Empty or non-numeric text returns
	 * defaultValue, while null input would throw from replace because only NumberFormatException
	 * is caught.
	 */
	private double convertToDouble(String numberStr, double defaultValue) {
		double ret = defaultValue;
		
		try {
			String textConv = numberStr.replace(',', '.');
			ret = Double.parseDouble(textConv);
		} catch (NumberFormatException e) {
			// skip...
		}
		
		return ret;
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // A repeat count of 0 limits this to the first press of a held key. The result is set
	    // before super handles the key.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
	    {
	    	// back always returns RESULT_OK
			Intent resultBack = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("MODE", _mode); 
			resultBack.putExtras(bundle);

			setResult(RESULT_OK, resultBack);
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Adds the categories, including the uncategorized one, and then an entry with id 0 labeled
	 * from resources. That entry must stay last because the spinner listener treats the last
	 * position as the add command.
	 */
	private void fillCategoryAdapter(ArrayAdapter<Category> adapter) {
		CategoryManager categoryManager = new CategoryManager(this);
		ArrayList<Category> categories = categoryManager.getCategoryArrayListWithUncategoryzed();
		
	    for (int i = 0; i < categories.size(); i++) {
	    	adapter.add(categories.get(i));
	    }
	    
	    adapter.add(new Category(this.getString(R.string.category_add_spinner), 0));
	}
	
	/**
	 * Asks for a new category name. Empty text does nothing, and the spinner keeps the position
	 * restored by the listener.
	 */
	private void showEditDescriptionDialog() {
		
		FragmentManager fm = getSupportFragmentManager();
		EditDescriptionDialogFragment editDescriptionDialog = new EditDescriptionDialogFragment();
		
		editDescriptionDialog.setTitle(getString(R.string.category_add));
		editDescriptionDialog.setDescription("");
		editDescriptionDialog.setOnConfirmClickListener(new EditDescriptionDialogFragment.OnDescriptionChangedDialogListener() {
			public void DescriptionChanged(String text) {
				if (!text.equals("")) {
					// After the insert, the list is rebuilt and the new category is found by
					// newCategory.getId(); when no entry matches, the selection is left alone.
					Category newCategory = new Category(text, 2131099682L);

			    	CategoryManager categoryManager = new CategoryManager(getBaseContext());
					categoryManager.insert(newCategory);
					// atualizar combo com nova categoria
					_categoryAdapter.clear();
					fillCategoryAdapter(_categoryAdapter);

					// procurar indice da categoria adicionada
					int idx = -1;
					for (int i = 0; i < _categoryAdapter.getCount(); i++) {
						if (_categoryAdapter.getItem(i).getId() == newCategory.getId()) {
							idx = i;
							break;
						}
					}
					
					if (idx >= 0) {
						final Spinner categorySpinner = (Spinner) findViewById(R.id.categoryProductSpinner);
						categorySpinner.setSelection(idx);
						categorySpinner.setTag(idx);
					}
					
					_categoryAdapter.notifyDataSetChanged();			
				}
			}
		});
	
		editDescriptionDialog.show(fm, "frame");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Only OK results for the scanner request are used; a cancelled scan leaves the field as
		// it was, while a successful one replaces any typed barcode.
		if (requestCode == SCANNER_ACTIVITY) {
			if (resultCode == RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");

				EditText etBarcode= (EditText)findViewById(R.id.barcodeEditText);
				etBarcode.setText(contents);
			}		
		}
	}	
}
