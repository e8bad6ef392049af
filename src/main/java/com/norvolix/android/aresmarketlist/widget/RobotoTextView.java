package com.norvolix.android.aresmarketlist.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norvolix.android.aresmarketlist.util.FontUtils;

/**
 * TextView that can take one of the Roboto fonts of FontUtils.
 */
public class RobotoTextView extends TextView {

	public RobotoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** fontType is one of FontUtils.FontTypes; systems from SDK_MIN_VERSION on keep their own font. */
	public void setFont(String fontType) {
		if (Build.VERSION.SDK_INT < FontUtils.SDK_MIN_VERSION)
			FontUtils.setRobotoFont(getContext(), this, fontType);
	}
}
