/*
 * Static helpers around the app's default SharedPreferences, plus email and number checks, a
 * device id lookup and a shared image loader. The preferences handle is cached in a static field
 * by the first call that needs it, using the Context that call passes, and every later accessor
 * reuses it. Keys come from Const, except for the dialog flags, whose key is the caller's string.
 */
package com.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.regex.Pattern;

public class Util {
	private static SharedPreferences sharedPref; // Used to access app SharedPreferences
	// Regex matching patterns
	public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

	public static boolean checkEmail(String email) {
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}

	public static String getEmail(Context context)
	{
		if (sharedPref==null) {
			sharedPref=PreferenceManager.getDefaultSharedPreferences(context);
		}
		return sharedPref.getString(Const.KEY_EMAIL_ADDRESS,null);
	}

	public static String getDeviceToken(Context context)
	{
		if (sharedPref==null)
			sharedPref=PreferenceManager.getDefaultSharedPreferences(context);

		return sharedPref.getString(Const.KEY_DEVICE_TOKEN,null);
	}

	public static Boolean getActiveDevice(Context context)
	{
		if (sharedPref==null)
			sharedPref=PreferenceManager.getDefaultSharedPreferences(context);

		return sharedPref.getBoolean(Const.KEY_IS_DEVICE_ACTIVE,false);
	}

	public static void setActiveDevice(Context context,Boolean value){
		if (sharedPref==null)
			sharedPref=PreferenceManager.getDefaultSharedPreferences(context);

		SharedPreferences.Editor prefsEditor = sharedPref.edit();

		prefsEditor.putBoolean(Const.KEY_IS_DEVICE_ACTIVE,value);

		// commit writes to storage before returning.
		prefsEditor.commit();
	}

	public static Boolean getShowDialogScan(Context context) {
		if (sharedPref==null) {
			sharedPref=PreferenceManager.getDefaultSharedPreferences(context);
		}
		return sharedPref.getBoolean(Const.SHOW_SCAN_DIALOG,false);
	}
	
	
	public static void setHideShowDialog(Context context, String dialog){
		if (sharedPref==null)
			sharedPref=PreferenceManager.getDefaultSharedPreferences(context);
		
		// Only ever stores true, so this class cannot clear a flag once it is set.
		// gettHideShowDialog returns false for the name until then.
		sharedPref.edit().putBoolean(dialog, true).commit();
		
	}
	
	public static Boolean gettHideShowDialog(Context context, String dialog){
		if (sharedPref==null)
			sharedPref=PreferenceManager.getDefaultSharedPreferences(context);
		
		return sharedPref.getBoolean(dialog, false);
	}
	
	
	public static String getDeviceId(Context context)
	{
		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		// Needs the phone-state permission and may return null on devices without telephony.
		return telephonyManager.getDeviceId();
	}

	public static ImageLoader imageLoader;

	/**
	 * Must run before getImageLoader's result is used, since until then the static field is null.
	 */
	public static void initImageLoader(Context context) {
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(context));	
	}

	public static ImageLoader getImageLoader() {
		return imageLoader;
	}

	public static boolean isNumeric(String str)  
	{  
		try  
		{  
			// Any string Double.parseDouble accepts counts as numeric, so " 3.5", "1e3" and "NaN"
			// give true and "" gives false. Only NumberFormatException is caught, so null throws.
			Double.parseDouble(str);  
		}  
		catch(NumberFormatException nfe)  
		{  
			return false;  
		}  
		return true;  
	}
}
