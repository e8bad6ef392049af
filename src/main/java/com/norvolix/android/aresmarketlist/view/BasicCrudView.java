/*
 * Abstract activity that shows a checkable, alphabetically sorted list of BasicCrudItem rows and
 * lets the user add, edit and remove them through dialogs and menus, while subclasses supply
 * storage through loadItems, saveItem and removeItems. onCreate sets the layout and action-bar
 * title, fills _items from saved state or from loadItems, sorts it, and only then wraps that list
 * in the adapter, which configureContentView attaches to the ListView. Each change, whether a
 * dialog confirm, a removal or a check toggle, edits _items in place and then calls
 * notifyDataSetChanged, because the adapter keeps the same list reference. loadContentView must
 * run before orderItems, which looks up the empty-list text view in that layout.
 */
package com.norvolix.android.aresmarketlist.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norvolix.android.aresmarketlist.R;
import com.norvolix.android.aresmarketlist.domain.BasicCrudItem;
import com.norvolix.android.aresmarketlist.domain.BasicCrudItem.BasicItemType;
import com.norvolix.android.aresmarketlist.util.Utils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public abstract class BasicCrudView<T extends Parcelable> extends BaseFragmentActivity {
	
	private BasicCrudViewAdapter<T> _adapter;
	private ArrayList<BasicCrudItem<T>> _items = null;
	
	public ArrayList<BasicCrudItem<T>> getItems() {
		return _items;
	}
	
	public BasicCrudViewAdapter<T> getAdapter() {
		return _adapter;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set here because orderItems, called below, finds the empty-list
        // text view in it.
        loadContentView();
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);				
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);     
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // The built-in title is hidden above, so this inflated view carries the title, filled from
        // the TITLE extra when it is present.
        TextView tvTitle = (TextView)LayoutInflater.from(this).inflate(R.layout.title_view, null);
        getSupportActionBar().setCustomView(tvTitle, 
        		new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));  
        
        ConfigureAdmob();
        _items = new ArrayList<BasicCrudItem<T>>();
        
        // Restoring the saved list keeps check marks across recreation; only a fresh start calls
        // loadItems. Either way orderItems sorts the list and shows or hides the empty-list text.
        if (savedInstanceState != null && savedInstanceState.containsKey("items")) {
        	_items = savedInstanceState.getParcelableArrayList("items");
        } else {
        	loadItems();
        }
        orderItems();
        
		// The adapter is built only after _items may have been replaced by the restored list, so
		// both refer to the same list instance.
		_adapter = new BasicCrudViewAdapter<T>(this, _items);        
		
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		if (b.containsKey("TITLE"))
			tvTitle.setText(b.getString("TITLE"));				

	    configureContentView();
    }   
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.ac_menu_basic_crud, menu);        
        return super.onCreateOptionsMenu(menu);
    }
        
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                    finish();
                    break; 
            case R.id.menu_new:
            	// A new item is passed in, and the dialog tells add from edit by the item's id.
            	showAddEditDialog(
            		new BasicCrudItem<>(BasicCrudItem.BasicItemType.TitleText, ""));
            	break;
            case R.id.menu_remove:
            	ArrayList<BasicCrudItem<T>> list = getSelectedItems();
            	// With nothing checked, a message is shown instead of the delete confirmation.
            	if (list.size() < 1) {
            		Utils.showMessage(this, getString(R.string.basic_crud_no_items_select));
            	}
            	else alertRemove(list);
            	break;
            }
            // Every menu id, handled or not, is reported as consumed.
            return true;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	outState.putParcelableArrayList("items", _items);
    	super.onSaveInstanceState(outState);
    }
	
	public void loadContentView() {		
        setContentView(R.layout.basic_crud_list);
	}
	
	public void configureContentView() {
		ListView lv = (ListView) findViewById(R.id.basicCrudList);
		lv.setAdapter(_adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Free-text rows ignore taps; any other row toggles its check mark and the list
				// redraws.
				if (_items.get(position).getItemType() != BasicItemType.FreeText) {
					_items.get(position).invertChecked();
					_adapter.notifyDataSetChanged();
				}
			}
		});
		lv.setSelector(R.color.Transparent);
		// A long press opens the menu built in onCreateContextMenu.
		registerForContextMenu(lv);
	}
	
	public void showAddEditDialog(final BasicCrudItem<T> item) {
		View detailView = LayoutInflater.from(BasicCrudView.this).inflate(R.layout.new_description_dialog, null);		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(BasicCrudView.this);
		// An id above -1 marks an existing item, so the dialog is titled for editing.
		if (item.getId() > -1)
			dialogBuilder.setTitle(R.string.basic_crud_edit_item_text);
		else dialogBuilder.setTitle(R.string.basic_crud_add_item_text);
        dialogBuilder.setView(detailView);
        final AlertDialog dialog = dialogBuilder.create();
        final EditText et = (EditText) detailView.findViewById(R.id.descriptionEditText);
        et.setText(item.getTitle());
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String descriptionText = et.getText().toString();
				// Empty input leaves the list untouched; the dialog simply closes.
				if (!descriptionText.equals("")) {
					if (item.getId() == -1) {
						// A lone free-text row works as a placeholder: with the list [FreeText],
						// adding "Milk" clears it and leaves just [Milk].
						if (_items.size() == 1 && _items.get(0).getItemType() == BasicItemType.FreeText)
							_items.clear();
						_items.add(item);
					}					
					// The title is set after insertion, so saveItem receives the finished item and
					// orderItems then moves it to its sorted place.
					item.setTitle(descriptionText);
					saveItem(item);
					orderItems();
					_adapter.notifyDataSetChanged();
				}
			}
		});
        // Cancel does nothing beyond closing the dialog.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_text), new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
        dialog.show();
	}
	
	public void orderItems() {
		// A Collator for the default locale compares titles by that locale's rules instead of raw
		// character codes; Collections.sort is stable, so equal titles keep their order.
		final Collator collator = Collator.getInstance(Locale.getDefault());
		Collections.sort(_items, new Comparator<BasicCrudItem<T>>(){
		     public int compare(BasicCrudItem<T> lhs, BasicCrudItem<T> rhs) {
		         return collator.compare(lhs.getTitle(), rhs.getTitle());
		     }
		});	
		
		TextView tv = (TextView)findViewById(R.id.noItemsText);
		// The empty-list text shows only when no rows remain.
		if (_items.size() <= 0)
			tv.setVisibility(View.VISIBLE);
		else tv.setVisibility(View.GONE);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) 
	{
	    super.onCreateContextMenu(menu, v, menuInfo);
	    
	    AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
	    		
	    // The menu position indexes _items directly, since the adapter serves rows in list order.
	    BasicCrudItem<T> item = _items.get(info.position);
	    
	    // Free-text rows get no menu entries, so a long press on them offers nothing.
	    if (item != null && item.getItemType() != BasicItemType.FreeText)
	    	getMenuInflater().inflate(R.menu.context_menu_basic_crud, menu);

	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) 
	{
	    AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
	    switch (item.getItemId()) {	   
	    case R.id.context_menu_edit:	    	
	    	// Editing reuses the dialog with the existing item, whose id keeps it from being added
	    	// a second time.
	    	showAddEditDialog(_items.get(info.position));
	    	break;
	    case R.id.context_menu_remove:
	    	// One item is wrapped in a list so it goes through the same confirmation path as a
	    	// bulk removal.
	    	ArrayList<BasicCrudItem<T>> itemList = new ArrayList<BasicCrudItem<T>>();
	    	itemList.add(_items.get(info.position));
	    	alertRemove(itemList);	    	
	    }
	    
	    // The superclass result is returned even after the selection has been handled here.
	    return super.onContextItemSelected(item);
	}
	
	public void alertRemove(final ArrayList<BasicCrudItem<T>> list) {
		Utils.showMessageYesNo(
    			BasicCrudView.this,
    			getString(R.string.basic_crud_delete_item_question),
    			new DialogInterface.OnClickListener() {				
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The subclass removes the items from storage first, then they leave the
						// in-memory list; removeAll matches entries by equals.
						removeItems(list);
						_items.removeAll(list);
						TextView tv = (TextView)findViewById(R.id.noItemsText);
						if (_items.size() <= 0)
							tv.setVisibility(View.VISIBLE);
						else tv.setVisibility(View.GONE);
						_adapter.notifyDataSetChanged();	    						
					}
		});
	}
	
	/**
	 * Checked items are collected in current display order, which is the sorted order.
	 */
	public ArrayList<BasicCrudItem<T>> getSelectedItems() {
		ArrayList<BasicCrudItem<T>> list = new ArrayList<BasicCrudItem<T>>();
		for (BasicCrudItem<T> item : _items) {
			if (item.isChecked())
				list.add(item);
		}
		return list;
	}	
	
	/**
	 * Adapter that renders each BasicCrudItem with a layout chosen by its type and draws a check
	 * image that follows the item's checked flag.
	 */
	static class BasicCrudViewAdapter<T extends Parcelable> extends BaseAdapter {
			
		 private ArrayList<BasicCrudItem<T>> _items;
		 
		 /**
		  * Cache the LayoutInflater to avoid asking for a new one each time.
		  */
		 private LayoutInflater _inflater;
		 private int _resourceCheckOff;
		 private int _resourceCheckOn;
		 

		public BasicCrudViewAdapter(Context context,
	    		ArrayList<BasicCrudItem<T>> items) {
			_items = items;
			_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// The check-off and check-on drawables are read from the app theme attributes, falling
			// back to 0 when an attribute is not defined.
			TypedArray typedArray = context.getTheme().obtainStyledAttributes(R.style.AppTheme,
		 			 new int[] {R.attr.ImageCheckOff, R.attr.ImageCheckOn});        
	         _resourceCheckOff = typedArray.getResourceId(0, 0);
	         _resourceCheckOn = typedArray.getResourceId(1, 0);
	         typedArray.recycle();
		}
		 
		
		public LayoutInflater getInflater() {
			return _inflater;
		}
		 
		@Override
		public int getCount() {
			return _items.size();			
		}

		@Override
		public Object getItem(int position) {
			return _items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// The type ordinal picks the row layout, so recycled views are only reused for rows of
			// the same type; getViewTypeCount must therefore exceed every ordinal.
			return _items.get(position).getItemType().ordinal();
		}
		
		@Override
		public int getViewTypeCount() {
			return BasicItemType.size;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
		    

		     final BasicCrudItem<T> item = (BasicCrudItem<T>)getItem(position);			 

			// A layout is inflated only when no recycled view arrives; a recycled view already
			// holds its ViewHolder in its tag.
			if (convertView == null) {

			         holder = new ViewHolder(); 
					
					 switch (getItemViewType(position)) {
			         case 0:        	 
			        	 convertView = getInflater().inflate(R.layout.row_free_text, null);
			        	 holder.textView = (TextView) convertView.findViewById(R.id.free_text_description);
			        	 break;
			         case 1:        	 
			        	 convertView = getInflater().inflate(R.layout.row_basic_crud, null);
			        	 holder.checkBoxView = (ImageView) convertView.findViewById(R.id.itemCheckBox);
			        	 // The listener reads its item from the view's tag, which is rebound on
			        	 // every getView call, so one listener stays correct as the view is
			        	 // recycled.
			        	 holder.checkBoxView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								((BasicCrudItem<T>)v.getTag()).invertChecked();
								notifyDataSetChanged();
							}
						});
			        	 holder.textView = (TextView) convertView.findViewById(R.id.itemText);
			        	 holder.imageView = (ImageView) convertView.findViewById(R.id.itemImageView);
			        	 holder.imageView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Tapping the row image asks for a context menu, so a long press
								// is not the only way to open it.
								v.showContextMenu();										
							}
						});
			             break;
			         case 2:   	 
			        	 convertView = getInflater().inflate(R.layout.row_basic_crud_description, null);
			        	 holder.checkBoxView = (ImageView) convertView.findViewById(R.id.itemCheckBox);
			        	 holder.checkBoxView.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								((BasicCrudItem<T>)v.getTag()).invertChecked();
								notifyDataSetChanged();
							}
						});
			        	 holder.textView = (TextView) convertView.findViewById(R.id.itemText);
			        	 holder.descriptionTextView = (TextView) convertView.findViewById(R.id.itemDescriptionText);				        	
			        	 holder.imageView = (ImageView) convertView.findViewById(R.id.itemImageView);
			        	 // This layout may lack the image view, hence the null check before
			        	 // attaching the listener.
			        	 if (holder.imageView != null)
			        		 holder.imageView.setOnClickListener(new OnClickListener() {
			        			 @Override
			        			 public void onClick(View v) {
			        				 v.showContextMenu();										
			        			 }
			        		 });
			             break;        
			         }    
				 				 
			         convertView.setTag(holder);
			     }
			     else holder = (ViewHolder)convertView.getTag();
	
			     // The row text comes from toString rather than getTitle.
			     holder.textView.setText(item.toString());
			     
			     if (holder.descriptionTextView != null)
			    	 holder.descriptionTextView.setText(item.getDescription());
			     
			     
			     if (holder.imageView != null)
						holder.imageView.setTag(item);
			     
			     // The check image is set on every bind because a recycled view still shows the
			     // previous item's state.
			     if (holder.checkBoxView != null) {
			    	 holder.checkBoxView.setTag(item);
			    	 if (item.isChecked())
			    		 holder.checkBoxView.setImageResource(_resourceCheckOn);
			    	 else
			    		 holder.checkBoxView.setImageResource(_resourceCheckOff);
			     }

		    return convertView;
	    } 
		
	    /**
	     * Each field stays null when the inflated layout has no matching view, which getView
	     * checks before binding.
	     */
	    static class ViewHolder {
	        public TextView textView;
	        public ImageView imageView;
	        public ImageView checkBoxView;	        
	        public TextView descriptionTextView;
	    }
	}
	
	/**
	 * Subclass hook that fills the list through getItems on a fresh start; it is not called when
	 * the list comes from saved state.
	 */
	public abstract void loadItems();
	/**
	 * Subclass hook called after an add or edit is confirmed, with the item's new title already
	 * set.
	 */
	public abstract void saveItem(BasicCrudItem<T> item);
	/**
	 * Subclass hook called after removal is confirmed, before the items leave the in-memory list.
	 */
	public abstract void removeItems(ArrayList<BasicCrudItem<T>> removedItems);	
		
}
