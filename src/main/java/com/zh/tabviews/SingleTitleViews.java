/*
 * Action bar that shows one title over one fragment. After construction, initSingleTitleView must
 * supply the activity, title and fragment; it then builds a one-page ToolActionBarSubviews and
 * installs it with setMySubviews.
 */
package com.zh.tabviews;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.so.views.ToolActionBar;
import com.so.views.ToolActionBarSubviews;

public class SingleTitleViews extends ToolActionBar{
	String titles[] = {"会员"};
	Fragment fragment;
	public SingleTitleViews(Context context) {
		super(context);
	}
	
	/**
	 * Shared by all instances and incremented on each init, so each subviews set gets a distinct
	 * id, starting at 1000.
	 */
	static int indexId = 1000;
	@SuppressWarnings("deprecation")
	public void initSingleTitleView(FragmentActivity activity,String title,Fragment fragment){
		this.titles = new String[]{title};
		this.fragment = fragment;
		initToolViews(activity);
	}
	
	private void initToolViews(FragmentActivity act) {
		fragmentAct = act;
		setTitles(titles);
		// The listener reports one page, and it returns the stored fragment whatever index is
		// asked.
		ToolActionBarSubviews myViews = ToolActionBarSubviews.subviewsOfToolActionBar(act, new ToolActionBarSubviews.SubviewListener() {

			@Override
			public int viewCount() {
				return 1;
			}

			@Override
			public Fragment fragmentOfIndex(int index) {
				return fragment;
			}

			@Override
			public String titleOfIndex(int index) {
				return titles[index];
			}

			@Override
			public void scrolledToPage(int index) {
				
			}
		}, indexId++);
		setMySubviews(myViews);
	}
}
