/*
 * Holds the shared fixture and helpers for the screen tests. startServer resets everything before
 * each test and stopServer shuts the server down afterwards. Static helpers drive dialogs and the
 * main looper, while instance helpers seed server data through the app's own HttpUtils calls. A
 * typical test seeds with saveUser or postForSale, starts an activity, idles, then inspects views,
 * dialogs or started intents.
 */
package com.dorravan.studentbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.android.vending.billing.MarketBillingService;
import com.dorravan.billing.BillingHelper;
import com.dorravan.data.User;
import com.dorravan.server.BookServer;
import com.util.HttpUtils;
import com.util.Parser;
import com.util.Util;
import com.util.UtilLocation;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Each test gets a fresh replacement server, the app pointed at it, the app's static state
 * cleared and AsyncTasks run in place, so a test idles the main looper to see their results.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	static final String ALGORITHMS = "9780262033848";
	static final String SICP = "9780262510875";

	BookServer server;
	Context app;

	@Before
	public void startServer() throws Exception {
		server = new BookServer(0);
		// Both HttpUtils and the geocoder are pointed at the address this test's server reports.
		HttpUtils.serverUrl = server.getUrl();
		UtilLocation.geocoderUrl = server.getUrl() + "geocode";
		app = RuntimeEnvironment.getApplication();
		// Running AsyncTask work on the calling thread means doInBackground finishes inside
		// execute, leaving only onPostExecute queued on the main looper for idle to run.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		// Reflection is needed because sharedPref can't be set directly. Clearing it and the other
		// statics stops one test's user, location, scan or purchase from reaching the next.
		setStatic(Util.class, "sharedPref", null);
		Util.imageLoader = null;
		UtilLocation.locManager = null;
		UtilLocation.listener = null;
		UtilLocation.cityName = UtilLocation.countryName = UtilLocation.provinceStateName = null;
		User.freePostingsAvaialble = -1;
		ScannerActivity.scanned_isbn = null;
		setStatic(BillingHelper.class, "mService", null);
		BillingHelper.latestPurchase = null;
		MarketBillingService.setPaysForTest(false);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		// getDeclaredField finds a field declared by exactly this class, setAccessible allows the
		// write, and a null target works because the field is static.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	// Whether a dialog with this message was shown
	static boolean showed(String message) {
		// getShownDialogs lists every dialog shown since the last ShadowDialog.reset, not just the
		// latest, so a dialog covered by a later one still counts.
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && message.equals(shadowOf((AlertDialog) dialog).getMessage()))
				return true;
		return false;
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling after the click lets posted work, such as a toast from onPostExecute, run before
		// the test checks.
		idle();
	}

	static void enter(AlertDialog dialog, String text) {
		((EditText) shadowOf(dialog).getView()).setText(text);
	}

	/**
	 * Enrolls email on the server and saves it as UserInfoActivity does.
	 */
	void saveUser(String email, boolean active) throws Exception {
		// The reply's token is saved as DEVICE_TOKEN so later calls through params(context, ...)
		// send it back.
		String token = new JSONObject(HttpUtils.enrollUser(app, email, "5550100", "")).getString("token");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("EMAIL_ADDRESS", email)
				.putString("DEVICE_TOKEN", token).putBoolean("DEVICE_ACTIVE", active).commit();
	}

	// The saved user's data from the server, as HomeActivity reads it
	JSONObject mainInfo() throws Exception {
		JSONObject main = new JSONObject(HttpUtils.getMainInfo(Util.getEmail(app), Util.getDeviceToken(app)));
		// Parsing the reply also updates the app's own user state, as a real start would.
		Parser.ParseUserInfo(main, app);
		return main;
	}

	/**
	 * A seller who posts isbn, through the app's own server calls.
	 */
	void postForSale(String email, String isbn, String price) throws Exception {
		// The seller becomes the saved user, and a later saveUser replaces it.
		saveUser(email, true);
		HttpUtils.postSale(app, email, "Good", price, isbn);
	}

	static <T extends android.app.Activity> ActivityController<T> start(Class<T> type, String isbn) {
		// setup takes the activity through create, start and resume, with the ISBN in the
		// BOOK_ISBN extra.
		return Robolectric.buildActivity(type, new Intent().putExtra("BOOK_ISBN", isbn)).setup();
	}
}
