/*
 * Adapts stored categories to the generic list editor. loadItems wraps each category as a
 * title-only row, saveItem writes an edited row back as an update or an insert, and removeItems
 * deletes each selected row's category. All three go through one manager that is created on first
 * use.
 */
package com.norvolix.android.aresmarketlist.view;

import com.norvolix.android.aresmarketlist.dal.CategoryManager;
import com.norvolix.android.aresmarketlist.domain.BasicCrudItem;
import com.norvolix.android.aresmarketlist.domain.Category;

import java.util.ArrayList;

public class ManageCategoryView extends BasicCrudView<Category> {
	private CategoryManager _manager;
	
	/**
	 * The manager is built on the first call and reused afterwards, so every editor operation
	 * shares one instance.
	 */
	public CategoryManager getManager() {
		
		if (_manager == null)
			_manager = new CategoryManager(this);
		return _manager;
	}

	@Override
	public void loadItems() {
		for (Category item : getManager().getCategoryArrayList()) {
			this.getItems().add(new BasicCrudItem<Category>(BasicCrudItem.BasicItemType.TitleText, item.getId(), item.getDescription(), item));
		}
		
	}

	@Override
	public void saveItem(BasicCrudItem<Category> item) {
		
		// A negative id marks a row that was never stored. After insert, the row takes the new id
		// and Category, so saving it again updates it instead of inserting a duplicate.
		if (item.getId() > -1) { // Update
			item.getOriginalObject().setDescription(item.getTitle());
			this.getManager().update(item.getOriginalObject());
			
		} else {// Insert
			Category ct = new Category(item.getTitle());
			long id = this.getManager().insert(ct);
			item.setId(id);
			item.setOriginalObject(ct);
		}
		
	}
	
	@Override
	public void removeItems(ArrayList<BasicCrudItem<Category>> items) {
		
		for (BasicCrudItem<Category> item : items) {
			this.getManager().remove(item.getOriginalObject());
		}
	}

	
	
}
