/*
 * Builds the settings tab: a single-title tool bar whose one page is a new FragmentSettingMain,
 * titled from the tab_title_me string, with setMenuLeft(0) applied before it is returned.
 */
package com.zh.bhmm.retailer.tabviews;

import android.content.Context;

import com.zh.ZHActivity;
import com.zh.bhmm.retailer.R;
import com.zh.bhmm.retailer.tabviews.fragments.FragmentSettingMain;

public class MainViewSetting extends SingleTitleViews {

	public static MainViewSetting getInstance(ZHActivity act) {
		MainViewSetting views = new MainViewSetting(act);
		views.initSingleTitleView(act, act.getString(R.string.tab_title_me), new FragmentSettingMain());
		views.setMenuLeft(0);
		return views;
	}

	public MainViewSetting(Context context) {
		super(context);
	}
	
}
