/*
 * Runs the member jobs through the real activities under Robolectric against TestBackend's
 * in-process BackendServer: look-up, registration, point scanning, exchange scanning and cash
 * exchange. Helpers read the next started intent, read dialog titles and messages, and press
 * dialog buttons with a main-looper idle. Another helper opens the next screen from the intent the
 * previous one started, so each job moves from screen to screen as the system would. Backend
 * effects are read by reflection from the server's private members map, so tests can compare
 * points earned minus used with what the screens show. Scanned codes live in PointProduct lists
 * keyed by scan type, 0 for points and 1 for exchange, shared by the screens of one job.
 */
package com.zh.bhmm.retailer;

import static com.zh.bhmm.retailer.TestBackend.shownDialog;
import static com.zh.bhmm.retailer.TestBackend.waitFor;
import static com.zh.bhmm.retailer.TestBackend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import com.zh.bh.data.PointProduct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** The member jobs, run through the real screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest {

	/**
	 * Pops the next intent the activity started and returns its class name, or null when none is
	 * queued; repeated until null, it empties the queue.
	 */
	static String started(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	/**
	 * String.valueOf turns a missing title into "null" instead of throwing.
	 */
	static String title(AlertDialog d) {
		return String.valueOf(shadowOf(d).getTitle());
	}

	static String message(AlertDialog d) {
		return String.valueOf(shadowOf(d).getMessage());
	}

	/** Presses a button of the showing dialog and runs what it posts. */
	static void press(int button) {
		shownDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void lookUpOnMemberTab() {
		TestBackend.login("13800000001", "123456");
		ZHMainActivity main = Robolectric.buildActivity(ZHMainActivity.class).setup().get();
		// Lets the screen's delayed start-up work run; the loop below then pops any screens it
		// started, so the later clicks are checked on their own.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		while (started(main) != null) ;
		EditText phone = main.findViewById(R.id.id_member_phone_edit);
		// Typing a full phone number starts the look-up by itself; a registered member brings a
		// titled dialog and sets Current.member with the member's available points.
		phone.setText("13900000001");
		waitFor(() -> shownDialog() != null);
		assertEquals("该会员已经注册，可以直接积分兑换", title(shownDialog()));
		assertEquals(170, Current.member.idot);
		shownDialog().dismiss();

		// An unknown number offers registration, and accepting opens the register screen with the
		// number filled in.
		phone.setText("13900000009");
		waitFor(() -> shownDialog() != null);
		assertEquals("该手机号码尚未注册，是否为其注册？", message(shownDialog()));
		press(AlertDialog.BUTTON_POSITIVE);
		Intent reg = shadowOf(main).getNextStartedActivity();
		assertEquals(ZHMemberRegisterActivity.class.getName(), reg.getComponent().getClassName());
		ZHMemberRegisterActivity register = Robolectric.buildActivity(ZHMemberRegisterActivity.class, reg).setup().get();
		assertEquals("13900000009", text(register, R.id.id_member_phone_edit));

		// Each operation button starts its own screen, and started pops each intent, so every
		// assertion sees only its own.
		main.findViewById(R.id.id_member_oper_point).performClick();
		assertEquals(ZHMemberScanActivity.class.getName(), started(main));
		main.findViewById(R.id.id_member_oper_exchange).performClick();
		assertEquals(ZHMemberExchangeActivity.class.getName(), started(main));
		main.findViewById(R.id.id_member_oper_register).performClick();
		assertEquals(ZHMemberRegisterActivity.class.getName(), started(main));
	}

	/**
	 * Idles first, so a toast posted by a handler has been shown.
	 */
	static String toast() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	/** A field of the backend's member record (the stand-in keeps its state in memory). */
	static Object backendMember(String phone, String field) throws Exception {
		// The members map is private and keyed by phone, and the record's fields are read by name,
		// so these names must match BackendServer's fields.
		Field f = BackendServer.class.getDeclaredField("members");
		f.setAccessible(true);
		Object m = ((Map<?, ?>) f.get(TestBackend.start())).get(phone);
		// An unknown phone gives null, which the tests use to show that nothing was registered.
		if (m == null)
			return null;
		Field g = m.getClass().getDeclaredField(field);
		g.setAccessible(true);
		return g.get(m);
	}

	static int backendAvail(String phone) throws Exception {
		// Available points are earned minus used, e.g. 300 earned and 130 used give 170.
		return (Integer) backendMember(phone, "earned") - (Integer) backendMember(phone, "used");
	}

	static ZHMemberRegisterActivity fillRegister(String phone, String pwd1, String pwd2) {
		// The register screen prefills from this static phone, so it is cleared to start without a
		// number carried over from an earlier screen.
		ZHMemberRegisterActivity.phoneNumber = "";
		ZHMemberRegisterActivity reg = Robolectric.buildActivity(ZHMemberRegisterActivity.class).setup().get();
		((EditText) reg.findViewById(R.id.id_member_phone_edit)).setText(phone);
		((EditText) reg.findViewById(R.id.id_member_pwd1_edit)).setText(pwd1);
		((EditText) reg.findViewById(R.id.id_member_pwd2_edit)).setText(pwd2);
		return reg;
	}

	@Test
	public void registration() throws Exception {
		TestBackend.login("13800000001", "123456");
		// Phone checks come first, for an empty number and then one that is not 11 digits;
		// passwords shorter than 6 and mismatched ones follow, and none of these reaches the
		// backend.
		String[][] refused = { { "", "手机号不能留空" }, { "1390000", "手机号长度必须为11位" } };
		for (String[] r : refused) {
			fillRegister(r[0], "111111", "111111").findViewById(R.id.id_button_register_confirm).performClick();
			assertEquals(r[1], toast());
		}
		fillRegister("13900000011", "123", "123").findViewById(R.id.id_button_register_confirm).performClick();
		assertEquals("密码不能为空，且最不少于6位", toast());
		fillRegister("13900000011", "111111", "222222").findViewById(R.id.id_button_register_confirm).performClick();
		assertEquals("两次输入的密码不一致", toast());
		assertNull(backendMember("13900000011", "phone"));

		// each button of the success dialog, one registration each
		int[] buttons = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE };
		String[] next = { ZHMemberScanActivity.class.getName(), ZHMemberExchangeActivity.class.getName(), null };
		for (int i = 0; i < 3; i++) {
			// The phones end in 11, 12 and 13.
			String phone = "1390000001" + (i + 1);
			ZHMemberRegisterActivity reg = fillRegister(phone, "111111", "111111");
			while (started(reg) != null) ;
			if (i == 0) {
				// Only the first registration sets a birth date. Month index 4 is May, since
				// DatePicker months start at 0, so the button shows the 6th of May 1990 and the
				// backend stores 1990-05-06.
				reg.findViewById(R.id.id_member_button_baby_birth_parent).performClick();
				DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
				picker.updateDate(1990, 4, 6);
				picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals("1990年05月06日", ((TextView) reg.findViewById(R.id.id_member_button_baby_birth)).getText().toString());
			}
			reg.findViewById(R.id.id_button_register_confirm).performClick();
			waitFor(() -> shownDialog() != null);
			assertEquals("“注册成功”欢迎加入示例会员俱乐部！", title(shownDialog()));
			assertEquals(phone, backendMember(phone, "phone"));
			assertEquals(phone, Current.memberPhone);
			press(buttons[i]);
			assertEquals(next[i], started(reg));
			assertEquals(i < 2, reg.isFinishing());
			assertEquals(i < 2 ? phone : "", Current.memberPhone);
		}
		assertEquals("1990-05-06", backendMember("13900000011", "birthday"));
		assertEquals(0, Current.getScanType());

		// A number the backend already holds is refused with a titled dialog.
		fillRegister("13900000002", "111111", "111111").findViewById(R.id.id_button_register_confirm).performClick();
		waitFor(() -> shownDialog() != null);
		assertEquals("此手机号已存在", title(shownDialog()));
		shownDialog().dismiss();
	}

	/** Types a code in the scanner's manual dialog and waits until the scanner has handled it. */
	static void manual(ZHMemberScanActivity scan, String code) {
		scan.findViewById(R.id.id_button_code_manual).performClick();
		waitFor(() -> shownDialog() != null);
		((EditText) shownDialog().findViewById(R.id.id_scan_code_manual_edit)).setText(code);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/** Opens the next started screen (a result/confirm/verify screen) as the system would. */
	static <T extends Activity> T open(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	@Test
	public void pointScanning() throws Exception {
		TestBackend.login("13800000001", "123456");
		// Scan type 0 is point scanning.
		Current.setScanType(0);
		ZHMemberScanActivity scan = Robolectric.buildActivity(ZHMemberScanActivity.class).setup().get();
		// The code is taken from the scanned URL, here 100004, as the duplicate check later
		// confirms. With no member phone set yet, the scanner asks for one first.
		scan.onScanned("http://shop.example/p?a=b=100004");
		waitFor(() -> shownDialog() != null);
		assertEquals("请先输入会员手机号码", title(shownDialog()));
		((EditText) shownDialog().findViewById(R.id.id_member_phone_edit)).setText("13900000002");
		// Accepting the phone makes it the current member, and the pending code becomes the first
		// product.
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> PointProduct.listScanProducts(0).size() == 1);
		assertEquals("13900000002", Current.memberPhone);
		manual(scan, "200003");
		waitFor(() -> text(scan, R.id.id_scanner_tip).startsWith("已扫2件")); // the tip follows the list, posted
		// 100004 is worth 50 and 200003 is worth 20, so two codes total 70, and the tip names the
		// latest code with its points.
		assertEquals("已扫2件共70分，积分码200003(20分)", text(scan, R.id.id_scanner_tip));
		// 100001 and 300002 go into the list here; the confirm step later shows what the backend
		// does with them.
		manual(scan, "100001");
		manual(scan, "300002");
		waitFor(() -> PointProduct.listScanProducts(0).size() == 4);
		// A code already in the list gives a toast and adds nothing.
		scan.onScanned("100004");
		assertEquals("该积分码已经扫入", toast());
		// An unknown code shows a dialog and leaves the list at four.
		manual(scan, "999999");
		waitFor(() -> shownDialog() != null);
		assertEquals("无效积分码:999999", message(shownDialog()));
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(4, PointProduct.listScanProducts(0).size());
		// Accepting the cancel question still leaves the four codes in the list, as the results
		// screen then shows.
		scan.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("确定取消本次积分扫码？", message(shownDialog()));
		press(AlertDialog.BUTTON_POSITIVE);

		scan.findViewById(R.id.id_button_code_scan_done).performClick();
		ZHMemberScanResultActivity result = open(scan, ZHMemberScanResultActivity.class);
		ListView rows = result.findViewById(R.id.id_list_view);
		assertEquals(4, rows.getAdapter().getCount());
		// Rows are maps, and the code column is HTML with the points in red; row 1 is 200003.
		assertEquals("<font color=\"red\">20分</font> 积分码:200003", ((Map<?, ?>) rows.getAdapter().getItem(1)).get("code"));
		// Long-pressing row 3 and choosing delete removes it from both the adapter and the shared
		// scan list.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 3, 3);
		ArrayList<View> delete = new ArrayList<>();
		shownDialog().getWindow().getDecorView().findViewsWithText(delete, "删除", View.FIND_VIEWS_WITH_TEXT);
		delete.get(0).performClick();
		assertEquals(3, rows.getAdapter().getCount());
		assertEquals(3, PointProduct.listScanProducts(0).size());

		// Confirming submits the points, and the confirm screen opens only after the backend
		// reply.
		result.findViewById(R.id.id_button_point_confirm).performClick();
		waitFor(() -> shadowOf(result).peekNextStartedActivity() != null);
		ZHMemberScanResultConfirmActivity confirm = open(result, ZHMemberScanResultConfirmActivity.class);
		// Group 0 holds the two credited codes, 50+20 = 70; group 1 lists 100001 as already used.
		// The 190 available matches the backend's earned minus used.
		assertEquals("本次积分70分，可用190分", text(confirm, R.id.id_member_point_tip));
		ExpandableListAdapter groups = ((ExpandableListView) confirm.findViewById(R.id.id_list_view)).getExpandableListAdapter();
		assertEquals(2, groups.getChildrenCount(0));
		assertEquals("积分码100001已被使用  100001", ((Map<?, ?>) groups.getChild(1, 0)).get("idot"));
		assertEquals(190, backendAvail("13900000002"));
	}

	/** The exchange screen with the member's phone typed in its header. */
	static ZHMemberExchangeActivity exchangeScreen(String phone) {
		// With no current member the screen opens with every product lacking points; the phone
		// typed in the header then loads the member's points and products.
		Current.clearCurrentMember();
		ZHMemberExchangeActivity ex = Robolectric.buildActivity(ZHMemberExchangeActivity.class).setup().get();
		ExpandableListView lists = ex.findViewById(R.id.id_list_view);
		// the lists asked for on opening (no member yet: every product lacks points) come first
		waitFor(() -> lists.getExpandableListAdapter().getChildrenCount(1) == 4);
		((EditText) ex.findViewById(R.id.id_member_phone_edit)).setText(phone);
		// The screen is ready once the available points show in full and the first group has
		// products.
		waitFor(() -> text(ex, R.id.id_member_idot_sure).endsWith("分") && lists.getExpandableListAdapter().getChildrenCount(0) > 0);
		return ex;
	}

	@Test
	public void exchangeScanning() throws Exception {
		TestBackend.login("13800000001", "123456");
		ZHMemberExchangeActivity ex = exchangeScreen("13900000001");
		while (started(ex) != null) ;
		// The exchange-now button sets scan type 1 and opens the scanner.
		ex.findViewById(R.id.id_member_button_point_exchange_now).performClick();
		assertEquals(1, Current.getScanType());
		ZHMemberScanActivity scan = open(ex, ZHMemberScanActivity.class);
		for (String code : new String[] { "100004", "200003", "100001" })
			manual(scan, code);
		waitFor(() -> text(scan, R.id.id_scanner_tip).startsWith("已扫3件")); // the tip follows the list, posted
		// In exchange mode the tip counts items and names the latest code, with no points.
		assertEquals("已扫3件，兑换码100001", text(scan, R.id.id_scanner_tip));
		scan.findViewById(R.id.id_button_code_scan_done).performClick();
		ZHMemberScanResultActivity result = open(scan, ZHMemberScanResultActivity.class);
		result.findViewById(R.id.id_button_point_confirm).performClick();
		// Exchange results go through SMS verification. Confirming before sending a code, then
		// before typing it, are each refused with a toast.
		ZHMemberScanResultVerifyActivity verify = open(result, ZHMemberScanResultVerifyActivity.class);
		EditText code = verify.findViewById(R.id.id_member_sms_code_edit);
		verify.findViewById(R.id.id_button_verify_confirm).performClick();
		assertEquals("请先发送短信验证码。", toast());
		verify.findViewById(R.id.id_button_get_sms_code).performClick();
		waitFor(() -> shownDialog() != null);
		assertEquals("验证码发送成功，请注意查收短信！", message(shownDialog()));
		shownDialog().dismiss();
		verify.findViewById(R.id.id_button_verify_confirm).performClick();
		assertEquals("请先输入验证码。", toast());
		code.setText(BackendServer.lastSmsCode("13900000001"));
		verify.findViewById(R.id.id_button_verify_confirm).performClick();
		waitFor(() -> shadowOf(verify).peekNextStartedActivity() != null);
		// Available points drop from 170 to 100, a deduction of 70. The third code, 100001, fails,
		// and its reason is stored on the shared scan list.
		assertEquals(100, backendAvail("13900000001"));
		assertEquals("积分码无效", PointProduct.listScanProducts(1).get(2).failReason);
		ZHMemberScanResultConfirmActivity confirm = open(verify, ZHMemberScanResultConfirmActivity.class);
		assertEquals("扣除70分，剩余100分", text(confirm, R.id.id_member_point_tip));
		// Current.member follows the backend, with 100 available and used up from 130 to 200.
		assertEquals("100 avail, 200 used", Current.member.idot + " avail, " + Current.member.idotUsed + " used");
		verify.findViewById(R.id.id_button_verify_back).performClick();
		assertTrue(verify.isFinishing());
	}

	static String title(ExpandableListAdapter a, int group, int child) {
		return String.valueOf(((Map<?, ?>) a.getChild(group, child)).get("title"));
	}

	@Test
	public void memberExchange() throws Exception {
		TestBackend.login("13800000001", "123456");
		// Reset before the screen opens, since this static value persists between tests and the
		// first send below must be allowed.
		ZHMemberExchangeActivity.smsCashSent = -1;
		ZHMemberExchangeActivity ex = exchangeScreen("13900000001");
		// Total 300, used 130, available 170.
		assertEquals("300分 130分 170分", text(ex, R.id.id_member_idot_total) + " " + text(ex, R.id.id_member_idot_used) + " "
				+ text(ex, R.id.id_member_idot_sure));
		ExpandableListAdapter lists = ((ExpandableListView) ex.findViewById(R.id.id_list_view)).getExpandableListAdapter();
		// With the member loaded, each group holds two products, whereas with no member all four
		// sat in group 1.
		assertEquals("品牌购物袋 定制围裙 2", title(lists, 0, 0) + " " + title(lists, 0, 1) + " " + lists.getChildrenCount(0));
		assertEquals("不锈钢保温杯 电饭煲 2", title(lists, 1, 0) + " " + title(lists, 1, 1) + " " + lists.getChildrenCount(1));

		((ViewGroup) ex.findViewById(R.id.id_tabs_tab_titles)).getChildAt(1).performClick();
		EditText idot = ex.findViewById(R.id.id_member_exchange_cash_idot_use);
		EditText code = ex.findViewById(R.id.id_member_sms_code_edit);
		View send = ex.findViewById(R.id.id_button_get_sms_code), confirm = ex.findViewById(R.id.id_button_verify_confirm);
		assertEquals("13900000001", text(ex, R.id.id_member_phone_textview));
		confirm.performClick();
		assertEquals("请先发送短信验证码。", toast());
		// The points field is checked before sending: first empty, then 171, one more than the 170
		// available.
		String[][] refused = { { "", "请先输入扣除的积分数。" }, { "171", "抱歉，您的可用积分数不足以抵扣。" } };
		for (String[] r : refused) {
			idot.setText(r[0]);
			send.performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(r[1], message(shownDialog()));
			shownDialog().dismiss();
		}
		// 50 points lets the code be sent; a second send right away hits the 120-second limit.
		idot.setText("50");
		send.performClick();
		waitFor(() -> shownDialog() != null);
		assertEquals("验证码发送成功，请注意查收短信！", message(shownDialog()));
		shownDialog().dismiss();
		send.performClick();
		assertTrue(toast().startsWith("两次短信发送间隔不能少于120秒。请等待"));
		confirm.performClick();
		assertEquals("请先输入验证码。", toast());
		code.setText(BackendServer.lastSmsCode("13900000001"));
		// A non-number in the points field is refused at confirm even with a code entered.
		idot.setText("5x");
		confirm.performClick();
		assertEquals("请先输入有效的扣除积分数。", toast());
		// 50 points are deducted, so available goes from 170 to 120 and used from 130 to 180, and
		// the code field is emptied after success.
		idot.setText("50");
		confirm.performClick();
		waitFor(() -> shownDialog() != null);
		assertEquals("兑换代金券成功，扣除积分50分，可兑换积分120分，请与门店联系并获取兑换礼品。", message(shownDialog()));
		assertEquals(120, backendAvail("13900000001"));
		assertEquals("180分 120分", text(ex, R.id.id_member_idot_used) + " " + text(ex, R.id.id_member_idot_sure));
		assertEquals("", code.getText().toString());
	}
}
