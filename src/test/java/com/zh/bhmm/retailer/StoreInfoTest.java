/*
 * Checks the news screen end to end against the test backend. It logs in, opens the main screen
 * and taps its broadcast text, then builds the news screen from the started intent. The `rows`
 * helper reads both tabs' lists and can tap a row. The test then follows a news item into the
 * viewer and its image into the image viewer, and finally recreates the news screen after
 * `Current.activities` has been emptied.
 */
package com.zh.bhmm.retailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zh.ZHImageViewerActivity;
import com.zh.ZHInfoViewerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** News: opened from the member tab's broadcast text, the two lists, a news item and its image. */
@RunWith(RobolectricTestRunner.class)
public class StoreInfoTest {

	/**
	 * Walks the view tree depth first and collects every ListView in child order, so the first
	 * tab's list comes before the second's.
	 */
	static void lists(View v, List<ListView> out) {
		if (v instanceof ListView)
			out.add((ListView) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				lists(((ViewGroup) v).getChildAt(i), out);
	}

	/** Each news row shown in either tab: "icon url|title|text"; a tap on a row if one matches tap. */
	static List<String> rows(Activity a, String tap) {
		List<ListView> lvs = new ArrayList<>();
		// Searches only under the view pager, so lists elsewhere on the screen are not counted.
		lists(a.findViewById(R.id.id_viewpager_info), lvs);
		List<String> out = new ArrayList<>();
		for (ListView lv : lvs)
			for (int i = 0; i < lv.getAdapter().getCount(); i++) {
				// Passing a null convertView makes the adapter build a fresh row for each
				// position, so rows that are not laid out on screen are still read.
				View r = lv.getAdapter().getView(i, null, lv);
				String title = ((TextView) r.findViewById(R.id.id_info_news_list_item_title)).getText().toString();
				out.add(r.findViewById(R.id.id_info_news_list_item_img).getContentDescription() + "|" + title + "|"
						+ ((TextView) r.findViewById(R.id.id_info_news_list_item_subtitle)).getText().toString().trim());
				// A null `tap` never matches, so passing null only reads the rows. The row's
				// position doubles as its id in the click.
				if (title.equals(tap))
					lv.performItemClick(r, i, i);
			}
		return out;
	}

	@Test
	public void newsFromTheBroadcastText() {
		TestBackend.login("13800000001", "123456");
		Current.activities = Current.actHistory = null;
		ZHMainActivity main = Robolectric.buildActivity(ZHMainActivity.class).setup().get();
		TextView broadcast = main.findViewById(R.id.id_main_broadcast_text);
		// Waits until the broadcast shows the first news title and the main screen has loaded
		// history; the loop below then drains the activities started so far, so the next started
		// activity is the one the tap opens.
		TestBackend.waitFor(() -> broadcast.getText().toString().startsWith("会员积分翻倍周") && Current.actHistory != null);
		while (shadowOf(main).getNextStartedActivity() != null);
		broadcast.performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ZHStoreInfoActivity.class.getName(), next.getComponent().getClassName());

		Current.actHistory = null; // not yet loaded: the second tab asks for it when first shown
		ActivityController<ZHStoreInfoActivity> turned = Robolectric.buildActivity(ZHStoreInfoActivity.class, next).setup();
		Activity info = turned.get();
		String files = System.getProperty("bhmm.host") + "files/";
		// The first tab alone yields two rows. Its item count must not depend on
		// `Current.activities` being refreshed here.
		TestBackend.waitFor(() -> rows(info, null).size() == 2);
		assertEquals(List.of(files + "logo.png|会员积分翻倍周|本周购买指定商品积分翻倍。", files + "logo.png|积分兑换保温杯|200 积分即可兑换不锈钢保温杯。"),
				rows(info, null));
		// Showing the first tab must leave history unloaded.
		assertNull(Current.actHistory);
		((ViewGroup) info.findViewById(R.id.id_tabs_tab_titles)).getChildAt(1).performClick();
		// Opening the second tab loads history, and its row becomes index 2 because the second
		// list follows the first in tree order.
		TestBackend.waitFor(() -> rows(info, null).size() == 3);
		assertEquals(files + "logo.png|百惠零售通上线|门店扫码积分全面上线。", rows(info, null).get(2));

		Current.activities = new ArrayList<>(); // a later refresh with fewer items; the rows shown stay
		// The adapter still holds the two earlier items, so the tap finds the row even though
		// `Current.activities` is now empty.
		rows(info, "会员积分翻倍周");
		next = shadowOf(info).getNextStartedActivity();
		Activity viewer = Robolectric.buildActivity(ZHInfoViewerActivity.class, next).setup().get();
		assertEquals("会员积分翻倍周", ((TextView) viewer.findViewById(R.id.id_info_news_view_title)).getText().toString());
		assertTrue(((TextView) viewer.findViewById(R.id.id_info_news_view_content)).getText().toString().startsWith("本周购买指定商品积分翻倍。"));
		viewer.findViewById(R.id.id_info_news_view_image).performClick();
		next = shadowOf(viewer).getNextStartedActivity();
		// The image tap passes the full image address as the "url" extra.
		assertEquals(files + "banner.png", next.getStringExtra("url"));
		Robolectric.buildActivity(ZHImageViewerActivity.class, next).setup();

		// turned (or restored): the news screen is built again; with no news it says so
		turned.recreate();
		// Recreating rebuilds the screen from the now empty `Current.activities`, which shows the
		// "no content" toast.
		TestBackend.waitFor(() -> "活动 无内容".equals(ShadowToast.getTextOfLatestToast()));
	}
}
