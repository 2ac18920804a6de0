/*
 * Robolectric tests for the main screen's third tab and the screens it opens. They cover the
 * account and bank lines for two users, the about page, the service call, editing one's own
 * profile, and logout. Each test logs in through TestBackend first, and meTab then builds a fresh
 * main screen so the tab shows that user's data. Logout is checked against the static Current
 * fields and scan list. A later login shows that the backend kept the edited name.
 */
package com.zh.bhmm.retailer;

import static com.zh.bhmm.retailer.TestBackend.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.zh.bh.data.PointProduct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The me tab: account and bank lines, about, service call, self profile, logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Opens the main screen on the me tab. */
	static ZHMainActivity meTab() {
		ZHMainActivity main = Robolectric.buildActivity(ZHMainActivity.class).setup().get();
		((ViewPager) main.findViewById(R.id.id_viewpager)).setCurrentItem(2);
		// Idling settles the page switch, so the tab's views are in place before tests read them.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/**
	 * Returns the intent the click started, or null if none. Each call takes that intent off the
	 * queue.
	 */
	static Intent started(ZHMainActivity main, int id) {
		main.findViewById(id).performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void meTabShowsAccountAndBank() {
		TestBackend.login("13800000001", "123456");
		ZHMainActivity main = meTab();
		assertEquals("陈店长", text(main, R.id.id_setting_acc_name));
		assertEquals("13800000001", text(main, R.id.id_setting_acc_code));
		assertEquals("中国工商银行 (北京 北京)", text(main, R.id.id_setting_bank_info_name));
		// The card number is shown masked in the middle.
		assertEquals("6222********0001", text(main, R.id.id_setting_bank_info_code));
		assertEquals(View.VISIBLE, main.findViewById(R.id.id_setting_bank_info_parent).getVisibility());

		TestBackend.login("13800000002", "654321");
		main = meTab();
		assertEquals("刘店员", text(main, R.id.id_setting_acc_name));
		// A user without bank data sees the tip instead, and the info block is INVISIBLE rather
		// than GONE.
		assertEquals(View.VISIBLE, main.findViewById(R.id.id_setting_bank_tip).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.id_setting_bank_info_parent).getVisibility());
	}

	@Test
	public void aboutServiceCallProfileAndLogout() {
		ZHLoginActivity login = TestBackend.login("13800000002", "654321");
		ZHMainActivity main = meTab();

		Intent about = started(main, R.id.id_setting_option_about);
		ZHSettingAboutActivity a = Robolectric.buildActivity(ZHSettingAboutActivity.class, about).setup().get();
		assertEquals("file:///android_asset/about.html", shadowOf((WebView) a.findViewById(R.id.id_about_webview)).getLastLoadedUrl());

		Intent call = started(main, R.id.id_setting_option_service);
		// The service option places the call with ACTION_CALL rather than opening a dialer.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:4008001234", call.getDataString());

		Intent self = started(main, R.id.id_setting_acc_name);
		ZHStoreEmployeeViewActivity p = Robolectric.buildActivity(ZHStoreEmployeeViewActivity.class, self).setup().get();
		EditText name = p.findViewById(R.id.id_store_employee_name_edit);
		assertEquals("刘店员", name.getText().toString());
		// On one's own profile the phone field is locked.
		assertFalse(p.findViewById(R.id.id_store_employee_phone_edit).isEnabled());
		name.setText("刘小二");
		p.findViewById(R.id.id_button_employee_view_confirm).performClick();
		TestBackend.waitFor(() -> TestBackend.shownDialog() != null);
		assertEquals("资料更新成功！", shadowOf(TestBackend.shownDialog()).getMessage().toString());
		TestBackend.shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(p.isFinishing());
		// A successful save also updates the cached Current.user.
		assertEquals("刘小二", Current.user.userName);

		// Member and scan state are filled first so that the logout can be seen clearing them.
		Current.memberPhone = "13900000001";
		PointProduct.addProduct(0, "100004", "金龙鱼调和油 5L", 50);
		main.findViewById(R.id.id_setting_button_logout).performClick();
		assertTrue(main.isFinishing());
		assertEquals("", Current.memberPhone);
		assertNull(Current.member);
		assertEquals(0, PointProduct.listScanProducts(0).size());
		// Only the main screen finishes, and the login screen under it stays for a new login.
		assertFalse(login.isFinishing());

		// the backend kept the new name: it shows when logging in again
		((EditText) login.findViewById(R.id.id_login_username_edit)).setText("13800000002");
		((EditText) login.findViewById(R.id.id_login_password_edit)).setText("654321");
		// Clearing Current.user makes the wait below end only when this login's reply has arrived.
		Current.user = null;
		login.findViewById(R.id.id_login_button).performClick();
		TestBackend.waitFor(() -> Current.user != null);
		assertEquals("刘小二", Current.user.userName);
	}
}
