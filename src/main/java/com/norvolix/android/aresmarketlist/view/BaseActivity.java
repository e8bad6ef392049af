package com.norvolix.android.aresmarketlist.view;

import android.app.Activity;
import android.os.Bundle;

/**
 * Plain Activity base with the same theme, language and ad banner as BaseFragmentActivity.
 */
public class BaseActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		BaseFragmentActivity.applySettings(this);
		super.onCreate(savedInstanceState);
	}

	public void ConfigureAdmob() {
		BaseFragmentActivity.configureAdmob(this);
	}
}
