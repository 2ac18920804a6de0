/*
 * Robolectric tests for the rules behind member scanning, the SMS cooldown and the scan-result
 * totals. Each test calls member() first, which resets the test backend, fills the static Current
 * fields and clears the per-type scan list. The test then drives real activities and waits on the
 * backend with TestBackend.waitFor. The confirm totals show that scan type 0 adds points and type
 * 1 deducts them. Current and the scan lists are static and carry over between calls, so they are
 * reset before any screen is built.
 */
package com.zh.bhmm.retailer;

import static com.zh.bhmm.retailer.MemberJobsTest.message;
import static com.zh.bhmm.retailer.TestBackend.text;
import static com.zh.bhmm.retailer.MemberJobsTest.toast;
import static com.zh.bhmm.retailer.TestBackend.shownDialog;
import static com.zh.bhmm.retailer.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.zh.bh.data.MemberInfo;
import com.zh.bh.data.PointProduct;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The rules the member jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MemberRulesTest {

	/**
	 * Starts every test from one known member with 100 usable points out of 300 in total, and
	 * empties that type's scan list. The product counts and point totals asserted later depend on
	 * this reset.
	 */
	static void member(String phone, int type) {
		TestBackend.reset();
		Current.userPhone = "13800000001";
		Current.memberPhone = phone;
		Current.member = new MemberInfo();
		Current.member.idot = 100;
		Current.member.idotTotal = 300;
		Current.setScanType(type);
		PointProduct.clearScanProducts(type);
	}

	@Test
	public void onScannedKeepsTextAfterLastEquals() {
		member("13900000002", 0);
		ZHMemberScanActivity scan = Robolectric.buildActivity(ZHMemberScanActivity.class).setup().get();
		scan.onScanned("https://a.example/x?id=7&code=200004");
		scan.onScanned("300003");
		waitFor(() -> text(scan, R.id.id_scanner_tip).startsWith("已扫2件")); // posted after the list grows
		// Products keep scan order. The URL scan at index 0 keeps only the text after its last
		// '=', here 200004, and the plain code at index 1 is kept as typed.
		assertEquals("300003", PointProduct.listScanProducts(0).get(1).product.getPCode(0));
		assertEquals("200004", PointProduct.listScanProducts(0).get(0).product.getPCode(0));
		// nothing after the last '=': the manual entry opens, and scans wait while it is open
		scan.onScanned("code=");
		assertEquals("请输入积分码", MemberJobsTest.title(shownDialog()));
		// A scan while the manual-entry dialog is open must not add a product. The idle wait lets
		// any posted work run before the count is checked, and the count stays at 2.
		scan.onScanned("300004");
		waitFor(() -> true);
		assertEquals(2, PointProduct.listScanProducts(0).size());
	}

	/** A failed code lookup, a failed member lookup and a cancelled phone prompt each let the scanner go on. */
	@Test
	public void scannerResumesAfterFailedOrCancelledScans() {
		member("13900000002", 0);
		ZHMemberScanActivity scan = Robolectric.buildActivity(ZHMemberScanActivity.class).setup().get();
		// Makes the backend's code lookup fail. The scanner must then clear isScanned and show the
		// network-error toast instead of staying blocked.
		TestBackend.start().failing.add("getScanResult");
		scan.onScanned("100004");
		waitFor(() -> !scan.isScanned);
		assertEquals("网络错误", toast());

		// With an empty member phone, a scan first asks for a phone number, and cancelling that
		// prompt must leave isScanned false.
		Current.memberPhone = "";
		scan.onScanned("100004");
		waitFor(() -> shownDialog() != null);
		MemberJobsTest.press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(scan.isScanned);

		// Both member lookups fail here. After a phone is entered and confirmed, the scanner still
		// has to return to the ready state.
		TestBackend.start().failing.addAll(List.of("checkVip", "getVipIntegral"));
		scan.onScanned("100004");
		waitFor(() -> shownDialog() != null);
		((EditText) shownDialog().findViewById(R.id.id_member_phone_edit)).setText("13900000002");
		MemberJobsTest.press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> !scan.isScanned);
	}

	/** Presses send once the last code went out `ago` ms back; returns the refusal or the reply. */
	static String sendAfter(Activity a, long ago, boolean cash) {
		// Backdates the last send on the screen under test. Each screen keeps its own static
		// timestamp, so cash chooses which field is set.
		long at = System.currentTimeMillis() - ago;
		if (cash)
			ZHMemberExchangeActivity.smsCashSent = at;
		else
			ZHMemberScanResultVerifyActivity.smsCashSent = at;
		// Clearing old toasts makes toast() report only what this click produced.
		ShadowToast.reset();
		a.findViewById(R.id.id_button_get_sms_code).performClick();
		String t = toast();
		// A cooldown refusal is a toast starting with 两次 and opens no dialog. Any other outcome is
		// read from the dialog, which is dismissed so the next call sees only its own.
		if (t != null && t.startsWith("两次"))
			return t;
		waitFor(() -> shownDialog() != null);
		String m = message(shownDialog());
		shownDialog().dismiss();
		return m;
	}

	@Test
	public void smsCooldownsAre120Seconds() {
		member("13900000001", 1);
		ZHMemberExchangeActivity cash = MemberJobsTest.exchangeScreen("13900000001");
		// a number that does not fit is refused, as the exchange button refuses it
		((EditText) cash.findViewById(R.id.id_member_exchange_cash_idot_use)).setText("99999999999");
		// -1 puts the last send far in the past, so only the point amount that does not fit can
		// cause this refusal.
		ZHMemberExchangeActivity.smsCashSent = -1;
		cash.findViewById(R.id.id_button_get_sms_code).performClick();
		assertEquals("请先输入有效的扣除积分数。", toast());
		((EditText) cash.findViewById(R.id.id_member_exchange_cash_idot_use)).setText("20");
		PointProduct.addProduct(1, "100004", "杯", 50);
		Activity verify = Robolectric.buildActivity(ZHMemberScanResultVerifyActivity.class).setup().get();
		for (Activity a : new Activity[] { verify, cash }) {
			// Both screens follow the same rule. 45 s after a send, 120 - 45 = 75 s remain, and
			// once 120 s have passed the send goes through.
			assertEquals("两次短信发送间隔不能少于120秒。请等待75秒再发送。", sendAfter(a, 45_000, a == cash));
			assertEquals("验证码发送成功，请注意查收短信！", sendAfter(a, 120_000, a == cash));
		}
	}

	/**
	 * Builds the confirm screen over three products of one type: two valid ones worth 10 and 5,
	 * and one with a failReason worth 7 that the totals leave out.
	 */
	static ActivityController<ZHMemberScanResultConfirmActivity> confirm(int type) {
		member("13900000001", type);
		PointProduct.addProduct(type, "1", "杯", 10);
		PointProduct.addProduct(type, "2", "袋", 5);
		PointProduct.addProduct(type, "3", "锅", 7).failReason = "积分码无效";
		return Robolectric.buildActivity(ZHMemberScanResultConfirmActivity.class).setup();
	}

	@Test
	public void confirmTotalsPerScanType() {
		ZHMemberScanResultConfirmActivity c = confirm(0).get();
		// Type 0 adds only 10 + 5 = 15, so usable 100 becomes 115 and total 300 becomes 315. The
		// failed product's 7 counts in neither.
		assertEquals("本次积分15分，可用115分", text(c, R.id.id_member_point_tip));
		assertEquals(115, Current.member.idot);
		assertEquals(315, Current.member.idotTotal);
		ExpandableListAdapter groups = ((ExpandableListView) c.findViewById(R.id.id_list_view)).getExpandableListAdapter();
		// Group 1 holds the failed products. Its child row shows the failReason, two spaces, then
		// the product code.
		assertEquals("积分失败的产品(1个)", ((Map<?, ?>) groups.getGroup(1)).get("title"));
		assertEquals("积分码无效  3", ((Map<?, ?>) groups.getChild(1, 0)).get("idot"));

		ActivityController<ZHMemberScanResultConfirmActivity> exchange = confirm(1);
		c = exchange.get();
		// Type 1 deducts instead, so 100 - 15 = 85, and the exchange-now button is GONE.
		assertEquals("扣除15分，剩余85分", text(c, R.id.id_member_point_tip));
		assertEquals(85, Current.member.idot);
		assertEquals(View.GONE, c.findViewById(R.id.id_member_button_point_exchange_now).getVisibility());
		// Destroying the type-1 confirm screen empties that type's scan list.
		exchange.pause().stop().destroy();
		assertEquals(0, PointProduct.listScanProducts(1).size());
	}
}
