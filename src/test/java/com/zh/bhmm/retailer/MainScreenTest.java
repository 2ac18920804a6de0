package com.zh.bhmm.retailer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.so.views.ToolTabBarItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The main screen: tabs, pager, title, news broadcast, double Back. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void tabsPagerAndBroadcast() {
		TestBackend.login("13800000001", "123456");
		Current.activities = null;
		Current.actHistory = null;
		ZHMainActivity main = Robolectric.buildActivity(ZHMainActivity.class).setup().get();
		TextView title = main.findViewById(R.id.id_main_title);
		ViewPager pager = main.findViewById(R.id.id_viewpager);
		ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.id_main_tabs)).getChildAt(1);
		assertEquals(3, strip.getChildCount());
		String[] names = { "会员", "门店", "我" };
		for (int i = 0; i < 3; i++)
			assertEquals(names[i], ((TextView) strip.getChildAt(i).findViewById(com.so.R.id.id_tool_tab_bar_item_title)).getText().toString());
		assertEquals("会员", title.getText().toString());
		strip.getChildAt(2).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertEquals("我", title.getText().toString());
		pager.setCurrentItem(1);
		assertEquals("门店", title.getText().toString());
		assertTrue(strip.getChildAt(1).findViewById(com.so.R.id.id_tool_tab_bar_item_image).isSelected());

		TextView broadcast = main.findViewById(R.id.id_main_broadcast_text);
		TestBackend.waitFor(() -> broadcast.getText().toString().contains("百惠零售通上线"));
		assertTrue(broadcast.getText().toString().startsWith("会员积分翻倍周"));
	}

	@Test
	public void doubleBackWithinTwoSecondsLeaves() throws InterruptedException {
		TestBackend.login("13800000001", "123456");
		ZHMainActivity main = Robolectric.buildActivity(ZHMainActivity.class).setup().get();
		shadowOf(main).setIsTaskRoot(false); // opened over the login screen
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		Thread.sleep(2100); // the app reads the wall clock
		main.onBackPressed();
		assertFalse(main.isFinishing());
		Thread.sleep(1500);
		main.onBackPressed();
		assertTrue(main.isFinishing());
		assertTrue(Current.reallyExit);
	}
}
