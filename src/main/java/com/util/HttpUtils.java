/*
 * Sends each server request by building its form pairs and passing them to one post method, which
 * returns the reply body as text. The public calls differ only in endpoint path and parameters.
 * params pairs names with values, its Context overload puts the saved email and token first, and
 * located adds place fields when UtilLocation has a location. serverUrl is a mutable static that
 * every call reads, so changing it redirects all later requests.
 */
package com.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Calls to the app's server. Each call posts its parameters as a form and returns the server's
 * JSON body, or an empty string when the server can't be reached, so the callers' JSON error paths
 * take over.
 */
public class HttpUtils {

	/**
	 * The server's address. Runs and tests point it at the replacement server on this machine.
	 */
	public static String serverUrl = "http://localhost:8080/";

	public static String searchTitleAuthor(String title, String author) {
		return post("search", params(Const.TITLE_PARAM_NAME, title, Const.AUTHOR_PARAM_NAME, author));
	}

	// The location lets the server answer for the user's area
	public static String buyISBN(String isbn) {
		return post("buy", located(params(Const.ISBN_PARAM_NAME, isbn)));
	}

	public static String sellISBN(String isbn) {
		return post("sell", located(params(Const.ISBN_PARAM_NAME, isbn)));
	}

	/**
	 * The token comes in as an argument here, unlike the calls that read the saved token through
	 * params(context, ...).
	 */
	public static String getMainInfo(String email, String deviceToken) {
		return post("main", params(Const.EMAIL_PARAM_NAME, email, Const.TOKEN_PARAM_NAME, deviceToken));
	}

	/**
	 * The id is converted to a string because every form value is text.
	 */
	public static String updateSale(Context context, int id, String status, String price, String quality) {
		return post("update_sale", params(context, Util.getEmail(context), Const.ID_PARAM_NAME, String.valueOf(id),
				Const.STATUS_PARAM_NAME, status, Const.PRICE_PARAM_NAME, price, Const.QUALITY_PARAM_NAME, quality));
	}

	public static String updateWanted(Context context, int id, String status) {
		return post("update_wanted", params(context, Util.getEmail(context), Const.ID_PARAM_NAME, String.valueOf(id),
				Const.STATUS_PARAM_NAME, status));
	}

	public static String updateUserPhone(Context context, String phone) {
		return post("update_phone", params(context, Util.getEmail(context), Const.PHONE_PARAM_NAME, phone));
	}

	/**
	 * The email comes from the caller, but the token is still read from saved preferences by
	 * params(context, ...).
	 */
	public static String postSale(Context context, String email, String quality, String price, String isbn) {
		return post("post_sale", located(params(context, email, Const.QUALITY_PARAM_NAME, quality,
				Const.PRICE_PARAM_NAME, price, Const.ISBN_PARAM_NAME, isbn)));
	}

	public static String postWanted(Context context, String email, String isbn) {
		return post("post_wanted", located(params(context, email, Const.ISBN_PARAM_NAME, isbn)));
	}

	/**
	 * This call sends the device id and no token; the token field of its reply is what AppTestCase
	 * saves as DEVICE_TOKEN.
	 */
	public static String enrollUser(Context context, String email, String phone, String referred) {
		return post("enroll", located(params(Const.EMAIL_PARAM_NAME, email, Const.PHONE_PARAM_NAME, phone,
				Const.REFERRED_PARAM_NAME, referred, Const.DEVICE_ID_PARAM_NAME, Util.getDeviceId(context))));
	}

	public static String registerDevice(Context context, String email) {
		return post("register_device", params(Const.EMAIL_PARAM_NAME, email,
				Const.DEVICE_ID_PARAM_NAME, Util.getDeviceId(context)));
	}

	// Names and values in turn
	private static List<NameValuePair> params(String... namesAndValues) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The loop steps two at a time, so names sit at even indices and values at odd ones;
		// callers must pass an even count.
		for (int i = 0; i < namesAndValues.length; i += 2)
			params.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
		return params;
	}

	// The user's email and saved token first, for the calls that change the user's data
	private static List<NameValuePair> params(Context context, String email, String... namesAndValues) {
		// Email and token become the first two pairs and the caller's pairs follow, so the form
		// order is email, token, then the rest.
		List<NameValuePair> params = params(Const.EMAIL_PARAM_NAME, email,
				Const.TOKEN_PARAM_NAME, Util.getDeviceToken(context));
		params.addAll(params(namesAndValues));
		return params;
	}

	// Adds the location once one is known
	private static List<NameValuePair> located(List<NameValuePair> params) {
		// With no location known, the list comes back unchanged, so the server gets no location
		// fields at all rather than empty ones.
		if (UtilLocation.hasLocation())
			params.addAll(params(Const.COUNTRY_PARAM_NAME, UtilLocation.getCountryNameLowered(),
					Const.PROVINCE_STATE_PARAM_NAME, UtilLocation.getProvinceStateNameLowered(),
					Const.CITY_PARAM_NAME, UtilLocation.getCityNameLowered(),
					Const.LATITUDE_PARAM_NAME, String.valueOf(UtilLocation.lat),
					Const.LONGITUDE_PARAM_NAME, String.valueOf(UtilLocation.lon)));
		return params;
	}

	private static String post(String path, List<NameValuePair> params) {
		// The path is appended directly, so serverUrl must end with a slash, as its default does.
		HttpPost httpPost = new HttpPost(serverUrl + path);
		HttpClient client = new DefaultHttpClient();

		try {
			// UTF-8 is used both to encode the form and to decode the reply, so non-ASCII titles
			// survive the round trip.
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(httpPost);
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (IOException e) {
			Log.e("HttpUtils", path + ": " + e);
			return "";
		}
	}
}
