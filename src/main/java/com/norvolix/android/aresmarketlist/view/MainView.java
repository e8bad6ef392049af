/*
 * Hosts one of three fragments in the main container, chosen from the action bar's list
 * navigation, and provides the app menu for managing categories, products, markets and the
 * database, settings, store pages and about. The chosen position is saved as "last_item" and
 * selected again after recreation. Screens whose results a fragment needs are started through the
 * current fragment, so the result reaches that fragment's onActivityResult. When no fragment is
 * set yet, the activity starts them itself.
 */
package com.norvolix.android.aresmarketlist.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.norvolix.android.aresmarketlist.R;
import com.norvolix.android.aresmarketlist.util.Utils;

public class MainView extends BaseFragmentActivity implements ActionBar.OnNavigationListener { 

	/**
	 * These codes are read by the receiving fragment: MainFragment treats 1 as preferences and
	 * reloads its lists for the others.
	 */
	private static int PREFS_ACTIVITY = 1;
	private static int MANAGE_DB_ACTIVITY = 5;
	private static int BASIC_CRUD_ACTIVITY = 6;
	/**
	 * Value keys at the same positions as the labels shown in the navigation spinner.
	 */
	private String[] _actionMenuItems;
	private SherlockFragment _currentFragment;
	private int _currentFragmentItem;  
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.main_view);
    	
    	_actionMenuItems = getResources().getStringArray(R.array.actionBarMenuItemsValues);
    	
		ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(
			getSupportActionBar().getThemedContext(),
		    R.array.actionBarMenuItems,
		    R.layout.sherlock_spinner_item);
		    
        list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

	    // Show the list menu in the action bar.
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        getSupportActionBar().setListNavigationCallbacks(list, this);
        
        // Title disabled
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Up navigation disabled
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        
        ConfigureAdmob();
        
        if (savedInstanceState != null && savedInstanceState.containsKey("last_item")) {
        	int item = savedInstanceState.getInt("last_item");
        	// Selecting the restored position runs onNavigationItemSelected. It finds the restored
        	// fragment and keeps it.
        	getSupportActionBar().setSelectedNavigationItem(item);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    	outState.putInt("last_item", _currentFragmentItem);
    	super.onSaveInstanceState(outState);
    }
    
    @Override
	public boolean onCreateOptionsMenu(final Menu menu) {
    	
        getSupportMenuInflater().inflate(R.menu.ac_menu_main, menu);
        return super.onCreateOptionsMenu(menu);
        
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
    	// The superclass is called first and its return value is ignored.
    	super.onOptionsItemSelected(item);
    	Intent i;
    	Bundle b;
    	
        switch (item.getItemId()) {
    	case R.id.menu_manage_category:
    			i = new Intent(this, ManageCategoryView.class);
    			b = new Bundle();
    			b.putString("TITLE", this.getString(R.string.main_menu_manage_category));
    			i.putExtras(b);
    			// Started through the fragment so its onActivityResult sees the result and reloads
    			// its data.
    			if (_currentFragment != null)
    				_currentFragment.startActivityForResult(i, BASIC_CRUD_ACTIVITY);
    			else
    				this.startActivityForResult(i, BASIC_CRUD_ACTIVITY);
    		break;
    	case R.id.menu_manage_product:
    			i = new Intent(this, ManageProductView.class);
    			b = new Bundle();
    			b.putString("TITLE", this.getString(R.string.main_menu_manage_product));
    			i.putExtras(b);
    			if (_currentFragment != null)
    				_currentFragment.startActivityForResult(i, BASIC_CRUD_ACTIVITY);
    			else
    				this.startActivityForResult(i, BASIC_CRUD_ACTIVITY);
    		break;
    	case R.id.menu_rate_app:
    			// Store pages open with a plain view intent, and no result is expected.
    			Intent marketIntentMl = new Intent (Intent.ACTION_VIEW , 
    				Uri.parse("https://play.google.com/store/apps/details?id=com.norvolix.android.aresmarketlist")); 
    			this.startActivity(marketIntentMl);
    		break;
    	case R.id.menu_buy_pro_version:
    			Intent marketIntentSl = new Intent (Intent.ACTION_VIEW , 
    				Uri.parse("https://play.google.com/store/apps/details?id=com.norvolix.android.aresshoppinglist")); 
    			this.startActivity(marketIntentSl);
    		break;
    	case R.id.menu_settings:
    			showPreference();
    		break;
    	case R.id.menu_manage_database:
    			showManageDb();
    		break;
    	case R.id.menu_manage_market:
    			i = new Intent(this, ManageMarketView.class);
    			b = new Bundle();
    			b.putString("TITLE", this.getString(R.string.main_menu_manage_market));
    			i.putExtras(b);
    			if (_currentFragment != null)
    				_currentFragment.startActivityForResult(i, BASIC_CRUD_ACTIVITY);
    			else
    				this.startActivityForResult(i, BASIC_CRUD_ACTIVITY);
    		break;
    	case R.id.menu_about:
    			Utils.showAbout(this);
    		break;
    	default:
	        // Unhandled ids return false so other handlers can take the item.
	        return false;
    	}
		return true;
	}
    
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		
		// No fragment transaction is attempted once the activity is finishing.
		if (!this.isFinishing()) {
			// Entries are matched through the value array at the same position as the displayed
			// array, so both arrays must stay in the same order. A value not listed here keeps the
			// current fragment.
			// A fragment restored with a recreated activity is the entry's fragment already, so it
			// stays with its saved state.
			_currentFragment = (SherlockFragment) getSupportFragmentManager().findFragmentById(R.id.mainViewContainer);
			if (_actionMenuItems[itemPosition].equals("shopping_list") && !(_currentFragment instanceof MainFragment)) { 
			    _currentFragment = new MainFragment();
			    getSupportFragmentManager()
			    		.beginTransaction()
			    		.replace(R.id.mainViewContainer, _currentFragment)
			    		.commit();
			}
			
			if (_actionMenuItems[itemPosition].equals("history") && !(_currentFragment instanceof HistoryFragment)) { 
			    _currentFragment = new HistoryFragment();
			    getSupportFragmentManager()
			    		.beginTransaction()
			    		.replace(R.id.mainViewContainer, _currentFragment)
			    		.commit();
			}
			
			if (_actionMenuItems[itemPosition].equals("report") && !(_currentFragment instanceof ReportFragment)) { 
			    _currentFragment = new ReportFragment();
			    getSupportFragmentManager()
			    		.beginTransaction()
			    		.replace(R.id.mainViewContainer, _currentFragment)
			    		.commit();
			}
			// Recorded even when the fragment did not change, because this is the value saved as
			// "last_item".
			_currentFragmentItem = itemPosition;
		}
		
		return true;
	}   
	
	/**
	 * Code 5 matches none of MainFragment's named codes, so that fragment reloads its lists when
	 * this screen closes.
	 */
	private void showManageDb() {
		
		Intent i = new Intent(this, ManageDbView.class);

		if (_currentFragment != null)
			_currentFragment.startActivityForResult(i, MANAGE_DB_ACTIVITY);
		else
			this.startActivityForResult(i, MANAGE_DB_ACTIVITY);
	}
	
	/**
	 * Code 1 matches MainFragment's PREFS_ACTIVITY, so on return that fragment compares tax, theme
	 * and language to decide between reloading and restarting.
	 */
	private void showPreference() {

		Intent i = new Intent(this, PreferenceView.class);
		
		if (_currentFragment != null)
			_currentFragment.startActivityForResult(i, PREFS_ACTIVITY);
		else
			this.startActivityForResult(i, PREFS_ACTIVITY);
	}
	
}
