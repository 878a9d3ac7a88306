package com.dorravan.studentbook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.TextView;

import com.dorravan.adapters.PagerAdapter;
import com.util.HttpUtils;
import com.util.Util;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The For sale, Wanted and Settings tabs of HomeActivity, filled from the server on resume.
 */
public class TabsTest extends AppTestCase {

	ActivityController<HomeActivity> controller;
	HomeActivity home;
	ViewPager pager;

	void startHome() {
		controller = Robolectric.buildActivity(HomeActivity.class).setup();
		home = controller.get();
		idle();
		pager = (ViewPager) home.findViewById(R.id.viewpager);
	}

	// Swipes to the tab, then draws the frames that end the swipe: one reaches the page, one settles
	Object tab(int position) {
		pager.setCurrentItem(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pager.computeScroll();
		pager.computeScroll();
		return ((PagerAdapter) pager.getAdapter()).getItem(position);
	}

	// Selects the row and clicks the action mode's menu item
	static void act(ForSaleFragment forSale, int row, int menuItem) {
		forSale.list.performItemClick(null, row, 0);
		forSale.mActionMode.getMenu().performIdentifierAction(menuItem, 0);
		idle();
	}

	static void act(WantedFragment wanted, int row, int menuItem) {
		wanted.list.performItemClick(null, row, 0);
		wanted.aMode.getMenu().performIdentifierAction(menuItem, 0);
		idle();
	}

	// Whether a row of the list is drawn ticked, once the frames due are drawn
	static boolean ticked(ListView list) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (int i = 0; i < list.getChildCount(); i++)
			if (((CheckBox) list.getChildAt(i).findViewById(R.id.checkBox_item)).isChecked())
				return true;
		return false;
	}

	void userWithPostings() throws Exception {
		saveUser("seller@mail.example", true);
		HttpUtils.postSale(app, "seller@mail.example", "Good", "20", ALGORITHMS);
		HttpUtils.postSale(app, "seller@mail.example", "Fair", "", SICP);
		HttpUtils.postWanted(app, "seller@mail.example", SICP);
	}

	@Test
	public void resumeFillsForSaleWantedAndSettings() throws Exception {
		startHome();
		WantedFragment wanted = (WantedFragment) tab(3);
		assertEquals(View.VISIBLE, wanted.notFound.getVisibility());
		userWithPostings();
		controller.pause().resume();
		idle();

		ForSaleFragment forSale = (ForSaleFragment) tab(2);
		assertEquals(View.VISIBLE, forSale.list.getVisibility());
		assertEquals(View.GONE, forSale.notFound.getVisibility());
		assertEquals(View.GONE, wanted.notFound.getVisibility());
		assertEquals(2, forSale.list.getAdapter().getCount());
		View row = forSale.list.getAdapter().getView(1, null, forSale.list);
		assertEquals("Structure and Interpretation of Computer Programs",
				((TextView) row.findViewById(R.id.book_title_text)).getText().toString());
		assertEquals("ask", ((TextView) row.findViewById(R.id.price_item)).getText().toString());

		tab(3);
		assertEquals(View.VISIBLE, wanted.list.getVisibility());
		assertEquals(1, wanted.list.getAdapter().getCount());

		SettingsFragment settings = (SettingsFragment) tab(0);
		assertEquals("seller@mail.example", settings.email.getText().toString());
		assertEquals("0", settings.avPostings.getText().toString());
		assertEquals("2 books for sale", settings.forSale.getText().toString());
	}

	@Test
	public void forSaleSoldUpdateAndRemove() throws Exception {
		userWithPostings();
		startHome();
		ForSaleFragment forSale = (ForSaleFragment) tab(2);

		act(forSale, 1, R.id.sold_menu);
		assertTrue(forSale.adapterItem.checkedSold.get(1));
		assertNull(forSale.mActionMode);

		act(forSale, 0, R.id.updateInfo_menu);
		AlertDialog update = latestDialog();
		LinearLayout fields = (LinearLayout) shadowOf(update).getView();
		Spinner condition = (Spinner) fields.getChildAt(1);
		assertEquals("New", condition.getItemAtPosition(0));
		((EditText) fields.getChildAt(0)).setText("15");
		condition.setSelection(1);
		click(update, AlertDialog.BUTTON_POSITIVE);
		assertEquals("15", forSale.adapterItem.items.get(0).price);
		assertEquals("Like new", forSale.adapterItem.items.get(0).condition);

		// The sold book keeps its sign when the row above it is removed
		act(forSale, 0, R.id.remove_post_menu);
		assertEquals(1, forSale.adapterItem.items.size());
		View row = forSale.list.getAdapter().getView(0, null, forSale.list);
		assertEquals("Structure and Interpretation of Computer Programs",
				((TextView) row.findViewById(R.id.book_title_text)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.sold_sign).getVisibility());
		JSONObject main = mainInfo();
		assertEquals(1, main.getInt("sold_count"));
		assertEquals(0, main.getInt("posts_count"));

		server.stop();
		act(forSale, 0, R.id.remove_post_menu);
		assertEquals(home.getString(R.string.error_general_body), shadowOf(latestDialog()).getMessage());
		assertEquals(1, forSale.adapterItem.items.size());
	}

