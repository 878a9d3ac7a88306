/*
 * Holds the app's shared string and int constants: preference keys, request parameter names, extra
 * names, item status words and result codes. Util reads the email, device-token and device-active
 * keys and the scan-dialog flag from the default SharedPreferences under these names. Changing one
 * of those values means anything already stored under the old name is no longer found.
 */
package com.util;

public final class Const {
	// Keys
	public static final String KEY_DEVICE_TOKEN = "DEVICE_TOKEN";
	/**
	 * Read by Util.getEmail. Parser.ParseUserInfo copies that value into User.email and uses an
	 * empty string when nothing is stored under this key.
	 */
	public static final String KEY_EMAIL_ADDRESS = "EMAIL_ADDRESS";
	/**
	 * Stored as a boolean. Util.getActiveDevice returns false when this key has never been
	 * written.
	 */
	public static final String KEY_IS_DEVICE_ACTIVE = "DEVICE_ACTIVE";
	public static final String KEY_PHONE_NUMBER = "PHONE_NUMBER";
	public static final String KEY_COUNTRY_NAME = "country name key";
	public static final String KEY_PROVINCE_NAME = "province name key";
	public static final String KEY_CITY_NAME = "city name key";

	// URL parameter names
	public static final String EMAIL_PARAM_NAME = "email";
	/**
	 * Parser reads response fields named "id", "quality", "price", "city", "country" and "phone"
	 * as literal strings, not through these constants, so renaming a value here does not change
	 * what Parser looks up.
	 */
	public static final String ID_PARAM_NAME = "id";
	public static final String STATUS_PARAM_NAME = "status";
	public static final String AUTHOR_PARAM_NAME = "author";
	public static final String TITLE_PARAM_NAME = "title";
	public static final String ISBN_PARAM_NAME = "isbn";
	public static final String QUALITY_PARAM_NAME = "quality";
	public static final String PRICE_PARAM_NAME = "price";
	public static final String COUNTRY_PARAM_NAME = "country";
	public static final String PROVINCE_STATE_PARAM_NAME = "province_state";
	public static final String CITY_PARAM_NAME = "city";
	public static final String LATITUDE_PARAM_NAME = "lat";
	public static final String LONGITUDE_PARAM_NAME = "lon";
	public static final String PHONE_PARAM_NAME = "phone";
	public static final String REFERRED_PARAM_NAME = "referred";
	public static final String DEVICE_ID_PARAM_NAME = "device";
	public static final String TOKEN_PARAM_NAME = "token";
	
	// Intent names
	public static final String ACTION = "ACTION";
	public static final String BOOK_ISBN = "BOOK_ISBN";
	public static final String BOOK_TITLE_SEARCH = "BOOK_TITLE_SEARCH";
	public static final String BOOK_AUTHOR_SEARCH = "BOOK_AUTHOR_SEARCH";
	public static final String BOOK_BUYERS_NUMBER = "BOOK BUYERS NUMBER";
	public static final String BOOK_PRICE = "BOOK_PRICE";
	public static final String BOOK_CONDITION = "BOOK_CONDITION";
	
	// SaleItem status and action names
	public final static int BUY = 2;
	public final static int SELL = 1;
	public static final String ITEM_STATUS_SOLD_DB = "sold";
	public static final String ITEM_STATUS_REMOVED_DB = "removed";
	public static final String ITEM_STATUS_UPDATE_DB = "update";
	public static final String ITEM_STATUS_FOUND_DB = "found";

	
	// Other constants
	public final static int ERROR_NEW_USER = -1;
	/**
	 * Both error codes are negative, while NEW_USER and EXISTING_USER are 0 and 1, so a single int
	 * can carry either a failure or a user kind, and any value below zero is a failure.
	 */
	public final static int ERROR_ACTIVATE_DEVICE = -2;
	public final static int NEW_USER = 0;
	public final static int EXISTING_USER = 1;
	public final static int LOCATION_INTENT = 99;
	/**
	 * Also used as a preference key: Util.getShowDialogScan reads it as a boolean that defaults to
	 * false.
	 */
	public static final String SHOW_SCAN_DIALOG = "SHOW_SCAN_DIALOG";
	public static final String USER_INFO_TITLE = "USER_INFO_TITLE";
	
	/**
	 * Names like these can be passed as the dialog argument of Util.setHideShowDialog and
	 * Util.gettHideShowDialog, which keep one boolean per name that starts out false.
	 */
	public static final String DIALOG_POST_BOOK_TUTORIAL = "DIALOG_POST_BOOK_TUTORIAL";
	public static final String DIALOG_BUY_BOOK_TUTORIAL = "DIALOG_BUY_BOOK_TUTORIAL";
	public static final String DIALOG_REQUEST_TUTORIAL = "DIALOG_REQUEST_TUTORIAL";
	public static final String DIALOG_SEARCH_BOOK_TUTORIAL = "DIALOG_SEARCH_BOOK_TUTORIAL";
	public static final String DIALOG_SELL_BOOK_TUTORIAL = "DIALOG_SELL_BOOK_TUTORIAL";
	public static final String DIALOG_GROWING_NETWORK = "DIALOG_GROWING_NETWORK";


}
