/*
 * Drives the bank-account list and edit screens under Robolectric for TestBackend's logged-in shop
 * user. It checks how rows show, choosing the account in use, deleting, adding and editing. Static
 * helpers lay the list out, read a row as one joined string, press through dialogs and pickers,
 * and open the edit screen from the intent the list started. Each asynchronous step is followed by
 * TestBackend.waitFor or a main-looper idle before its result is read. The first test is one
 * sequence whose later steps depend on the backend state the earlier ones leave, so its order
 * matters.
 */
package com.zh.bhmm.retailer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zh.product.BHNetworkOld;
import com.zh.product.ZHNetwork;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Bank accounts: list, choose, delete, add and edit with the pickers. */
@RunWith(RobolectricTestRunner.class)
public class BankAccountTest {

	/**
	 * Runs every task queued on the paused main looper, so posted UI work such as dialog button
	 * handlers or adapter refreshes has happened before the next assertion.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Robolectric gives the list no real size, so it is measured and laid out in a 480x2000 box
	 * here; without this getChildAt returns nothing. Each call lays the list out again, which is
	 * also how refreshed adapter data becomes child views.
	 */
	static ListView list(ZHSettingBankAccListActivity a) {
		ListView l = a.findViewById(R.id.id_list_view);
		l.measure(0, 0);
		l.layout(0, 0, 480, 2000);
		return l;
	}

	/**
	 * Joins one visible row's holder name, bank label, card text and radio state with "|", e.g.
	 * "name|bank (province city)|6222********0001|true"; i is a child index, so it equals the
	 * adapter position only while the list is scrolled to the top.
	 */
	static String row(ListView l, int i) {
		View r = l.getChildAt(i);
		return ((TextView) r.findViewById(R.id.id_item_user_name_text)).getText() + "|"
				+ ((TextView) r.findViewById(R.id.id_item_bank_name_text)).getText() + "|"
				+ ((TextView) r.findViewById(R.id.id_item_bank_code_text)).getText() + "|"
				+ ((RadioButton) r.findViewById(R.id.id_item_is_choose_check)).isChecked();
	}

	/**
	 * Waits for the backend reply to bring up a dialog and keeps its message. It then presses the
	 * positive button and idles, so whatever that button posts, such as a refresh or finishing the
	 * screen, runs before the caller continues.
	 */
	static String dialogMessage() {
		TestBackend.waitFor(() -> TestBackend.shownDialog() != null);
		AlertDialog d = TestBackend.shownDialog();
		String m = shadowOf(d).getMessage().toString();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return m;
	}

