/*
 * Resolves the device's city, province or state and country from a location fix and keeps them in
 * shared static fields. startLocationLookup must run first: it stores the application context,
 * then either geocodes a last known fix at once or registers a listener whose first fix does so,
 * loading the saved names meanwhile. Each fix goes to GetLocationAddress, which sets the static
 * lat and lon and queries the geocoder over HTTP on a background thread. Back on the main thread
 * it capitalizes the names, saves them to default shared preferences and messages the handler
 * given to setupHandler.
 */
package com.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The case changes below use the default locale, which this suppression covers.
 */
@SuppressLint("DefaultLocale")
public class UtilLocation {

	/**
	 * Obtained from the first context passed in and reused by every static method after that.
	 */
	public static LocationManager locManager;
	/**
	 * Created once by createListener and registered with both providers, so the first fix from
	 * either one unregisters both.
	 */
	public static LocationListener listener;
	/**
	 * Application context rather than the Activity; GetLocationAddress reads it when saving, so
	 * startLocationLookup must have run first.
	 */
	public static Context mContext;

	/**
	 * Receives an empty message with what 0 after each successful lookup; when it is null, nothing
	 * is notified.
	 */
	public static Handler mainScreenHandler;

	/**
	 * The names are capitalized after a lookup, lowercase while a reply is being parsed, and the
	 * literal string "null" when loaded from preferences that hold nothing.
	 */
	public static String cityName = null;
	public static String countryName = null;
	public static String provinceStateName = null;
	/**
	 * Written by each GetLocationAddress constructor and read by getLocationInfo to build the
	 * request, so they hold the fix of the most recently constructed task.
	 */
	public static double lat;
	public static double lon;

	// The geocoder's address; runs and tests point it at the replacement server
	public static String geocoderUrl = "https://maps.google.com/maps/api/geocode/json";

