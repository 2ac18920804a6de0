/*
 * Robolectric tests of the main screen's store tab for the boss and for a clerk. storeTab opens
 * tab 1, waits for the store views, then drains every activity started during setup, so later
 * getNextStartedActivity calls see only what the test's own clicks start. The boss test edits the
 * address and sees it on the main screen after a pause and resume. The clerk test checks that the
 * owner-only parts are hidden and that the address row starts nothing.
 */
package com.zh.bhmm.retailer;

import static com.zh.bhmm.retailer.TestBackend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Store tab: shop details; the boss edits the address, a clerk can't. */
@RunWith(RobolectricTestRunner.class)
public class StoreAddressTest {

	static ActivityController<ZHMainActivity> storeTab() {
		ActivityController<ZHMainActivity> c = Robolectric.buildActivity(ZHMainActivity.class).setup();
		((android.support.v4.view.ViewPager) c.get().findViewById(R.id.id_viewpager)).setCurrentItem(1);
		// The tab's views exist only once the page is built, so this wait avoids null lookups. The
		// empty loop after it then drains the started-activity queue.
		TestBackend.waitFor(() -> c.get().findViewById(R.id.id_store_name_text) != null);
		while (shadowOf(c.get()).getNextStartedActivity() != null);
		return c;
	}

	@Test
	public void bossEditsAddressAndStoreTabShowsIt() {
		TestBackend.login("13800000001", "123456");
		ActivityController<ZHMainActivity> c = storeTab();
		ZHMainActivity main = c.get();
		assertEquals("百惠便利店（望京店）", text(main, R.id.id_store_name_text));
		assertEquals("北京市朝阳区望京街10号", text(main, R.id.id_store_address_text));
		// The counts come from the logged-in user's cached figures, each with a unit suffix.
		assertEquals(Current.user.customers + "个", text(main, R.id.id_my_new_vip_info_text));
		assertEquals(Current.user.idotCount + "分", text(main, R.id.id_my_sale_info_text));
		assertEquals(View.VISIBLE, main.findViewById(R.id.id_store_main_owner_part).getVisibility());

		main.findViewById(R.id.id_store_address_main).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		// turned (or restored) first: the form is built again
		ZHStoreAddressUpdateActivity edit = Robolectric.buildActivity(ZHStoreAddressUpdateActivity.class, next).setup().recreate().get();
		// The field is looked up only after the recreated activity has its views.
		TestBackend.waitFor(() -> edit.findViewById(R.id.id_edit_store_address) != null);
		EditText address = edit.findViewById(R.id.id_edit_store_address);
		assertEquals("北京市朝阳区望京街10号", address.getText().toString());
		address.setText("");
		edit.findViewById(R.id.id_button_address_edit_confirm).performClick();
		// An empty address is refused with a toast, and the screen stays open.
		TestBackend.waitFor(() -> "门店地址不能为空，请输入地址。".equals(ShadowToast.getTextOfLatestToast()));

		address.setText("北京市朝阳区望京街20号");
		edit.findViewById(R.id.id_button_address_edit_confirm).performClick();
		TestBackend.waitFor(() -> TestBackend.shownDialog() != null);
		assertEquals("门店地址修改成功！", shadowOf(TestBackend.shownDialog()).getMessage().toString());
		TestBackend.shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestBackend.waitFor(edit::isFinishing);
		// After a pause and resume, the main screen shows the new address.
		c.pause().resume();
		assertEquals("北京市朝阳区望京街20号", text(main, R.id.id_store_address_text));
	}

	@Test
	public void clerkSeesNoOwnerPartNorAddressEdit() {
		TestBackend.login("13800000002", "654321");
		ZHMainActivity main = storeTab().get();
		assertEquals("百惠便利店（望京店）", text(main, R.id.id_store_name_text));
		assertEquals(View.GONE, main.findViewById(R.id.id_store_main_owner_part).getVisibility());
		// The edit mark may be INVISIBLE or GONE, so only "not VISIBLE" is checked.
		assertTrue(main.findViewById(R.id.id_address_edit).getVisibility() != View.VISIBLE);
		main.findViewById(R.id.id_store_address_main).performClick();
		// For a clerk, tapping the address row starts no activity.
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
