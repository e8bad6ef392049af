/*
 * Adapts stored markets to the generic list editor. It loads markets as title-only rows, saves
 * edited rows as updates or inserts, and removes selected rows, all through one lazily created
 * manager.
 */
package com.norvolix.android.aresmarketlist.view;

import com.norvolix.android.aresmarketlist.dal.MarketManager;
import com.norvolix.android.aresmarketlist.domain.BasicCrudItem;
import com.norvolix.android.aresmarketlist.domain.Market;

import java.util.ArrayList;

public class ManageMarketView extends BasicCrudView<Market> {
	private MarketManager _manager;
	
	public MarketManager getManager() {
		
		if (_manager == null)
			_manager = new MarketManager(this);
		return _manager;
	}

	@Override
	public void loadItems() {
		for (Market item : getManager().getMarketArrayList()) {
			// Markets with id 0 or lower never become rows, so this editor can neither rename nor
			// remove them.
			if (item.getId() > 0) // Don't add Default item
				this.getItems().add(new BasicCrudItem<Market>(BasicCrudItem.BasicItemType.TitleText, item.getId(), item.getDescription(), item));
		}
		
		
	}

	@Override
	public void saveItem(BasicCrudItem<Market> item) {
		
		// A negative id means a new row. After insert, it takes the new id and Market, so later
		// saves update it.
		if (item.getId() > -1) { // Update
			item.getOriginalObject().setDescription(item.getTitle());
			this.getManager().update(item.getOriginalObject());
			
		} else {// Insert
			Market mkt = new Market(item.getTitle());
			long id = this.getManager().insert(mkt);
			item.setId(id);
			item.setOriginalObject(mkt);
		}
		
	}
	
	@Override
	public void removeItems(ArrayList<BasicCrudItem<Market>> items) {
		
		for (BasicCrudItem<Market> item : items) {
			this.getManager().remove(item.getOriginalObject());
		}
	}

}