	public static void startLocationLookup(Activity context) {
		mContext = context.getApplicationContext();
		// A city that is already set, including one loaded from preferences on an earlier call,
		// skips the whole lookup.
		if (!hasLocation()) {
			// Initiate location manager
			if (locManager == null)
				locManager = (LocationManager) context
						.getSystemService(Context.LOCATION_SERVICE);
			// A last known fix starts geocoding directly, so no listener is registered in that
			// case.
			if (!hasKnownLocation()) {
				if (isNetworkOnline(context)) {
					createListener();
					// time parameters are in milliseconds, min distance in
					// meters
					locManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, 3, 0L, listener);
					// GPS asks for updates at least 6 ms and 100 m apart, against 3 ms and 0 m for
					// network; whichever provider delivers first wins because the listener then
					// removes itself.
					locManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 6, 100L, listener);
					// Saved names fill the fields while waiting for a fix; when nothing was saved,
					// they become the string "null", which hasLocation treats as no location.
					loadSavedLocation(context);
				} else {
					// Reached whenever the network provider is disabled, whatever the state of
					// GPS.
					UtilDialogs.showAskLocationEnable(context); // ask user to turn
															// location on
				}
			}
		}

	}

	/**
	 * The string "null" counts as missing because loadSavedLocation uses it as its default.
	 */
	public static Boolean hasLocation() {
		if (cityName != null && !cityName.equals("null"))
			return true;
		else
			return false;
	}

	public static void setupHandler(Handler mainActivityHandler) {
		mainScreenHandler = mainActivityHandler;
	}

	/**
	 * Reports only whether the network location provider is enabled, not whether any data
	 * connection exists.
	 */
	public static boolean isNetworkOnline(Context context) {
		if (locManager == null)
			locManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
		boolean isConnected = locManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		return isConnected;
	}

	/**
	 * GPS is preferred over network for the last fix. Geocoding runs asynchronously, so the names
	 * are not yet set when this returns true.
	 */
	private static boolean hasKnownLocation() {
		boolean hasKnownLocation = false;
		Location lastLoc = locManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (lastLoc == null) {
			lastLoc = locManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (lastLoc != null) {
			new GetLocationAddress(lastLoc).execute();
			hasKnownLocation = true;
		}
		return hasKnownLocation;
	}

	private static void loadSavedLocation(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		cityName = sharedPreferences.getString("city name key", "null");
		countryName = sharedPreferences.getString("country name key", "null");
		provinceStateName = sharedPreferences.getString("province name key",
				"null");
	}

	/**
	 * Kept across calls once created; on the first non-null fix it removes itself from all
	 * providers before geocoding, so one registration starts one task.
	 */
	private static void createListener() {
		if (listener == null) {
			listener = new LocationListener() {
				public void onLocationChanged(Location location) {
					if (location != null) {
						locManager.removeUpdates(this);
						// Turn on async task to get location address
						new GetLocationAddress(location).execute();
					}

				}

				public void onProviderDisabled(String provider) {
				}

				public void onProviderEnabled(String provider) {
				}

				public void onStatusChanged(String provider, int status,
						Bundle extras) {
				}
			};
		}
	}

	// Capitalize cityName, provinceName and countryName; a name the geocoder left out stays null
	private static void capitalizeLocationNames() {
		// Only the first character changes, for example "united states" becomes "United states".
		if (countryName != null)
			countryName = countryName.substring(0, 1).toUpperCase()
					+ countryName.substring(1);
		if (cityName != null)
			cityName = cityName.substring(0, 1).toUpperCase()
					+ cityName.substring(1);
		if (provinceStateName != null)
			provinceStateName = provinceStateName.substring(0, 1).toUpperCase()
					+ provinceStateName.substring(1);
	}

	// Location names in lowercase
	public static String getCityNameLowered() {
		if (cityName != null)
			return cityName.toLowerCase();
		else
			return null;
	}

	/**
	 * Gives the lowercase form whether or not capitalization has already run.
	 */
	public static String getCountryNameLowered() {
		if (countryName != null)
			return countryName.toLowerCase();
		else
			return null;
	}

	public static String getProvinceStateNameLowered() {
		if (provinceStateName != null)
			return provinceStateName.toLowerCase();
		else
			return null;
	}

	// ///////////////////////////////////////////////////////////
	// Class GetLocationAddress
	// ///////////////////////////////////////////////////////////

	private static class GetLocationAddress extends
			AsyncTask<Void, Void, Boolean> {

		/**
		 * Kept so that a retry geocodes the same fix.
		 */
		private Location mLocation;
		// A lookup that fails is tried again, up to this many times in all
		private int triesLeft = 3;

		public GetLocationAddress(Location location) {
			mLocation = location;
			lat = location.getLatitude();
			lon = location.getLongitude();
			Log.d("UtilLocation lat long", "lat:" + lat + " lon:" + lon);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// A missing key, an empty results array or a wrong value type raises JSONException and
			// returns false, which onPostExecute turns into a retry; the empty object that
			// getLocationInfo returns on failure fails the same way at "results".
			Boolean goOn = true;
			JSONObject jsonObj = getLocationInfo();

			try {
				// Only the first result is read.
				JSONObject result = jsonObj.getJSONArray("results")
						.getJSONObject(0);
				String location_string = result
						.getString("formatted_address");
				JSONArray listLocationObjects = result
						.getJSONArray("address_components");
				int listSize = listLocationObjects.length();
				for (int s = 0; s < listSize; s++) {
					JSONObject jLocation = listLocationObjects.getJSONObject(s);
					JSONArray locationTypes = jLocation.getJSONArray("types");
					int typesSize = locationTypes.length();
					// A component can carry several types, and a later component of the same type
					// overwrites an earlier one. Names are lowercased here and capitalized later
					// on the main thread.
					for (int t = 0; t < typesSize; t++) {
						if (locationTypes.getString(t).equals("locality")) {
							cityName = jLocation.getString("long_name")
									.toLowerCase();
						} else if (locationTypes.getString(t).equals(
								"administrative_area_level_1")) {
							provinceStateName = jLocation
									.getString("long_name").toLowerCase();

						} else if (locationTypes.getString(t).equals("country")) {
							countryName = jLocation.getString("long_name")
									.toLowerCase();

						}

					}

				}

				Log.d("test", "Location acquired! formattted address:"
						+ location_string);

			} catch (JSONException e) {
				goOn = false;
				Log.e("UtilLocation", e.getLocalizedMessage());

			}
			return goOn;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				capitalizeLocationNames();
				saveLocationToPreferences();
				if (mainScreenHandler != null)
					mainScreenHandler.sendEmptyMessage(0);
			} else if (--triesLeft > 0) {
				GetLocationAddress retry = new GetLocationAddress(mLocation);
				// Copied because every new task starts its counter at 3.
				retry.triesLeft = triesLeft;
				retry.execute();
			}

		}

		public JSONObject getLocationInfo() {

			HttpGet httpGet = new HttpGet(
					geocoderUrl + "?latlng="
							+ lat + "," + lon + "&sensor=true");
			HttpClient client = new DefaultHttpClient();
			HttpResponse response;
			StringBuilder stringBuilder = new StringBuilder();

			try {
				// Network and protocol errors are swallowed, which leaves the builder empty, so
				// the parse below fails and an empty object is returned.
				response = client.execute(httpGet);
				HttpEntity entity = response.getEntity();
				InputStream stream = entity.getContent();
				try {
					Reader reader = new InputStreamReader(stream, "UTF-8");
					int b;
					// Reads one UTF-8 character at a time until the end of the stream.
					while ((b = reader.read()) != -1) {
						stringBuilder.append((char) b);
					}
				} finally {
					stream.close();
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}

			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject = new JSONObject(stringBuilder.toString());
			} catch (JSONException e) {
				Log.e("UtilLocation", e.getLocalizedMessage());

			}

			return jsonObject;
		}

		private void saveLocationToPreferences() {
			// To access basic settings already saved
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(mContext);

			// Used to store the new settings
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// A name the reply lacked is saved as null.
			editor.putString("city name key", cityName).commit();
			editor.putString("country name key", countryName).commit();
			editor.putString("province name key", provinceStateName).commit();
		}
	}
}
