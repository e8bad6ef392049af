package com.norvolix.android.aresmarketlist.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.norvolix.android.aresmarketlist.R;
import com.norvolix.android.aresmarketlist.util.Utils;

import java.util.Locale;

/**
 * Base of the app's screens: applies the chosen theme and the "force_english_language" setting
 * before the screen is built, and loads the ad banner of the layout.
 */
public class BaseFragmentActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		applySettings(this);
		super.onCreate(savedInstanceState);
	}

	public void ConfigureAdmob() {
		configureAdmob(this);
	}

	/** Sets the theme and, when English is forced, the English locale; before super.onCreate. */
	static void applySettings(Activity activity) {
		Utils.setAppTheme(activity);
		if (PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("force_english_language", false)) {
			Configuration config = activity.getResources().getConfiguration();
			config.locale = Locale.ENGLISH;
			activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());
		}
	}

	/** Loads an ad request into the layout's banner, where the layout has one. */
	static void configureAdmob(Activity activity) {
		AdView adView = (AdView) activity.findViewById(R.id.adView);
		if (adView != null)
			adView.loadAd(new AdRequest());
	}
}