	/** Long-presses the row and taps 删除 in its menu. */
	static void delete(ListView l, int i) {
		// The long-click listener is called directly with the row view, passing i as both position
		// and id.
		l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(i), i, i);
		// The row menu is a custom view inside the latest alert dialog; its first child is checked
		// to be the delete entry before it is clicked, so a changed menu order fails here instead
		// of triggering another action.
		ViewGroup menu = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("删除", ((TextView) menu.getChildAt(0)).getText().toString());
		menu.getChildAt(0).performClick();
	}

	/** A finger's tap on a view inside the list, as the list receives it. */
	static void tap(ListView l, View v) {
		// Converts the view's centre into list coordinates by adding each ancestor's left and top
		// up to the list. Example: a radio 40x20 at (400,10) in a row at (0,96) gives x = 20+400+0
		// = 420 and y = 10+10+96 = 116.
		int x = v.getWidth() / 2, y = v.getHeight() / 2;
		for (View p = v; p != l; p = (View) p.getParent()) {
			x += p.getLeft();
			y += p.getTop();
		}
		// A down then an up at the same point, 10 ms apart, go through the list's own touch
		// dispatch, so the test sees both what the touched child does and whether the list also
		// treats it as a row click.
		l.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		l.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/**
	 * Clears the previous toast first so the wait cannot be met by an old one, then returns the
	 * text of the toast this click produces.
	 */
	static String toast(View button) {
		ShadowToast.reset();
		button.performClick();
		TestBackend.waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Picks an entry in the list dialog now showing, e.g. a bank or a province, and idles so the
	 * pick's handler runs and may show the next dialog.
	 */
	static void pick(int index) {
		TestBackend.waitFor(() -> TestBackend.shownDialog() != null);
		shadowOf(TestBackend.shownDialog()).clickOnItem(index);
		idle();
	}

	/**
	 * Builds the edit screen from the intent the list screen last started, so it gets the same
	 * extras the app passed.
	 */
	static ZHSettingBankEditActivity edit(ZHSettingBankAccListActivity a) {
		ZHSettingBankEditActivity e = Robolectric.buildActivity(ZHSettingBankEditActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		idle();
		return e;
	}

	static void type(ZHSettingBankEditActivity e, int id, String text) {
		((EditText) e.findViewById(id)).setText(text);
	}

	@Test
	public void chooseDeleteAddAndEditAccounts() {
		// The user starts with two accounts, the first one in use, as the first two rows show.
		TestBackend.login("13800000001", "123456");
		ActivityController<ZHSettingBankAccListActivity> c = Robolectric.buildActivity(ZHSettingBankAccListActivity.class).setup();
		ZHSettingBankAccListActivity a = c.get();
		// The list fills only after the backend reply, so each poll lays the list out again until
		// two rows appear.
		TestBackend.waitFor(() -> list(a).getChildCount() == 2);
		ListView l = list(a);
		assertEquals("陈店长|中国工商银行 (北京 北京)|6222********0001|true", row(l, 0));
		assertEquals("陈店长|中国建设银行 (北京 北京)|6227********0002|false", row(l, 1));

		// edit: the card number is locked and masked
		l.performItemClick(l.getChildAt(1), 1, 1);
		// Clicking the second row opens the edit screen for that account, whose card field is
		// disabled and shows the same masked number as the list.
		ZHSettingBankEditActivity e = edit(a);
		EditText card = e.findViewById(R.id.id_label_bank_edit_card_no);
		assertFalse(card.isEnabled());
		assertEquals("6227********0002", card.getText().toString());
		type(e, R.id.id_label_bank_edit_name, "陈大明");
		e.findViewById(R.id.id_button_bank_edit_confirm).performClick();
		// Changing only the holder name and confirming sends an update.
		assertEquals("资金账号已经更新。", dialogMessage());

		// Pausing and resuming the list screen makes it reload, after which the second row shows
		// the new name while bank and card stay the same.
		c.pause().resume();
		idle();
		assertEquals("陈大明|中国建设银行 (北京 北京)|6227********0002|false", row(list(a), 1));

		// Deleting the account in use is refused with a message and leaves both rows.
		delete(l, 0);
		assertEquals("当前资金账号启用中，无法删除。", dialogMessage());

		// Tapping the second row's radio through the list switches the account in use. The success
		// toast comes after the backend reply, and the tap must not also open the edit screen.
		ShadowToast.reset();
		tap(l, l.getChildAt(1).findViewById(R.id.id_item_is_choose_check));
		TestBackend.waitFor(() -> "资金账号更新成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(a).getNextStartedActivity()); // the tick's tap on the row opens nothing
		// A real row click does open the edit screen, showing that the earlier empty result came
		// from the tap landing on the radio. The user's pay code and bank follow the new choice,
		// and the first row loses its tick.
		l.performItemClick(l.getChildAt(0), 0, 0);
		assertEquals(ZHSettingBankEditActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals("6227000000000002", Current.user.payCode);
		assertEquals("中国建设银行", Current.user.bankName);
		assertFalse(((RadioButton) l.getChildAt(0).findViewById(R.id.id_item_is_choose_check)).isChecked());

		// With the first account no longer in use, the same delete now succeeds, leaving one row.
		delete(l, 0);
		assertEquals("删除资金账号成功。", dialogMessage());
		assertEquals(1, list(a).getChildCount());

		// add: every field, the bank, then province and city from city.json
		a.findViewById(R.id.id_setting_bank_add_acc).performClick();
		e = edit(a);
		type(e, R.id.id_label_bank_edit_name, "陈店长");
		// A lowercase x typed at the end of the ID is shown uppercase.
		type(e, R.id.id_label_bank_edit_id, "11010519800101001x");
		assertEquals("11010519800101001X", ((EditText) e.findViewById(R.id.id_label_bank_edit_id)).getText().toString());
		type(e, R.id.id_label_bank_edit_card_no, "6212000000000003");
		// The bank takes one pick; the location takes two, province then city, after which the
		// button shows "province city".
		e.findViewById(R.id.id_label_bank_edit_bank).performClick();
		pick(1);
		e.findViewById(R.id.id_label_bank_local).performClick();
		pick(2);
		pick(1);
		assertEquals("广东省 深圳市", ((TextView) e.findViewById(R.id.id_label_bank_local)).getText().toString());
		// Once its dialog is accepted, a new account finishes the edit screen, and the list,
		// reloaded on resume, shows it as a second row that is not in use.
		e.findViewById(R.id.id_button_bank_edit_confirm).performClick();
		assertEquals("资金账号添加成功！", dialogMessage());
		assertTrue(e.isFinishing());
		c.pause().resume();
		idle();
		assertEquals("陈店长|招商银行 (广东省 深圳市)|6212********0003|false", row(list(a), 1));

		// a fresh list reads the saved accounts back from the backend
		ZHSettingBankAccListActivity b = Robolectric.buildActivity(ZHSettingBankAccListActivity.class).setup().get();
		// A second list screen loads from the backend, with the chosen account first holding the
		// edited name, then the added one.
		TestBackend.waitFor(() -> list(b).getChildCount() == 2);
		assertEquals("陈大明|中国建设银行 (北京 北京)|6227********0002|true", row(list(b), 0));
		assertEquals("陈店长|招商银行 (广东省 深圳市)|6212********0003|false", row(list(b), 1));
	}

	/** A form API request as the app sends it, for the logged-in user; waits for the reply. */
	static void send(String api, String... params) {
		// Starts from the app's basic params for the logged-in phone and adds params as name/value
		// pairs, so params must have even length. The reply goes into a one-element array because
		// the lambda cannot assign a local.
		HashMap<String, String> p = BHNetworkOld.basicParamsWithPhone(Current.userPhone);
		for (int i = 0; i < params.length; i += 2)
			p.put(params[i], params[i + 1]);
		String[] reply = { null };
		ZHNetwork.sendRequestWithParams(RuntimeEnvironment.getApplication(), p, api, (err, json) -> reply[0] = json);
		// Blocks until the callback stores the JSON, so successive calls reach the backend in
		// order.
		TestBackend.waitFor(() -> reply[0] != null);
	}

	@Test
	public void choosingAnAccountInAListLongerThanTheScreenLeavesOneInUse() {
		TestBackend.login("13800000001", "123456");
		// Ten more accounts are added through the form API, making twelve with the two the user
		// starts with.
		for (int i = 10; i < 20; i++)
			send("addPaycode", "code", "62220000000000" + i, "name", "Chen", "card", "110105198001010011", "bank", "ICBC");
		// The account in use is set to one that lies below the rows visible in an 800-pixel list.
		send("updatePaycode", "paycode", "6222000000000017"); // position 9
		ZHSettingBankAccListActivity a = Robolectric.buildActivity(ZHSettingBankAccListActivity.class).setup().get();
		ListView l = a.findViewById(R.id.id_list_view);
		// The wait is on the adapter count, not the child count, since only the visible rows get
		// views.
		TestBackend.waitFor(() -> l.getAdapter().getCount() == 12);
		l.measure(0, 0);
		l.layout(0, 0, 480, 800);
		// Position 9 has no view yet, so its radio will be set only when a recycled view is bound
		// to it.
		assertTrue(l.getChildCount() < 9);

		ShadowToast.reset();
		// Choosing the second row must clear the in-use flag on every other account in the data,
		// including the off-screen one; the indices appended in the loop make "1" mean exactly
		// position 1.
		tap(l, l.getChildAt(1).findViewById(R.id.id_item_is_choose_check));
		TestBackend.waitFor(() -> "资金账号更新成功！".equals(ShadowToast.getTextOfLatestToast()));
		idle();
		StringBuilder inUse = new StringBuilder();
		for (int i = 0; i < 12; i++)
			if (Current.bankList.get(i).isChoose)
				inUse.append(i);
		assertEquals("1", inUse.toString());
		// Scrolling position 9 into view and laying out again binds a view to it; its radio must
		// be unchecked, so binding has to follow the data and not the state left on the reused
		// view.
		l.setSelection(9);
		l.layout(0, 0, 480, 800);
		assertFalse(((RadioButton) l.getChildAt(9 - l.getFirstVisiblePosition()).findViewById(R.id.id_item_is_choose_check)).isChecked());
	}

	@Test
	public void editFormRefusesEachMissingOrWrongField() {
		TestBackend.login("13800000001", "123456");
		ZHSettingBankAccListActivity a = Robolectric.buildActivity(ZHSettingBankAccListActivity.class).setup().get();
		a.findViewById(R.id.id_setting_bank_add_acc).performClick();
		ZHSettingBankEditActivity e = edit(a);
		View ok = e.findViewById(R.id.id_button_bank_edit_confirm);
		EditText id = e.findViewById(R.id.id_label_bank_edit_id), card = e.findViewById(R.id.id_label_bank_edit_card_no);
		// Required fields are checked in order, name first, then ID.
		assertEquals("请先输入姓名", toast(ok));
		type(e, R.id.id_label_bank_edit_name, "王五");
		assertEquals("请输入身份证号码", toast(ok));

		// ID input: digits only, X only as the 18th character, at most 18
		id.setText("1a1x0");
		// The input filter drops letters other than X and any X outside the 18th place, so "1a1x0"
		// keeps "110".
		assertEquals("110", id.getText().toString());
		// Anything past 18 characters is cut off.
		id.setText("11010519800101001123");
		assertEquals("110105198001010011", id.getText().toString());
		id.setText("1101051980");
		// A short ID is refused only at confirm.
		assertEquals("身份证号码长度只能是18位", toast(ok));
		// The birth date is taken from characters 7 to 14. A year after the current one, month 13,
		// day 00 and a date in 1915 are each refused, and the assertion message is the birth
		// string, so a failure names the date that got through.
		int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
		for (String birth : new String[] { (year + 1) + "0101", "19801301", "19800100", "19151231" }) {
			id.setText("110105" + birth + "0011");
			assertEquals(birth, "身份证号码生日有误", toast(ok));
		}
		// Today's date as the birth date is accepted, moving on to the card number check.
		id.setText("110105" + new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()) + "0011");
		assertEquals("请输入银行卡号", toast(ok));

		// card number: leading zeros are dropped as typed
		card.setText("006212");
		// The leading zeros of "006212" are dropped as it is typed.
		assertEquals("6212", card.getText().toString());
		assertEquals("请选择开户城市", toast(ok));
		// a province picked, the city list closed unpicked: the button still shows its prompt
		e.findViewById(R.id.id_label_bank_local).performClick();
		// Picking a province and then cancelling the city dialog leaves the location unset, so
		// confirm still asks for a city.
		pick(2);
		TestBackend.waitFor(() -> TestBackend.shownDialog() != null);
		TestBackend.shownDialog().cancel();
		assertEquals("请选择开户城市", toast(ok));
	}
}