	@Test
	public void swipingAwayEndsTheActionMode() throws Exception {
		userWithPostings();
		startHome();
		ForSaleFragment forSale = (ForSaleFragment) tab(2);
		forSale.list.performItemClick(null, 0, 0);
		assertNotNull(forSale.mActionMode);
		assertTrue(ticked(forSale.list));
		pager.setCurrentItem(3, true);
		idle();
		assertNull(forSale.mActionMode);
		assertFalse(ticked(forSale.list));
	}

	@Test
	public void wantedFoundAndRemove() throws Exception {
		userWithPostings();
		HttpUtils.postWanted(app, "seller@mail.example", ALGORITHMS);
		HttpUtils.postWanted(app, "seller@mail.example", "9780538497909");
		startHome();
		WantedFragment wanted = (WantedFragment) tab(3);

		act(wanted, 0, R.id.found_menu);
		assertEquals(2, wanted.adapterItem.items.size());
		act(wanted, 0, R.id.remove_menu);
		assertEquals(1, wanted.adapterItem.items.size());
		assertEquals(1, mainInfo().getJSONArray("wanted").length());

		server.stop();
		wanted.list.performItemClick(null, 0, 0);
		assertTrue(ticked(wanted.list));
		wanted.aMode.getMenu().performIdentifierAction(R.id.remove_menu, 0);
		idle();
		assertEquals(home.getString(R.string.error_general_body), shadowOf(latestDialog()).getMessage());
		assertEquals(1, wanted.adapterItem.items.size());
		assertFalse(ticked(wanted.list));
	}

	@Test
	public void aFailedLoadShowsAnErrorAndKeepsTheDeviceActive() throws Exception {
		saveUser("seller@mail.example", true);
		server.stop();
		startHome();
		assertTrue(showed(home.getString(R.string.error_general_body)));
		assertTrue(Util.getActiveDevice(app));
	}

	@Test
	public void aRecreatedHomeFillsTheTabsItShows() throws Exception {
		userWithPostings();
		startHome();
		controller.recreate();
		home = controller.get();
		idle();
		pager = (ViewPager) home.findViewById(R.id.viewpager);
		ForSaleFragment forSale = (ForSaleFragment) tab(2);
		assertTrue(forSale.isAdded());
		assertEquals(2, forSale.list.getAdapter().getCount());
	}

	// AsyncTasks wait in the returned list until the test runs them
	static List<Runnable> holdTasks() {
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	@Test
	public void rowsActedOnBeforeTheFirstAnswerKeepTheirOwnBooks() throws Exception {
		userWithPostings();
		HttpUtils.postWanted(app, "seller@mail.example", ALGORITHMS);
		HttpUtils.postWanted(app, "seller@mail.example", "9780538497909");
		startHome();
		List<Runnable> held = holdTasks();
		WantedFragment wanted = (WantedFragment) tab(3);
		String last = wanted.adapterItem.items.get(2).book.title;
		act(wanted, 0, R.id.found_menu);
		act(wanted, 1, R.id.remove_menu);
		ForSaleFragment forSale = (ForSaleFragment) tab(2);
		act(forSale, 0, R.id.remove_post_menu);
		act(forSale, 1, R.id.sold_menu);
		held.forEach(Runnable::run);
		idle();

		assertEquals(1, wanted.adapterItem.items.size());
		assertEquals(last, wanted.adapterItem.items.get(0).book.title);
		assertEquals(1, forSale.adapterItem.items.size());
		assertTrue(forSale.adapterItem.checkedSold.get(0));
	}

	@Test
	public void aSaleAnsweredAfterTheScreenTurnsIsKept() throws Exception {
		userWithPostings();
		startHome();
		List<Runnable> held = holdTasks();
		act((ForSaleFragment) tab(2), 1, R.id.sold_menu);
		controller.recreate();
		held.forEach(Runnable::run);
		idle();
		assertEquals(1, mainInfo().getInt("sold_count"));
	}

	@Test
	public void settingsSavesThePhone() throws Exception {
		startHome();
		SettingsFragment settings = (SettingsFragment) tab(0);
		settings.phoneNumber.setText("5550199");
		settings.view.findViewById(R.id.btn_save_phone).performClick();
		assertEquals(home.getString(R.string.no_phone_update_body), shadowOf(latestDialog()).getMessage());

		saveUser("seller@mail.example", true);
		settings.phoneNumber.setText("555");
		settings.view.findViewById(R.id.btn_save_phone).performClick();
		assertEquals(home.getString(R.string.no_phone), shadowOf(latestDialog()).getMessage());

		settings.phoneNumber.setText("5550199");
		settings.view.findViewById(R.id.btn_save_phone).performClick();
		idle();
		assertEquals(home.getString(R.string.info_saved), ShadowToast.getTextOfLatestToast());
		assertEquals("5550199", mainInfo().getString("phone"));
	}
}
