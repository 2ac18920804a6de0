/*
 * Checks the main screen under Robolectric after a TestBackend login. The first test follows tab
 * clicks and pager changes, each of which moves the title and the selected tab. It then waits for
 * the broadcast text and the banner image that come from the backend, checks where a banner tap
 * leads, and checks that Current.requestAdvert runs its completion callback. The second test
 * presses Back three times with real sleeps between them, to check that only two presses within
 * two seconds finish the screen.
 */
package com.zh.bhmm.retailer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.so.views.ToolTabBarItem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The main screen: tabs, pager, title, news broadcast, advert banner, double Back. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void tabsPagerBroadcastAndBanner() throws Exception {
		TestBackend.login("13800000001", "123456");
		// Static activity records in Current are cleared before the screen is built, since static
		// state persists between tests in one JVM.
		Current.activities = null;
		Current.actHistory = null;
		// Glide is one per JVM: a load that an earlier test left unfinished would hold this one
		Method tearDown = Glide.class.getDeclaredMethod("tearDown");
		tearDown.setAccessible(true);
		tearDown.invoke(null);
		ZHMainActivity main = Robolectric.buildActivity(ZHMainActivity.class).setup().get();
		TextView title = main.findViewById(R.id.id_main_title);
		ViewPager pager = main.findViewById(R.id.id_viewpager);
		// The tab bar's second child holds the three tab items.
		ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.id_main_tabs)).getChildAt(1);
		assertEquals(3, strip.getChildCount());
		String[] names = { "会员", "门店", "我" };
		for (int i = 0; i < 3; i++)
			assertEquals(names[i], ((TextView) strip.getChildAt(i).findViewById(com.so.R.id.id_tool_tab_bar_item_title)).getText().toString());
		assertEquals("会员", title.getText().toString());
		// A tab click moves the pager, and a pager change moves the title and selects the matching
		// tab image, so the link works both ways.
		strip.getChildAt(2).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertEquals("我", title.getText().toString());
		pager.setCurrentItem(1);
		assertEquals("门店", title.getText().toString());
		assertTrue(strip.getChildAt(1).findViewById(com.so.R.id.id_tool_tab_bar_item_image).isSelected());

		TextView broadcast = main.findViewById(R.id.id_main_broadcast_text);
		// The broadcast joins several news items; it is complete once the later item appears, and
		// the first item leads.
		TestBackend.waitFor(() -> broadcast.getText().toString().contains("百惠零售通上线"));
		assertTrue(broadcast.getText().toString().startsWith("会员积分翻倍周"));

		// the advert from getAdvert: its picture is loaded into the banner, a tap opens its address
		ImageView banner = main.findViewById(R.id.id_member_main_image_banner);
		String base = "http://127.0.0.1:" + TestBackend.start().port() + "/files/";
		TestBackend.waitFor(() -> banner.getDrawable() instanceof GlideBitmapDrawable);
		// Glide keeps its request in the view's tag, and the request's private model field holds
		// the URL it loaded.
		Field model = banner.getTag().getClass().getDeclaredField("model");
		model.setAccessible(true);
		assertEquals(base + "banner.png", model.get(banner.getTag()));
		banner.performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " " + base + "promo.html", open.getAction() + " " + open.getDataString());

		// a fetched advert also runs what its caller asked to run when done
		Current.setBannerImageUrl("", "");
		boolean[] done = { false };
		Current.requestAdvert(main, () -> done[0] = true);
		TestBackend.waitFor(() -> done[0]);
	}

	@Test
	public void doubleBackWithinTwoSecondsLeaves() throws InterruptedException {
		TestBackend.login("13800000001", "123456");
		ZHMainActivity main = Robolectric.buildActivity(ZHMainActivity.class).setup().get();
		shadowOf(main).setIsTaskRoot(false); // opened over the login screen
		// The first Back only shows the toast.
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		Thread.sleep(2100); // the app reads the wall clock
		// More than two seconds after the first press, this Back counts as a new first press and
		// does not finish.
		main.onBackPressed();
		assertFalse(main.isFinishing());
		Thread.sleep(1500);
		// 1.5 seconds later, a second press within the window finishes the screen and sets the
		// exit flag.
		main.onBackPressed();
		assertTrue(main.isFinishing());
		assertTrue(Current.reallyExit);
	}
}
