/*
 * Settings screen built from the preferences XML. It applies the app theme before creating the
 * screen and records the row theme it opened with. It watches shared preferences while alive and
 * closes itself in two cases: the row theme moves between light and dark, or the force-English
 * setting changes. The credits and about entries open their own dialogs.
 */
package com.norvolix.android.aresmarketlist.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.norvolix.android.aresmarketlist.R;
import com.norvolix.android.aresmarketlist.util.Utils;


public class PreferenceView extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener  {

	private String _oldTheme;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The theme is applied before super.onCreate so the screen is built with it.
		Utils.setAppTheme(this);
		super.onCreate(savedInstanceState);

		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		
		TextView tvTitle = (TextView) LayoutInflater.from(this).inflate(R.layout.title_view, null);
		getSupportActionBar().setCustomView(tvTitle, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		
		tvTitle.setText(R.string.app_name);
		
		// Read before the preference screen loads, so it holds the theme the screen opened with;
		// "light_red" is the default when unset.
		_oldTheme = PreferenceManager.getDefaultSharedPreferences(this).getString("row_theme", "light_red");
		
		addPreferencesFromResource(R.xml.preferences);
				
		// Registered here and unregistered in onDestroy, so change callbacks stop once the screen
		// is gone.
		PreferenceManager.getDefaultSharedPreferences(this)
	    .registerOnSharedPreferenceChangeListener(this);
		
		
		Preference prefCredits = findPreference("credits");
		// Shows the credits text in a dialog whose OK button only closes it. Returning true marks
		// the click as handled.
		prefCredits.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Context ctx = PreferenceView.this;
			    AlertDialog alertDialog = new AlertDialog.Builder(PreferenceView.this).create();
			    alertDialog.setTitle(ctx.getText(R.string.pref_credits_title));
			    String msg = (String)ctx.getText(R.string.pref_credits_info);
			    alertDialog.setMessage(msg);
			    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, ctx.getText(R.string.ok_text), 
			            new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int which) {
			       } });
			    alertDialog.show();
			    return true;
			}
		});
		
		Preference prefAbout = findPreference("about");
		prefAbout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Utils.showAbout(PreferenceView.this);
				return true;
			}
		});
		

	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this)
	    .unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
		// Only a light/dark switch closes the screen. Going from "light_red" to "dark_blue" maps
		// "light" to "dark" and finishes. Going from "light_red" to "light_blue" stays open.
		if (key.equals("row_theme")) {
			String theme = sharedPreferences.getString("row_theme", "light");
			
			if (!getDarkLightTheme(_oldTheme).equals(getDarkLightTheme(theme))) {
				// Exit from PreferenceView
				finish();
			}
			
		}
		
		// Any change to this key closes the screen, whatever the new value.
		if (key.equals("force_english_language")) {
				// Exit from PreferenceView
				finish();
			
		}
		
	}
	/**
	 * "light" is tested first, so a name containing both words counts as light. A name containing
	 * neither also counts as light.
	 */
	private String getDarkLightTheme(String theme) {
		String ret = "light";
		if (theme.contains("light"))
			ret = "light";
		else if (theme.contains("dark"))
			ret = "dark";
		
		return ret;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
	
		// Returns true for every menu item, including ones this screen does not handle.
		return true;
	}

}
