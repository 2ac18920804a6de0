/*
 * Builds the store tab: a single-title tool bar whose one page is a new FragmentStoreMain, titled
 * from the tab_title_store string, with setMenuLeft(0) applied before it is returned.
 */
package com.zh.bhmm.retailer.tabviews;

import android.content.Context;

import com.zh.ZHActivity;
import com.zh.bhmm.retailer.R;
import com.zh.bhmm.retailer.tabviews.fragments.FragmentStoreMain;

public class MainViewStore extends SingleTitleViews {

	public static MainViewStore getInstance(ZHActivity act) {
		MainViewStore views = new MainViewStore(act);
		views.initSingleTitleView(act, act.getString(R.string.tab_title_store), new FragmentStoreMain());
		views.setMenuLeft(0);
		return views;
	}

	public MainViewStore(Context context) {
		super(context);
	}

}
