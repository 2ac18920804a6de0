/*
 * Robolectric tests of the clerk list and the clerk add/edit screen, run as the boss. rows() lays
 * the expandable list out by hand so its child views exist, then turns each one into a string.
 * tapRow clicks a row by that string, and open() builds the view screen from the intent the click
 * started. After each save the test pauses and resumes the list and waits until the rows show the
 * change, including a clerk moving to the disabled group.
 */
package com.zh.bhmm.retailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Clerks: the list in enabled/disabled groups, adding a clerk and editing one. */
@RunWith(RobolectricTestRunner.class)
public class StoreEmployeeTest {

	/** The list's rows as shown: "#group" for a group header, else "name phone". */
	static List<String> rows(Activity a) {
		// Under Robolectric the list has no children until it is measured and laid out. Rows
		// falling below the 4000 px height would not be counted.
		ExpandableListView list = a.findViewById(R.id.id_store_employee_list);
		list.measure(0, 0);
		list.layout(0, 0, 480, 4000);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View r = list.getChildAt(i);
			TextView g = r.findViewById(R.id.id_my_employee_list_item_title);
			// A row containing the group title view is a header. Any other row is read from its
			// title and subtitle.
			out.add(g != null ? "#" + g.getText()
					: ((TextView) r.findViewById(R.id.id_title)).getText() + " " + ((TextView) r.findViewById(R.id.id_sub_title)).getText());
		}
		return out;
	}

	static void tapRow(Activity a, String row) {
		ExpandableListView list = a.findViewById(R.id.id_store_employee_list);
		// The index among the laid-out children is passed as the click position. This equals the
		// adapter position only while the first child is position 0.
		int i = rows(a).indexOf(row);
		list.performItemClick(list.getChildAt(i), i, 0);
	}

	static Activity open(Activity from) {
		// Takes the intent the last click started. Adding and editing both open the same view
		// activity.
		Intent next = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(ZHStoreEmployeeViewActivity.class, next).setup().get();
	}

	static void confirm(Activity a, String toast) {
		// The reset lets the wait match only a toast from this click.
		ShadowToast.reset();
		a.findViewById(R.id.id_button_employee_view_confirm).performClick();
		TestBackend.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	static void ok(Activity a, String msg) {
		TestBackend.waitFor(() -> TestBackend.shownDialog() != null);
		assertEquals(msg, shadowOf(TestBackend.shownDialog()).getMessage().toString());
		TestBackend.shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Returns once the OK press has finished the screen.
		TestBackend.waitFor(a::isFinishing);
	}

	@Test
	public void bossAddsAndEditsClerks() {
		TestBackend.login("13800000001", "123456");
		ActivityController<ZHStoreEmployeeListActivity> c = Robolectric.buildActivity(ZHStoreEmployeeListActivity.class).setup();
		ZHStoreEmployeeListActivity list = c.get();
		List<String> seeded = List.of("#启用店员", "陈店长(店长) 13800000001", "刘店员 13800000002", "#停用店员", "赵店员 13800000003");
		// The rows fill in only after the backend replies, so this waits for the seeded list.
		TestBackend.waitFor(() -> rows(list).equals(seeded));

		list.findViewById(R.id.id_tool_actionbar_menu_right).performClick();
		Activity add = open(list);
		EditText phone = add.findViewById(R.id.id_store_employee_phone_edit), name = add.findViewById(R.id.id_store_employee_name_edit);
		EditText pwd1 = add.findViewById(R.id.id_store_employee_pwd1_edit), pwd2 = add.findViewById(R.id.id_store_employee_pwd2_edit);
		// The checks run in order: phone, name, password length, then the match of the two
		// passwords.
		confirm(add, "手机号不能留空");
		phone.setText("13800000004");
		confirm(add, "店员姓名不能留空");
		name.setText("孙店员");
		pwd1.setText("12345");
		pwd2.setText("12345");
		confirm(add, "密码不能为空，且最不少于6位");
		pwd1.setText("123456");
		confirm(add, "两次输入的密码不一致");
		pwd2.setText("123456");
		((RadioButton) add.findViewById(R.id.id_employee_enable)).setChecked(true);
		add.findViewById(R.id.id_button_employee_view_confirm).performClick();
		ok(add, "店员添加成功！");
		c.pause().resume();
		TestBackend.waitFor(() -> rows(list).contains("孙店员 13800000004"));
		// The new enabled clerk is at index 3, last in the enabled group and just before the
		// disabled header.
		assertEquals(3, rows(list).indexOf("孙店员 13800000004"));

		tapRow(list, "刘店员 13800000002");
		Activity edit = open(list);
		phone = edit.findViewById(R.id.id_store_employee_phone_edit);
		assertEquals("13800000002", phone.getText().toString());
		// Editing locks the phone field, and the password rows are hidden.
		assertFalse(phone.isEnabled());
		assertEquals(View.GONE, ((View) edit.findViewById(R.id.id_store_employee_pwd1_edit).getParent()).getVisibility());
		((EditText) edit.findViewById(R.id.id_store_employee_name_edit)).setText("刘店员二");
		((RadioButton) edit.findViewById(R.id.id_employee_disable)).setChecked(true);
		edit.findViewById(R.id.id_button_employee_view_confirm).performClick();
		ok(edit, "店员资料修改成功！");
		// After disabling, the clerk moves to the disabled group under the new name.
		c.pause().resume();
		TestBackend.waitFor(() -> rows(list).equals(List.of("#启用店员", "陈店长(店长) 13800000001", "孙店员 13800000004",
				"#停用店员", "刘店员二 13800000002", "赵店员 13800000003")));
	}
}
