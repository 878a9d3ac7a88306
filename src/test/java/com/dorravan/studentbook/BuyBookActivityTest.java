/*
 * Drives the Buy screen against the test server and checks book details, the seller grid, recycled
 * cells and cover loading. It also covers the empty and not-found states, the contact dialog, and
 * the wanted request for no user, an active user and an inactive one, plus Up navigation. Each
 * test seeds the server first, then starts the screen through buy, which idles so the background
 * lookup's results are on screen. The tutorial test shows the stored dialog keys carrying over
 * between two starts in one test, while AppTestCase clears statics between tests.
 */
package com.dorravan.studentbook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.util.ImageManager;
import com.util.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BuyBookActivityTest extends AppTestCase {

	BuyBookActivity buy(String isbn) {
		BuyBookActivity buy = start(BuyBookActivity.class, isbn).get();
		idle();
		return buy;
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheBookAndItsSellers() throws Exception {
		postForSale("seller@mail.example", ALGORITHMS, "25");
		BuyBookActivity buy = buy(ALGORITHMS);

		assertEquals(View.VISIBLE, buy.findViewById(R.id.layoutBuyBookFound).getVisibility());
		assertEquals("Introduction to Algorithms", text(buy, R.id.title));
		assertEquals(ALGORITHMS, text(buy, R.id.isbn));
		assertTrue(text(buy, R.id.authors).startsWith("Thomas H. Cormen, Charles E. Leiserson"));
		assertEquals("MIT Press", text(buy, R.id.publisher));
		GridView sellers = (GridView) buy.findViewById(R.id.sellGrid);
		assertEquals(View.VISIBLE, sellers.getVisibility());
		assertEquals(1, sellers.getAdapter().getCount());
		View cell = sellers.getAdapter().getView(0, null, sellers);
		// The stored price "25" appears with the screen's label and dollar sign added, giving
		// "Price: $25".
		assertEquals("Price: $25", ((TextView) cell.findViewById(R.id.price)).getText().toString());
		assertEquals("Good", ((TextView) cell.findViewById(R.id.condition)).getText().toString());

		// A cell scrolled out of sight shows the next seller
		postForSale("other@mail.example", ALGORITHMS, "30");
		buy = buy(ALGORITHMS);
		sellers = (GridView) buy.findViewById(R.id.sellGrid);
		// Row 0's cell is passed as convertView for position 1, so the assert checks that the
		// reused cell's old price is overwritten.
		View recycled = sellers.getAdapter().getView(1, sellers.getAdapter().getView(0, null, sellers), sellers);
		assertEquals("Price: $30", ((TextView) recycled.findViewById(R.id.price)).getText().toString());
	}

	@Test
	public void coversAskedForTogetherEachReachTheirView() throws Exception {
		BuyBookActivity buy = buy(SICP);
		ImageManager images = new ImageManager(buy);
		String[] urls = { server.getUrl() + "cover.png?isbn=" + ALGORITHMS, server.getUrl() + "cover.png?isbn=" + SICP };
		ImageView[] views = { new ImageView(buy), new ImageView(buy) };
		for (int i = 0; i < 2; i++) {
			// Each view is tagged with its own URL before displayImage, as a grid cell would be.
			views[i].setTag(urls[i]);
			images.displayImage(urls[i], views[i]);
		}
		// Loading runs off the main thread, so the loop sleeps and idles up to 100 times at 20 ms
		// each, about two seconds, until both views have a drawable.
		for (int wait = 0; wait < 100 && (views[0].getDrawable() == null || views[1].getDrawable() == null); wait++) {
			Thread.sleep(20);
			idle();
		}
		assertNotNull(views[0].getDrawable());
		assertNotNull(views[1].getDrawable());
	}

	@Test
	public void showsNoSellersAndNotFound() {
		BuyBookActivity buy = buy(SICP);
		assertEquals(View.VISIBLE, buy.findViewById(R.id.bookNotFoundLayout).getVisibility());
		assertEquals(View.GONE, buy.findViewById(R.id.sellGrid).getVisibility());

		// An ISBN the server doesn't know switches to the not-found layout and hides the found
		// one.
		buy = buy("9780000000000");
		assertEquals(View.VISIBLE, buy.findViewById(R.id.layoutBuyBookNotFound).getVisibility());
		assertEquals(View.GONE, buy.findViewById(R.id.layoutBuyBookFound).getVisibility());
	}

	@Test
	public void sellerCellOffersCallTextAndEmail() throws Exception {
		// An empty price still lists the seller, so the cell and its contact dialog can be
		// checked.
		postForSale("seller@mail.example", ALGORITHMS, "");
		BuyBookActivity buy = buy(ALGORITHMS);
		GridView sellers = (GridView) buy.findViewById(R.id.sellGrid);
		sellers.performItemClick(sellers.getAdapter().getView(0, null, sellers), 0, 0);

		ShadowAlertDialog contact = shadowOf(latestDialog());
		// The items follow the order built in showSelectContactDialog, with the phone number that
		// saveUser enrolls with.
		assertEquals("Call 5550100", contact.getItems()[0].toString());
		assertEquals("Text 5550100", contact.getItems()[1].toString());
		assertEquals("Email seller@mail.example", contact.getItems()[2].toString());
		// Choosing index 2 takes the mailto branch.
		contact.clickOnItem(2);
		Intent email = shadowOf(buy).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto:seller@mail.example", email.getDataString());
		assertEquals("Introduction to Algorithms", email.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void setAsWantedWithoutUserOpensUserInfo() {
		BuyBookActivity buy = buy(SICP);
		// The handler is called directly, with no view.
		buy.onSetWanted(null);
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);

		Intent info = shadowOf(buy).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(2, info.getIntExtra("ACTION", 0));
		assertEquals(SICP, info.getStringExtra("BOOK_ISBN"));
		assertTrue(buy.isFinishing());
	}

	@Test
	public void tutorialsShowOnceAndTheWantedRequestGoesOn() throws Exception {
		saveUser("buyer@mail.example", true);
		BuyBookActivity buy = buy(SICP);
		AlertDialog tutorial = latestDialog();
		// With no key stored yet, the Buy tutorial opens on the first start.
		assertEquals(buy.getString(R.string.buy_book_tutorial_body), shadowOf(tutorial).getMessage());
		// Closing the tutorial stores its key through the dismiss listener.
		click(tutorial, AlertDialog.BUTTON_POSITIVE);

		buy.onSetWanted(null);
		assertEquals(buy.getString(R.string.request_tutorial_body), shadowOf(latestDialog()).getMessage());
		click(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		// The request tutorial's dismiss sends the handler message, so the wanted post goes on and
		// its toast shows after idle.
		assertEquals(buy.getString(R.string.posted_wanted_toast), ShadowToast.getTextOfLatestToast());
		assertEquals(1, mainInfo().getJSONArray("wanted").length());

		// Clearing the shown-dialog list lets showed see only the second start's dialogs.
		ShadowDialog.reset();
		buy = buy(SICP);
		buy.onSetWanted(null);
		idle();
		assertFalse(showed(buy.getString(R.string.buy_book_tutorial_body)));
		assertFalse(showed(buy.getString(R.string.request_tutorial_body)));
		// A second wanted entry shows the request went straight through once both tutorials were
		// stored.
		assertEquals(2, mainInfo().getJSONArray("wanted").length());
	}

	@Test
	public void inactiveDeviceGetsTheActivationDialogAndSendReachesTheServer() throws Exception {
		saveUser("buyer@mail.example", false);
		BuyBookActivity buy = buy(SICP);
		// Storing the request tutorial's key skips it, so onSetWanted goes straight on to the
		// activation check.
		Util.setHideShowDialog(buy, "DIALOG_REQUEST_TUTORIAL");
		buy.onSetWanted(null);

		AlertDialog activation = latestDialog();
		assertEquals(buy.getString(R.string.check_and_send_activation_email), shadowOf(activation).getMessage());
		// Send runs registerDevice in the background, and its token reply turns into the sent
		// toast.
		click(activation, AlertDialog.BUTTON_POSITIVE);
		assertEquals(buy.getString(R.string.activation_email_sent), ShadowToast.getTextOfLatestToast());
		// Resending the email leaves the device inactive on the server.
		assertFalse(mainInfo().getBoolean("act"));
	}

	@Test
	public void upReturnsToHome() {
		BuyBookActivity buy = buy(SICP);
		// android.R.id.home is the action bar's Up item.
		shadowOf(buy).clickMenuItem(android.R.id.home);
		Intent home = shadowOf(buy).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TOP returns to an existing Home and closes the screens above it.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
