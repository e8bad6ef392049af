/*
 * Builds a dialog for editing one shopping entry's price, amount, tax flag and aisle, and reports
 * the edited values through OnEditShoppingDialogSaveListener when OK is pressed. The caller sets
 * the item, the title and the listener before the dialog is shown. onCreateDialog reads the item
 * to fill the fields. onSaveInstanceState writes the current field values back into that same item
 * and bundles it with the title, so a recreated dialog reopens with what the user had typed. The
 * aisle field suggests aisles loaded through MarketProductManager, sorted for the device locale.
 */
package com.norvolix.android.aresmarketlist.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.norvolix.android.aresmarketlist.R;
import com.norvolix.android.aresmarketlist.dal.MarketProductManager;
import com.norvolix.android.aresmarketlist.domain.MarketItem;
import com.norvolix.android.aresmarketlist.util.Utils;

import java.text.Collator;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

public class EditShoppingDialogFragment extends DialogFragment implements
	TextView.OnEditorActionListener {
	AutoCompleteTextView acAisle;
	ArrayAdapter<String> _aisleAdapter;
	
	/**
	 * Receives the dialog's values: price and amount are parsed from the field text with 0 passed
	 * as the fallback, and aisle is the raw text of the aisle field.
	 */
	public interface OnEditShoppingDialogSaveListener {
		void EditShoppingDialogSave(double price, double amount, boolean tax,
				String aisle);
	}

	EditText etPrice;
	EditText etAmount;
	CheckBox cbTax;
	Button plusButton;
	Button minusButton;
	/**
	 * Item being edited; it must be set before onCreateDialog runs unless it is restored from the
	 * saved state, because its price, amount and product tax flag are read to fill the fields.
	 */
	private MarketItem _item;
	private String _title;
	private OnEditShoppingDialogSaveListener _clickListener;

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		this._title = title;
	}
	
	public MarketItem getItem() {
		return _item;
	}

	public void setItem(MarketItem item) {
		this._item = item;
	}

	public void setOnEditShoppingDialogSaveListener(
			OnEditShoppingDialogSaveListener l) {
		this._clickListener = l;
	}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	// Verify if has a market item saved, and take back its title
    	if (savedInstanceState != null && savedInstanceState.containsKey("item")) {
    		this._item = savedInstanceState.getParcelable("item");
    		this._title = savedInstanceState.getString("title");
    	}

    	// Initialize the internal variables
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final View view = getActivity()
			      .getLayoutInflater()
			      .inflate(R.layout.edit_shopping_dialog, null);
		builder.setView(view);
    	final AlertDialog dialog = builder.create();
		dialog.setTitle(this._title);
		
		this.etPrice = (EditText) view.findViewById(R.id.productPriceText);
		this.etAmount = (EditText) view.findViewById(R.id.amountEditText);
		this.plusButton = (Button) view.findViewById(R.id.amountPlusButton);
		this.minusButton = (Button) view.findViewById(R.id.amountMinusButton);
		this.cbTax = (CheckBox) view.findViewById(R.id.taxCheckbox);
    	this.acAisle = (AutoCompleteTextView) view.findViewById(R.id.aisleAutoComplete);
    	
    	// Set the OK button
    	dialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getString(R.string.ok_text), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The values are read from the fields at click time, so the listener gets
						// the edited text, not the item's stored values.
						if (_clickListener != null)
							_clickListener.EditShoppingDialogSave(Utils.convertStringToDouble(etPrice.getText().toString(), 0), Utils.convertStringToDouble(etAmount.getText().toString(), 0), cbTax.isChecked(), acAisle.getText().toString());
					}
				});

		// Cancel button
		
    	dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
					
					// AlertDialog dismisses itself after any of its buttons is clicked, so Cancel
					// just closes the dialog without notifying the listener.
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		
    	// Fill the fields
		DecimalFormat fmt = new DecimalFormat("#0.00");
		this.etPrice.setText(fmt.format(this._item.getPriceItem()));
		DecimalFormat fmtAmount = new DecimalFormat("#0.#####");
		this.etAmount.setText(fmtAmount.format(this._item.getAmount()));
    	
		this.plusButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				double amount = Utils.convertStringToDouble(etAmount.getText().toString().trim(), 0);
	    		DecimalFormat fmt = new DecimalFormat("#0.#####");
	    		// Adds one unless the result would be zero or less, in which case the same amount
	    		// is written back; e.g. 0 becomes 1 and 1.5 becomes 2.5, but -3 stays -3. Either
	    		// way the text is rewritten in the amount format, so 2.50 shows as 2.5.
	    		if ((amount + 1) <= 0)
	    			etAmount.setText(fmt.format(amount));
	    		else {
	    			amount = amount + 1;
	    			etAmount.setText(fmt.format(amount));
	    		}
			}
		});

		this.minusButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				double amount = Utils.convertStringToDouble(etAmount.getText().toString().trim(), 0);
	    		// Subtracts one only if the result stays above zero; e.g. 2.5 becomes 1.5, but 1
	    		// or 0.5 is left as it is and the text is not rewritten.
	    		if ((amount - 1) > 0) {
	    			amount = amount - 1;
	    			DecimalFormat fmt = new DecimalFormat("#0.#####");
	    			etAmount.setText(fmt.format(amount));
	    		}
			}
		});
		this.cbTax.setChecked(this._item.getProduct().isTax());
		
		// The adapter is filled before it is attached, and it is attached only when at least one
		// aisle exists, so an empty aisle list leaves the field without suggestions.
		this._aisleAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line);
		this._aisleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fillAisleAdapter(this._aisleAdapter);
        // Sets the adapter if has an element on the adapter
        if (this._aisleAdapter.getCount() > 0)
        	acAisle.setAdapter(this._aisleAdapter);
        // The aisle text comes from the item's market product, which may be absent; in that case
        // the field starts empty.
        if (this._item != null && this._item.getMarketProduct() != null) {
        	acAisle.setText(this._item.getMarketProduct().getAisle());
        }
        
    	return dialog;
    }
    
    /**
     * Fill the aisle adapter with all non-blank aisles
     */
    private void fillAisleAdapter(ArrayAdapter<String> adapter) {
		MarketProductManager cm = new MarketProductManager(getActivity());
		ArrayList<String> aisles = cm.getAisleList();
		for(int i = 0; i < aisles.size(); i++) {
			// Blank and whitespace-only aisles are skipped; every other entry is added as
			// returned, including repeated names.
			if (!aisles.get(i).trim().equals(""))
				adapter.add(aisles.get(i));
		}
		
		// Sorts the aisles in the adapter
		final Collator collator = Collator
				.getInstance(Locale.getDefault());
		adapter.sort(new Comparator<String>() {
			public int compare(String o1, String o2) {
				return collator.compare(o1, o2);
			}
		});
    }
	
	/* (non-Javadoc)
	 * @see android.widget.TextView.OnEditorActionListener#onEditorAction(android.widget.TextView, int, android.view.KeyEvent)
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the Done action sends the values and dismisses the dialog; any other action returns
		// false so the default handling still runs.
		boolean handled = false;
		if (EditorInfo.IME_ACTION_DONE == actionId) {
			// Return input text
			if (this._clickListener != null) {
				this._clickListener.EditShoppingDialogSave(Utils.convertStringToDouble(etPrice
						.getText().toString(), 0), Utils.convertStringToDouble(etAmount
						.getText().toString(), 0), true, acAisle.getText().toString());
			}
			this.dismiss();
			handled = true;
		}
		return handled;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save the market item we are editing
		this._item.setPrice(Utils.convertStringToDouble(etPrice.getText().toString(), 0));
		this._item.setAmount(Utils.convertStringToDouble(etAmount.getText().toString(), 0));
		this._item.getProduct().setTax(cbTax.isChecked());
		if (this._item.getMarketProduct() != null)
			this._item.getMarketProduct().setAisle(acAisle.getText().toString());

		outState.putParcelable("item", _item);
		outState.putString("title", _title);
		super.onSaveInstanceState(outState);
	}
}
