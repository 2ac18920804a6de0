/*
 * Hosts the main screen shown after login. It pairs a ViewPager of member, store and settings
 * fragments with a ToolTabBar and a title view. onCreate resets shared state (the current member
 * and both scan product lists), shows the cached banner and requests fresh content. It then builds
 * the pages and tabs in the same order as the tab_titles array. Back exits only on a second press
 * within two seconds, and it sets Current.reallyExit so the login screen beneath also finishes.
 */
package com.zh.bhmm.retailer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.so.utils.Utils;
import com.so.views.ToolTabBar;
import com.so.views.ToolTabBarItem;
import com.zh.ZHActivity;
import com.zh.bh.data.PointProduct;
import com.zh.bhmm.retailer.tabviews.fragments.FragmentMemberMain;
import com.zh.bhmm.retailer.tabviews.fragments.FragmentSettingMain;
import com.zh.bhmm.retailer.tabviews.fragments.FragmentStoreMain;
import com.zh.fragments.BaseFragment;

public class ZHMainActivity extends ZHActivity
{
	public static enum UserRole
	{
		ROLE_BOSS, ROLE_EMPLOYEE
	};

	public static UserRole role = UserRole.ROLE_BOSS;

	public static void setEmployee()
	{
		role = UserRole.ROLE_EMPLOYEE;
	}

	public static boolean isBoss()
	{
		// Once a user has logged in, that user's own isBoss decides. Before that the static role
		// is used, which is ROLE_BOSS unless setEmployee was called.
		return Current.user != null ? Current.user.isBoss() : role == UserRole.ROLE_BOSS;
	}

	ToolTabBar tabs;
	ViewPager viewPager;
	String[] titles;

	long lastBack = 0;

	@Override
	public void onBackPressed()
	{
		// lastBack starts at 0, so the first press only shows the toast. For example, a press at
		// 10000 ms stores 10000; a press at 11500 gives 1500 < 2000 and exits, while one at 12500
		// just restarts the window.
		if (System.currentTimeMillis() - lastBack < 2000)
		{
			Current.reallyExit = true;
			super.onBackPressed();
		}
		else
		{
			lastBack = System.currentTimeMillis();
			Utils.toastShort(this, "再按一次退出程序");
		}
	}

	private void initBannerAndBHInfoNews()
	{
		// The cached banner from the "bhmm" preferences is applied at once, as empty strings if
		// none was saved. The requests below then fetch fresh data, with empty callbacks.
		String bannerUrl = getSharedPreferences("bhmm", Context.MODE_PRIVATE).getString("bannerUrl", "");
		String clickUrl = getSharedPreferences("bhmm", Context.MODE_PRIVATE).getString("clickUrl", "");
		Current.setBannerImageUrl(bannerUrl, clickUrl);
		Current.requestAdvert(zhAct, new Runnable()
		{
			@Override
			public void run()
			{

			}
		});
		Current.requestActivities(this, 0, new Runnable()
		{
			@Override
			public void run()
			{

			}
		});
		Current.requestActivities(this, 1, new Runnable()
		{
			@Override
			public void run()
			{

			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Current.reallyExit = false;
		Current.clearCurrentMember();
		// Both scan lists, 0 and 1, are emptied each time this screen is created.
		PointProduct.clearScanProducts(0);
		PointProduct.clearScanProducts(1);
		initBannerAndBHInfoNews();
		titles = getResources().getStringArray(R.array.tab_titles);
		final TextView titleView = (TextView) findViewById(R.id.id_main_title);
		titleView.setText(titles[0]);
		final BaseFragment fragments[] = new BaseFragment[] {
			new FragmentMemberMain(), new FragmentStoreMain(), new FragmentSettingMain() };
		viewPager = (ViewPager) findViewById(R.id.id_viewpager);
		FragmentManager fm = getSupportFragmentManager();
		FragmentPagerAdapter adapter = new FragmentPagerAdapter(fm)
		{
			@Override
			public int getCount()
			{
				// The page count comes from titles, but getItem indexes the three-element fragment
				// array. tab_titles must therefore have exactly three entries, which also covers
				// the titles[0..2] reads below.
				return titles.length;
			}

			@Override
			public Fragment getItem(int pageIndex)
			{
				return fragments[pageIndex];
			}
		};
		viewPager.setAdapter(adapter);

		tabs = (ToolTabBar) findViewById(R.id.id_main_tabs);
		ToolTabBarItem item = new ToolTabBarItem(this);
		item.setTitle(titles[0]);
		item.setImage(R.drawable.icon_member);
		tabs.addTabItem(item);

		item = new ToolTabBarItem(this);
		item.setTitle(titles[1]);
		item.setImage(R.drawable.icon_store);
		tabs.addTabItem(item);

		item = new ToolTabBarItem(this);
		item.setTitle(titles[2]);
		item.setImage(R.drawable.icon_me);
		tabs.addTabItem(item);

		// The tabs are added in page order, so a tab index equals its page index, and the callback
		// uses it to pick the title.
		tabs.setViewPager(viewPager);
		tabs.selectTabBarItem(0);
		tabs.setTabSelectCallback(new ToolTabBar.TabSelectCallBack()
		{
			@Override
			public void onTabSelected(int tabIndex)
			{
				titleView.setText(titles[tabIndex]);
			}
		});
	}

}
