/*
 * Adapts stored products to the generic list editor. Each row shows the product name with its
 * category's description underneath. The add/edit dialog is replaced with one holding a text field
 * and a category spinner. On OK, the dialog adds the row to the list if it is new, stores it with
 * the chosen category through saveItem, then re-sorts and refreshes the list. The base saveItem
 * path stores with a category of id 0 instead.
 */
package com.norvolix.android.aresmarketlist.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.norvolix.android.aresmarketlist.R;
import com.norvolix.android.aresmarketlist.dal.CategoryManager;
import com.norvolix.android.aresmarketlist.dal.ProductManager;
import com.norvolix.android.aresmarketlist.domain.BasicCrudItem;
import com.norvolix.android.aresmarketlist.domain.Category;
import com.norvolix.android.aresmarketlist.domain.Product;

import java.util.ArrayList;

public class ManageProductView extends BasicCrudView<Product> {
	private ProductManager _manager;

	public ProductManager getManager() {
		
		if (_manager == null)
			_manager = new ProductManager(this);
		return _manager;
	}

	@Override
	public void loadItems() {
		for (Product item : getManager().getProductArrayList(false)) {
			// The category description becomes the row's second line. This assumes every loaded
			// product has a non-null category.
			this.getItems().add(new BasicCrudItem<Product>(BasicCrudItem.BasicItemType.TitleDescriptionText, item.getId(), 
					item.getDescription(), 
					item.getCategory().getDescription(),
					item));
		}
		
	}

	@Override
	public void saveItem(BasicCrudItem<Product> item) {
		// The inherited one-argument save has no category to use. It falls back to id 0 with the
		// uncategorized label.
		saveItem(item, new Category(0, getString(R.string.uncategoryzed)));
	}	
	
	public void saveItem(BasicCrudItem<Product> item, Category category) {
		
		// On update, both name and category are overwritten on the stored object. On insert, the
		// row then takes the new id and Product, so later saves update it.
		if (item.getId() > -1) { // Update
			item.getOriginalObject().setDescription(item.getTitle());
			item.getOriginalObject().setCategory(category);
			this.getManager().update(item.getOriginalObject());
			
		} else {// Insert
			Product prd = new Product(item.getTitle(), category);
			long id = this.getManager().insert(prd);
			item.setId(id);
			item.setOriginalObject(prd);
		}
		
	}
	
	@Override
	public void removeItems(ArrayList<BasicCrudItem<Product>> items) {
		
		for (BasicCrudItem<Product> item : items) {
			this.getManager().remove(item.getOriginalObject());
		}
	}
	
	/**
	 * The title shows "edit" for rows with an id above -1 and "add" otherwise. The text field
	 * starts with the row's current title.
	 */
	@Override
	public void showAddEditDialog(final BasicCrudItem<Product> item) {
		View detailView = LayoutInflater.from(this).inflate(R.layout.new_description_category_dialog, null);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		
		if (item.getId() > -1) dialogBuilder.setTitle(R.string.basic_crud_edit_item_text);
		else dialogBuilder.setTitle(R.string.basic_crud_add_item_text);
		dialogBuilder.setView(detailView);
		final AlertDialog dialog = dialogBuilder.create();
		
		
		final EditText et = (EditText) detailView.findViewById(R.id.descriptionEditText);
		
		et.setText(item.getTitle());

        
        // Spinner Drop down elements
        ArrayAdapter<Category> categoryAdapter = new ArrayAdapter<Category>(this, android.R.layout.simple_spinner_item);
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        // Fill Category Adapter
        fillCategoryAdapter(categoryAdapter);
        
        // attaching data adapter to spinner
        final Spinner cb = (Spinner) detailView.findViewById(R.id.categorySpinner);
        cb.setAdapter(categoryAdapter);
        // Select the item's category
        if (categoryAdapter.getCount() > 0) {
        	// A new row searches for category id 0. An existing row searches for its own
        	// category's id. If no entry matches, the first entry (position 0) stays selected.
        	int pos = 0;
        	// Search Idx
        	long idSearch = 0;
        	if (item.getId() > -1)
        		idSearch = item.getOriginalObject().getCategory().getId();
        	
        	for (int i=0; i < categoryAdapter.getCount(); i++) {
        		if (categoryAdapter.getItem(i).getId() == idSearch) {
        			pos = i;
	        		   break;
		       }
        	}
        	
        	cb.setSelection(pos);
        	cb.setTag(pos);
        }
        
		
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_text), new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int which) {
		    	 String descriptionText = et.getText().toString();
		    	 
		    	 // An empty description makes OK do nothing, and the dialog still closes. A new
		    	 // row is added to the list only when id is exactly -1, before it is saved.
		    	 if (!descriptionText.equals("")) {
		    		 // If the list holds only a single FreeText row, that row is cleared first, so
		    		 // the new product is not listed next to it.
		    		 if (item.getId() == -1) {
		    			// When the List is submitted with one FreeText row, 
		    			// then clear list to show page like "TitleText"
		    			if (ManageProductView.this.getItems().size() == 1
		    					&& ManageProductView.this.getItems().get(0).getItemType() == BasicCrudItem.BasicItemType.FreeText)
		    				ManageProductView.this.getItems().clear(); 
				    	 // Insert Item
		    			 item.setItemType(BasicCrudItem.BasicItemType.TitleDescriptionText);
				    	 ManageProductView.this.getItems().add(item);
				     }
		    		 
		    		 
		    		 // Set object properties
		    		Category cat = new Category(0, getString(R.string.uncategoryzed));
		    		// With no selection, for example an empty spinner, the product falls back to
		    		// category id 0 with the uncategorized label.
		    		if (cb.getSelectedItem() != null) 
		    			cat = (Category)cb.getSelectedItem();
		    		
		    		item.setTitle(descriptionText);
		    		// The row's second line is set before saving, so the list shows the new
		    		// category right away.
		    		item.setDescription(cat.getDescription());
		    		ManageProductView.this.saveItem(item, cat);
		    		
		    		// Order Items 
				     ManageProductView.this.orderItems(); 
				     ManageProductView.this.getAdapter().notifyDataSetChanged();
		    	 }
		    }
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
		     public void onClick(DialogInterface dialog, int which) {

		    }
		});
		

		dialog.show();
	}

	/**
	 * A new CategoryManager is used each time, so the spinner reflects the categories stored when
	 * the dialog opens. This includes the uncategorized entry from
	 * getCategoryArrayListWithUncategoryzed.
	 */
	private void fillCategoryAdapter(ArrayAdapter<Category> adapter) {
		CategoryManager cm = new CategoryManager(this);
		
		ArrayList<Category> categories = cm.getCategoryArrayListWithUncategoryzed();
		for (int i=0; i < categories.size() ; i++) {
			adapter.add(categories.get(i));
		}
	}
	
	
}
