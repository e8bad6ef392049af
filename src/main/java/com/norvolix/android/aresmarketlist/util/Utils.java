/*
 * Static helpers used across the app: reading the currency and theme preferences, copying files,
 * converting dates and numbers to and from strings, and showing simple alert dialogs. Date
 * conversion uses one fixed pattern in both directions, so a string written by convertDateToString
 * parses back with convertStringToDate. showRateAppMessage keeps a small state under one key in
 * the activity's private preferences to decide whether to show a rate prompt.
 */
package com.norvolix.android.aresmarketlist.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import com.norvolix.android.aresmarketlist.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {
	
	/** Gets the currency symbol */
	public static String getCurrencySymbol(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to "$" when the user has not picked a currency.
		return settings.getString("currency", "$");
	}
	
	/** Copy File */
	public static void copyFile(File src, File dst) throws IOException {
		// Opened before the try, so if the source is missing the FileNotFoundException propagates
		// and there is nothing to close.
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = null;
		try {
			outChannel = new FileOutputStream(dst).getChannel();
			// Copies from position 0 through the source's full size into the destination channel.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	    
	}
	
	public static Date convertStringToDate(String date) {
		// A null or unparseable string yields the current time.
		return convertStringToDate(date, new Date());
	}


    public static double convertStringToDouble(String numberStr, double defaultValue) {

        double ret = 0.0d;

        try {
            // Comma decimal separators are accepted: "3,5" becomes "3.5" and parses to 3.5, while
            // text such as "abc" returns defaultValue. Only NumberFormatException is handled here.
            String textConv = numberStr.replace(',', '.');
            ret = Double.parseDouble(textConv);
        } catch (NumberFormatException nfe){
            ret = defaultValue;
        }

        return ret;
    }
	
	/** Convert date string */
	public static Date convertStringToDate(String date, Date defaultValue) {
		Date ret = defaultValue;
		
		// Same fixed pattern as convertDateToString; a new formatter is made on each call, so no
		// formatter is shared between callers.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Null input and parse failures both leave defaultValue as the result.
		if (date != null) {
			try {												
				ret = dateFormat.parse(date);
			} catch (ParseException e) {		
			} 
		}
		
		return ret;
	}
	
	/** Convert date to string */
	public static String convertDateToString(Date date) {
		String ret = "";
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// A null date gives an empty string.
		if (date != null) {
			try {												
				ret = dateFormat.format(date);
			} catch (Exception e) {		
			} 
		}
		return ret;
	}
	
	/** Set App Theme */
    public static void setAppTheme(Context context) {
    	String theme = PreferenceManager.getDefaultSharedPreferences(context).getString("row_theme", "light");
    	// Any value other than "dark", including an unknown one, gets the light theme.
    	if (theme.equals("light")) {
        	context.setTheme(R.style.Theme_Light);
        } else if (theme.equals("dark")) {
        	context.setTheme(R.style.Theme_Dark);
        } else {
        	context.setTheme(R.style.Theme_Light);
        }

        // tint the system bars to match the theme
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat on, the context must be an Activity, or this cast throws
            // ClassCastException.
            Activity activity = (Activity)context;
            SystemBarTintManager tintManager = new SystemBarTintManager(activity);
            // enable status bar tint
            tintManager.setStatusBarTintEnabled(true);
            // enable navigation bar tint
            tintManager.setNavigationBarTintEnabled(true);

            // The bar colours follow the same choice as the theme: "dark" gets the dark pair, and
            // every other value gets the light pair.
            if (theme.equals("dark")) {
                tintManager.setStatusBarTintColor(Color.parseColor("#161a16"));
                tintManager.setNavigationBarTintColor(Color.parseColor("#2c2f2c"));
            } else {
                tintManager.setStatusBarTintColor(Color.parseColor("#8097a8"));
                tintManager.setNavigationBarTintColor(Color.parseColor("#d0d7e1"));
            }
        }
    }
    
    /** Show About Dialog */
    public static void showAbout(Context context) {
    	AlertDialog alertDialog = new AlertDialog.Builder(context).create();  		
		alertDialog.setTitle(context.getText(R.string.about_title));
		
		PackageManager manager = context.getPackageManager();
		String msg = (String)context.getText(R.string.about_message);
		try {
			// Puts the installed version name in place of the "x.x.x" placeholder; if the package
			// lookup fails, the placeholder stays.
			msg = msg.replace("x.x.x", manager.getPackageInfo(context.getPackageName(), 0).versionName);			
		} catch (PackageManager.NameNotFoundException e) {}
		
		alertDialog.setMessage(msg);		
		alertDialog.setIcon(R.drawable.icon);		
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,context.getText(R.string.ok_text),
				new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						// not implemented
						
					}
				});
		alertDialog.show();
    }
    
	/** Show alert message */
	public static void showMessage(Context context, String message) {
		AlertDialog alert = new AlertDialog.Builder(context).create();
		
		alert.setTitle(context.getString(R.string.alert_title_text));
		alert.setMessage(message);
		
		alert.setButton(DialogInterface.BUTTON_POSITIVE,
						context.getString(R.string.ok_text),
				new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						// not implemented
						
					}
				});
		alert.show();

	}
	
	/**
	 * The caller's listener handles OK; cancel only closes the dialog.
	 */
	public static void showMessageYesNo(Context context, String message, DialogInterface.OnClickListener listenerOkButton) {
		AlertDialog alert = new AlertDialog.Builder(context).create();
		
		alert.setTitle(context.getString(R.string.alert_title_text));
		alert.setMessage(message);
		
		alert.setButton(DialogInterface.BUTTON_POSITIVE,
						context.getString(R.string.ok_text),
						listenerOkButton);

		alert.setButton(DialogInterface.BUTTON_NEGATIVE,
						context.getString(R.string.cancel_text),
				new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						// not implemented
						
					}
				});

		alert.show();		
		
	}



    public static void showRateAppMessage(final Activity activity) {
        final SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
        // date_install holds a timestamp, -1 when it was never set, or -2 once the user has rated
        // or declined, which stops the prompt for good.
        long dateInstall = sharedPref.getLong("date_install", -1);

        // The first call only records the current time, so the prompt never appears on that call.
        if (dateInstall == -1) { //  Set current date
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong("date_install", System.currentTimeMillis());
            editor.commit();
        } else if (dateInstall != -2) {

            long currDate = System.currentTimeMillis();
            long diffTime = currDate - dateInstall;

            // Two days in milliseconds: 24 * 1000 * 60 * 60 * 2 = 172,800,000.
            long diff2Days = 24 * 1000 * 60 * 60 * 2;

            // Example: a start time 50 hours ago gives 180,000,000 ms, over the limit, so the
            // prompt shows; at 47 hours it does not.
            if (diffTime > diff2Days){  // two days after

                final AlertDialog alert = new AlertDialog.Builder(activity).create();

                alert.setTitle(activity.getString(R.string.alert_title_text));

                alert.setMessage(activity.getString(R.string.pref_rate_app_summary));

                alert.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.rate_it_button),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                Intent marketIntentSl = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.norvolix.android.aresmarketlist"));
                                activity.startActivity(marketIntentSl);

                                SharedPreferences.Editor editor = sharedPref.edit();
                                // -2 marks the prompt as done, so later calls skip it.
                                editor.putLong("date_install", -2);
                                editor.commit();
                                alert.dismiss();
                            }
                        });

                alert.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.remind_later_button),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                SharedPreferences.Editor editor = sharedPref.edit();
                                // Resets the start time, so the prompt comes back two days from
                                // now.
                                editor.putLong("date_install", System.currentTimeMillis());
                                editor.commit();
                                alert.dismiss();
                            }
                        });

                alert.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.no_thanks_button),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                SharedPreferences.Editor editor = sharedPref.edit();
                                // Declining stores -2 as well, the same as rating.
                                editor.putLong("date_install", -2);
                                editor.commit();
                                alert.dismiss();
                            }
                        });

                alert.show();
            }
        }
    }
}
