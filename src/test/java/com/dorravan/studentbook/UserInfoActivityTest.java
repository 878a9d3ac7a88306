package com.dorravan.studentbook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.util.HttpUtils;
import com.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class UserInfoActivityTest extends AppTestCase {

	UserInfoActivity userInfo() {
		Intent wanted = new Intent().putExtra("ACTION", 2).putExtra("BOOK_ISBN", SICP);
		return Robolectric.buildActivity(UserInfoActivity.class, wanted).setup().get();
	}

	static void save(UserInfoActivity info, String email, String phone) {
		((EditText) info.findViewById(R.id.in_email_address)).setText(email);
		((EditText) info.findViewById(R.id.in_phone_number)).setText(phone);
		info.saveInfo(null);
		idle();
	}

	@Test
	public void checksTheFieldsThenRegistersAndPostsTheWantedBook() throws Exception {
		UserInfoActivity info = userInfo();
		save(info, "not an email", "5550100");
		assertEquals(info.getString(R.string.invalid_email), shadowOf(latestDialog()).getMessage());
		save(info, "new@mail.example", "1234");
		assertEquals(info.getString(R.string.no_phone), shadowOf(latestDialog()).getMessage());

		save(info, "New@Mail.example", "5550100");
		assertEquals("new@mail.example", Util.getEmail(info));
		assertTrue(Util.getActiveDevice(info));
		assertEquals(info.getString(R.string.posted_wanted_toast), ShadowToast.getTextOfLatestToast());
		assertTrue(info.isFinishing());
		assertEquals(1, mainInfo().getJSONArray("wanted").length());
	}

	@Test
	public void knownEmailLeavesTheDeviceInactiveAndClosesTheScreen() throws Exception {
		HttpUtils.enrollUser(app, "known@mail.example", "5550100", "");
		UserInfoActivity info = userInfo();
		save(info, "known@mail.example", "5550100");

		assertNotNull(Util.getDeviceToken(info));
		assertFalse(Util.getActiveDevice(info));
		AlertDialog activate = latestDialog();
		assertEquals(info.getString(R.string.activate_device_body), shadowOf(activate).getMessage());
		click(activate, AlertDialog.BUTTON_POSITIVE);
		assertTrue(info.isFinishing());
		assertFalse(mainInfo().getBoolean("act"));
	}

	@Test
	public void serverErrorShowsTheErrorDialog() {
		server.stop();
		UserInfoActivity info = userInfo();
		save(info, "new@mail.example", "5550100");
		assertEquals(info.getString(R.string.error_general_body), shadowOf(latestDialog()).getMessage());
		assertNull(Util.getDeviceToken(info));
	}
}
