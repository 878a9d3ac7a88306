package com.dorravan.studentbook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.dorravan.adapters.PagerAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class HomeActivityTest extends AppTestCase {

	void locationOn() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	HomeActivity startHome() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idle();
		return home;
	}

	@Test
	public void startsOnBuySellWithFourTitledPagesTheTitleFontAndTheTutorialOnce() {
		locationOn();
		HomeActivity home = startHome();

		ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals("Settings", pager.getAdapter().getPageTitle(0));
		assertEquals("Wanted", pager.getAdapter().getPageTitle(3));
		Typeface font = ((TextView) home.findViewById(R.id.apptitle)).getTypeface();
		assertEquals(Typeface.createFromAsset(home.getAssets(), "fonts/appleberry.ttf"), font);

		AlertDialog tutorial = latestDialog();
		assertEquals(home.getString(R.string.main_tutorial), shadowOf(tutorial).getMessage());
		tutorial.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		ShadowAlertDialog.reset();
		startHome();
		assertNull(latestDialog());
	}

	@Test
	public void withoutSavedUserForSaleAndWantedShowNothing() {
		locationOn();
		HomeActivity home = startHome();
		ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager);
		ForSaleFragment forSale = (ForSaleFragment) ((PagerAdapter) pager.getAdapter()).getItem(2);
		assertEquals(View.VISIBLE, forSale.notFound.getVisibility());
		pager.setCurrentItem(3);
		idle();
		WantedFragment wanted = (WantedFragment) ((PagerAdapter) pager.getAdapter()).getItem(3);
		assertEquals(View.VISIBLE, wanted.notFound.getVisibility());
		assertEquals(home.getString(R.string.no_items_wanted),
				((TextView) wanted.view.findViewById(R.id.notFound_saleItem_text)).getText().toString());
	}

	@Test
	public void scannedIsbnOpensBuyOrSellAsChosenAndACancelledScanOpensNothing() {
		locationOn();
		HomeActivity home = startHome();
		for (int button : new int[] { R.id.btnbuy, R.id.btnsell }) {
			home.findViewById(button).performClick();
			shadowOf(latestDialog()).clickOnItem(0);
			Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
			ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan).setup().get();
			scanner.handleDecode(new Result(ALGORITHMS, null, null, BarcodeFormat.EAN_13), null);
			assertTrue(scanner.isFinishing());

			shadowOf(home).receiveResult(scan, 0, null);
			Intent opened = shadowOf(home).getNextStartedActivity();
			assertEquals(button == R.id.btnbuy ? BuyBookActivity.class.getName() : SellBookActivity.class.getName(),
					opened.getComponent().getClassName());
			assertEquals(ALGORITHMS, opened.getStringExtra("BOOK_ISBN"));
		}

		home.findViewById(R.id.btnbuy).performClick();
		shadowOf(latestDialog()).clickOnItem(0);
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, 0, null);
		// The scanner stays the last screen started
		assertEquals(ScannerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void locationOffAsksForSettingsAndClosesWithoutIt() {
		HomeActivity home = startHome();
		AlertDialog ask = null;
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
			if (home.getString(R.string.location_enable_body).equals(shadowOf((AlertDialog) dialog).getMessage()))
				ask = (AlertDialog) dialog;
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

		shadowOf(home).receiveResult(settings, 0, null);
		assertTrue(home.isFinishing());
		assertEquals(home.getString(R.string.location_required_toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void locationFixShowsAndSavesTheCity() {
		locationOn();
		HomeActivity home = startHome();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(45.50, -73.57));
		idle();
		idle();

		assertEquals("Montr\u00e9al, Qu\u00e9bec", ((TextView) home.findViewById(R.id.location_fragbuysell_label)).getText().toString());
		assertEquals("Montr\u00e9al", PreferenceManager.getDefaultSharedPreferences(app).getString("city name key", null));
	}

	static Location fix(double lat, double lon) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		return fix;
	}

	@Test
	public void aKnownFixOutsideATownIsSavedWithoutACity() {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(66.0, -95.0));
		startHome();
		assertEquals("Nunavut", PreferenceManager.getDefaultSharedPreferences(app).getString("province name key", null));
	}

	@Test
	public void anUnreachableGeocoderIsAskedAFewTimesOnly() {
		locationOn();
		startHome();
		server.stop();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(43.66, -79.39));
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 20 && !looper.isIdle(); i++)
			looper.runOneTask();
		assertTrue(looper.isIdle());
	}

	@Test
	public void buyAndSellOfferTheInputChoicesAndOpenTheirScreens() {
		locationOn();
		HomeActivity home = startHome();
		home.findViewById(R.id.btnsell).performClick();
		assertEquals(2, shadowOf(latestDialog()).getItems().length);
		shadowOf(latestDialog()).clickOnItem(1);
		enter(latestDialog(), SICP);
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent sell = shadowOf(home).getNextStartedActivity();
		assertEquals(SellBookActivity.class.getName(), sell.getComponent().getClassName());
		assertEquals(SICP, sell.getStringExtra("BOOK_ISBN"));
		assertTrue(trackedEvent("selling book"));

		home.findViewById(R.id.btnbuy).performClick();
		assertEquals(3, shadowOf(latestDialog()).getItems().length);
		shadowOf(latestDialog()).clickOnItem(2);
		LinearLayout fields = (LinearLayout) shadowOf(latestDialog()).getView();
		((EditText) fields.getChildAt(1)).setText("Stewart");
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		Intent search = shadowOf(home).getNextStartedActivity();
		assertEquals(BookSearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("", search.getStringExtra("BOOK_TITLE_SEARCH"));
		assertEquals("Stewart", search.getStringExtra("BOOK_AUTHOR_SEARCH"));
		assertTrue(trackedEvent("buying book"));
	}

	static boolean trackedEvent(String category) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker"))
			if (item.msg.startsWith(category))
				return true;
		return false;
	}
}
