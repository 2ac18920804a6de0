/*
 * Builds the member tab: a single-title tool bar whose one page is a new FragmentMemberMain,
 * titled from the tab_title_member string, with setMenuLeft(0) applied before it is returned.
 */
package com.zh.bhmm.retailer.tabviews;

import android.content.Context;

import com.zh.ZHActivity;
import com.zh.bhmm.retailer.R;
import com.zh.bhmm.retailer.tabviews.fragments.FragmentMemberMain;

public class MainViewMember extends SingleTitleViews {

	public static MainViewMember getInstance(ZHActivity act) {
		MainViewMember views = new MainViewMember(act);
		views.initSingleTitleView(act, act.getString(R.string.tab_title_member), new FragmentMemberMain());
		views.setMenuLeft(0);
		return views;
	}

	public MainViewMember(Context context) {
		super(context);
	}

}
