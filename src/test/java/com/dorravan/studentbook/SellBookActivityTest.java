package com.dorravan.studentbook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;
import com.dorravan.billing.BillingHelper;
import com.dorravan.billing.BillingService;
import com.util.HttpUtils;
import com.util.Util;
import com.util.UtilLocation;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SellBookActivityTest extends AppTestCase {

	SellBookActivity sell(String isbn) {
		SellBookActivity sell = start(SellBookActivity.class, isbn).get();
		idle();
		return sell;
	}

	// Fills in the posting and presses Post, past its tutorial
	static void post(SellBookActivity sell, int condition, String price) {
		((Spinner) sell.findViewById(R.id.condition_spinner)).setSelection(condition);
		((EditText) sell.findViewById(R.id.price_edittext)).setText(price);
		Util.setHideShowDialog(sell, "DIALOG_POST_BOOK_TUTORIAL");
		sell.onPostForSale(null);
		idle();
	}

	@Test
	public void showsBuyersSellersAndTheCity() throws Exception {
		UtilLocation.cityName = "Toronto";
		UtilLocation.provinceStateName = "Ontario";
		UtilLocation.countryName = "Canada";
		saveUser("buyer1@mail.example", true);
		HttpUtils.postWanted(app, "buyer1@mail.example", SICP);
		saveUser("buyer2@mail.example", true);
		HttpUtils.postWanted(app, "buyer2@mail.example", SICP);
		postForSale("seller@mail.example", SICP, "10");
		SellBookActivity sell = sell(SICP);

		assertEquals(View.VISIBLE, sell.findViewById(R.id.layoutSellBookFound).getVisibility());
		assertEquals(View.VISIBLE, sell.findViewById(R.id.layout_buyers).getVisibility());
		assertEquals("2", ((TextView) sell.findViewById(R.id.buyersNumber)).getText().toString());
		assertEquals("1 other student sells this book", ((TextView) sell.findViewById(R.id.sellerCountLabel)).getText().toString());
		assertEquals("Posting in Toronto", ((TextView) sell.findViewById(R.id.locationLabel)).getText().toString());

		UtilLocation.cityName = "Ottawa";
		sell = sell(SICP);
		assertEquals(View.GONE, sell.findViewById(R.id.layout_buyers).getVisibility());
	}

	@Test
	public void postWithoutConditionIsRefused() throws Exception {
		saveUser("seller@mail.example", true);
		SellBookActivity sell = sell(SICP);
		post(sell, 0, "10");
		assertEquals(sell.getString(R.string.select_condition), shadowOf(latestDialog()).getMessage());
		assertFalse(sell.isFinishing());
	}

	@Test
	public void postTutorialShowsFirstThenAFreePostingIsPosted() throws Exception {
		saveUser("seller@mail.example", true);
		mainInfo();
		SellBookActivity sell = sell(SICP);
		((Spinner) sell.findViewById(R.id.condition_spinner)).setSelection(2);
		((EditText) sell.findViewById(R.id.price_edittext)).setText("30");
		sell.onPostForSale(null);
		assertEquals(sell.getString(R.string.post_sale_tutorial_body), shadowOf(latestDialog()).getMessage());
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);

		assertEquals(sell.getString(R.string.posted_sale_toast), ShadowToast.getTextOfLatestToast());
		assertTrue(sell.isFinishing());
		JSONObject posting = mainInfo().getJSONArray("posts").getJSONObject(0);
		assertEquals("30", posting.getString("price"));
		assertEquals("Like new", posting.getString("quality"));
	}

	// A user whose free posting is spent, with the billing service up as the host would start it
	SellBookActivity sellWithoutFreePostings() throws Exception {
		postForSale("seller@mail.example", ALGORITHMS, "10");
		assertEquals(0, mainInfo().getInt("listings"));
		SellBookActivity sell = sell(SICP);
		Intent service = shadowOf(sell).getNextStartedService();
		assertEquals(BillingService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(BillingService.class, service).create();
		return sell;
	}

	@Test
	public void unpaidPurchasePostsNothing() throws Exception {
		SellBookActivity sell = sellWithoutFreePostings();
		post(sell, 3, "12");
		assertFalse(BillingHelper.latestPurchase.isPurchased());
		assertFalse(sell.isFinishing());
		assertEquals(1, mainInfo().getJSONArray("posts").length());
	}

	@Test
	public void paidPurchasePostsTheBook() throws Exception {
		SellBookActivity sell = sellWithoutFreePostings();
		MarketBillingService.setPaysForTest(true);
		post(sell, 3, "12");
		assertTrue(sell.isFinishing());
		JSONObject posting = mainInfo().getJSONArray("posts").getJSONObject(1);
		assertEquals("12", posting.getString("price"));
		assertEquals("Good", posting.getString("quality"));
	}
}
