/*
 * Tests logging in through ZHLoginActivity against TestBackend, and the form request path that
 * login uses. tryLogin fills the two fields and clicks login. infoDialogOpensMain waits for the
 * store-info dialog, checks its fields, presses OK and returns the intent that was started.
 * loginJob is one sequence in which the final unaided login relies on what the previous successful
 * login with auto-login ticked saved. formProtocol sends requests through ZHNetwork and SOHttp and
 * checks the reply text, how special characters survive the body, and the error given for a
 * failing status.
 */
package com.zh.bhmm.retailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.so.network.SOHttp;
import com.zh.product.BHNetworkOld;
import com.zh.product.ZHNetwork;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The login job through ZHLoginActivity against the backend stand-in, and the form protocol it rests on. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	/**
	 * Only fills the fields and clicks; the result arrives later, so callers wait on a dialog or a
	 * toast.
	 */
	private static ZHLoginActivity tryLogin(ZHLoginActivity login, String user, String pwd) {
		((EditText) login.findViewById(R.id.id_login_username_edit)).setText(user);
		((EditText) login.findViewById(R.id.id_login_password_edit)).setText(pwd);
		login.findViewById(R.id.id_login_button).performClick();
		return login;
	}

	private static ZHLoginActivity start() {
		return Robolectric.buildActivity(ZHLoginActivity.class).setup().get();
	}

	/**
	 * The info dialog's store name, pay code and points come from the user record the backend
	 * returns on login. Pressing OK and idling runs its handler, which starts the next screen.
	 */
	private static Intent infoDialogOpensMain(ZHLoginActivity login) {
		TestBackend.waitFor(() -> TestBackend.shownDialog() != null);
		AlertDialog info = TestBackend.shownDialog();
		assertEquals("百惠便利店（望京店）", ((TextView) info.findViewById(R.id.id_login_info_store_name)).getText().toString());
		assertEquals("6222********0001 (北京 北京)", ((TextView) info.findViewById(R.id.id_login_info_pay_code)).getText().toString());
		assertEquals("90", ((TextView) info.findViewById(R.id.id_login_info_point_month)).getText().toString());
		info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(login).getNextStartedActivity();
	}

	@Test
	public void loginJob() {
		TestBackend.reset();
		// An empty username is refused in a dialog, which is then closed with OK.
		ZHLoginActivity login = tryLogin(start(), "", "123456");
		TestBackend.waitFor(() -> TestBackend.shownDialog() != null);
		assertEquals("请输入用户名", shadowOf(TestBackend.shownDialog()).getMessage().toString());
		TestBackend.shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// A wrong password brings only a toast, no dialog, and leaves no saved password.
		tryLogin(login, "13800000001", "wrong1");
		TestBackend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
		assertNull(TestBackend.shownDialog());
		assertEquals("", login.mPref().getString("password", "")); // kept only for auto-login

		((CheckBox) login.findViewById(R.id.id_login_auto_check)).setChecked(true);
		// With auto-login ticked, a correct login goes through the info dialog to the main screen
		// and sets the logged-in phone and the owner role.
		Intent main = infoDialogOpensMain(tryLogin(login, "13800000001", "123456"));
		assertEquals(ZHMainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("13800000001", Current.userPhone);
		assertTrue(Current.user.isBoss());

		// the next start logs in by itself
		ShadowAlertDialog.reset();
		// With the dialog record and the current user cleared, the next start can only log in from
		// what was saved, and a new login screen then goes straight through the info dialog to the
		// main screen.
		Current.user = null;
		assertEquals(ZHMainActivity.class.getName(), infoDialogOpensMain(start()).getComponent().getClassName());
		assertEquals("13800000001", Current.user.userPhone);
	}

	/** Sends a form request the app's way; returns {error, text}. */
	private static String[] send(String op, HashMap<String, String> params) {
		// Slot 2 is set on every callback, so the wait ends even when both err and json are null.
		String[] got = new String[3];
		ZHNetwork.sendRequestWithParams(RuntimeEnvironment.getApplication(), params, op, (err, json) -> {
			got[0] = err;
			got[1] = json;
			got[2] = "done";
		});
		TestBackend.waitFor(() -> got[2] != null);
		return got;
	}

	@Test
	public void formProtocol() throws Exception {
		TestBackend.reset();
		// the reply's XML wrapper, named with the app's own REQUEST_HOST, is stripped to bare JSON
		HashMap<String, String> p = BHNetworkOld.basicParams();
		// For a known code the reply comes back without error as a bare JSON object, with 50
		// points for this code.
		p.put("code", "100004");
		String[] r = send("getScanResult", p);
		assertNull(r[0]);
		assertTrue(r[1], r[1].startsWith("{") && r[1].endsWith("}"));
		assertEquals(50, new JSONObject(r[1]).getInt("Idot"));

		// the body is form-encoded, its length counted in UTF-8 bytes: + = % & and Chinese arrive as typed
		String address = "望京街1+1号=A座 100% & B";
		p = BHNetworkOld.basicParamsWithPhone("13800000001");
		p.put("address", address);
		assertEquals("1", new JSONObject(send("updateShopadress", p)[1]).getString("Msg"));
		p = BHNetworkOld.basicParamsWithPhone("13800000001");
		p.put("pwd", "123456");
		assertEquals(address, new JSONObject(send("UserLogin", p)[1]).getString("ShopAddress"));

		// a reply status of 400 or more reaches the caller only as "网络错误"
		String[] err = new String[3];
		SOHttp.sendJSON(RuntimeEnvironment.getApplication(), System.getProperty("bhmm.host") + "files/none.apk", "a=1",
				(e, json) -> { err[0] = e; err[1] = json; err[2] = "done"; }, null);
		TestBackend.waitFor(() -> err[2] != null);
		assertEquals("网络错误", err[0]);
		assertNull(err[1]);
	}
}
