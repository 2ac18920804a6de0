/*
 * Robolectric tests for resetting the password from the login screen and changing it from
 * settings. The tap helpers clear old toasts or wait for a new dialog, so each check sees only the
 * feedback of its own click. Dialogs are acknowledged and the main looper idled so the screen can
 * finish. The reset test reads the SMS code the backend issued, then logs in on the same login
 * activity to show the new password was stored.
 */
package com.zh.bhmm.retailer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Password reset from the login screen, and password change from the me tab. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Taps the button and returns the toast it gives. */
	private static String tapToast(Activity a, int id) {
		// Without this reset, a toast from an earlier tap would end the wait at once.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		TestBackend.waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private static String tapDialog(Activity a, int id) {
		a.findViewById(id).performClick();
		TestBackend.waitFor(() -> TestBackend.shownDialog() != null);
		AlertDialog d = TestBackend.shownDialog();
		// The message is read before pressing OK, because that press may finish the screen. Idling
		// the looper then runs whatever the press posted.
		String msg = shadowOf(d).getMessage().toString();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return msg;
	}

	/** Logs in on the login screen (no backend reset): true if the info dialog shows. */
	private static boolean logsIn(ZHLoginActivity login, String phone, String pwd) {
		// The same login screen is reused, so old toasts are cleared first. The wait ends on
		// whichever comes first: a dialog for success or a toast for failure.
		ShadowToast.reset();
		type(login, R.id.id_login_username_edit, phone);
		type(login, R.id.id_login_password_edit, pwd);
		login.findViewById(R.id.id_login_button).performClick();
		TestBackend.waitFor(() -> TestBackend.shownDialog() != null || ShadowToast.getLatestToast() != null);
		return TestBackend.shownDialog() != null;
	}

	@Test
	public void resetFromLoginThenLogInWithNewPassword() {
		ZHLoginActivity login = TestBackend.login("13800000002", "654321");
		// -1 puts the last send far back, so the first send is not in cooldown.
		ZHSettingPWResetActivity.smsCashSent = -1;
		login.findViewById(R.id.id_login_forget_pw).performClick();
		ZHSettingPWResetActivity r = Robolectric.buildActivity(ZHSettingPWResetActivity.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		int send = R.id.id_button_get_sms_code, ok = R.id.id_button_pw_mdf_confirm;
		type(r, R.id.id_pw_mdf_2, "111111");
		type(r, R.id.id_pw_mdf_3, "111111");
		type(r, R.id.id_user_sms_code_edit, "123456");
		// Confirming before any code has been sent is refused, even with every field filled.
		assertEquals("请先发送短信验证码。", tapToast(r, ok));
		// Ten digits fail the phone check before any SMS is requested.
		type(r, R.id.id_user_phone_edit, "1380000000");
		assertEquals("请先11位有效手机号码", tapToast(r, send));
		type(r, R.id.id_user_phone_edit, "13800000002");
		assertEquals("验证码发送成功，请注意查收短信！", tapDialog(r, send));
		// After a send the phone field is locked, which ties the code to that number.
		assertFalse(r.findViewById(R.id.id_user_phone_edit).isEnabled());
		String code = BackendServer.lastSmsCode("13800000002");
		// An immediate second send is refused. The remaining wait is close to 120 s, so the number
		// starts with 1.
		assertTrue(tapToast(r, send).startsWith("两次短信发送间隔不能少于120秒。请等待1"));

		type(r, R.id.id_user_sms_code_edit, "");
		assertEquals("请先输入验证码。", tapToast(r, ok));
		type(r, R.id.id_user_sms_code_edit, code);
		type(r, R.id.id_pw_mdf_2, "12345");
		// Five characters fail the six-character minimum before the two entries are compared.
		assertEquals("密码不能为空，且最不少于6位", tapToast(r, ok));
		type(r, R.id.id_pw_mdf_2, "111112");
		assertEquals("两次输入的密码不一致", tapToast(r, ok));
		type(r, R.id.id_pw_mdf_2, "111111");
		assertEquals("密码重设成功，请牢记新密码。", tapDialog(r, ok));
		assertTrue(r.isFinishing());

		assertTrue(logsIn(login, "13800000002", "111111"));
	}

	@Test
	public void changePassword() {
		ZHLoginActivity login = TestBackend.login("13800000001", "123456");
		ZHSettingPWMDFEditActivity a = Robolectric.buildActivity(ZHSettingPWMDFEditActivity.class).setup().get();
		int ok = R.id.id_button_pw_mdf_confirm;
		assertEquals("请输入原密码", tapToast(a, ok));
		type(a, R.id.id_pw_mdf_1, "000000");
		assertEquals("请输入新密码", tapToast(a, ok));
		type(a, R.id.id_pw_mdf_2, "999999");
		// The prompt stays the same while only the first new entry is filled, so both new fields
		// are required.
		assertEquals("请输入新密码", tapToast(a, ok));
		type(a, R.id.id_pw_mdf_3, "999998");
		assertEquals("两次密码不一致", tapToast(a, ok));
		type(a, R.id.id_pw_mdf_3, "999999");
		// Every local check passes now, so this toast is the backend refusing the wrong old
		// password.
		assertEquals("密码修改失败", tapToast(a, ok));
		type(a, R.id.id_pw_mdf_1, "123456");
		assertEquals("密码修改成功，请牢记新密码。", tapDialog(a, ok));
		assertTrue(a.isFinishing());
		// After the change, the old password no longer logs in and the new one does.
		assertFalse(logsIn(login, "13800000001", "123456"));
		assertTrue(logsIn(login, "13800000001", "999999"));
	}
}
