/*
 * Makes a ToolActionBar that holds exactly one page. initSingleTitleView stores the title and the
 * fragment, then builds a subviews object whose listener reports one view and hands back that
 * fragment and title for it.
 */
package com.zh.bhmm.retailer.tabviews;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.so.views.ToolActionBar;
import com.so.views.ToolActionBarSubviews;

public class SingleTitleViews extends ToolActionBar {
	
	/**
	 * This default is replaced by the one-element array that initSingleTitleView builds.
	 */
	String[] titles = new String[]{"会员"};
	/**
	 * It is shared by all instances and incremented after each use, so the first bar built gets
	 * 1000, the next 1001, and so on.
	 */
	static int indexId = 1000;
	
	Fragment fragment;

	public SingleTitleViews(Context context) {
		super(context);
	}

	public void initSingleTitleView(FragmentActivity act, String title, Fragment fragment) {
		titles = new String[]{title};
		this.fragment = fragment;
		// This must run after both fields are set, because setTitles reads titles at once and the
		// listener returns fragment and titles later.
		initToolViews(act);
	}
	
	private void initToolViews(FragmentActivity act) {
		fragmentAct = act;
		
		setTitles(titles);
		
		ToolActionBarSubviews subviews = ToolActionBarSubviews.subviewsOfToolActionBar(act, new ToolActionBarSubviews.SubviewListener() {
			@Override
			public int viewCount() {
				return 1;
			}
			
			@Override
			public void scrolledToPage(int index) {
		    }
			
			@Override
			public Fragment fragmentOfIndex(int index) {
				return fragment;
			}
			
			@Override
			public String titleOfIndex(int index) {
				return titles[index];
			}
		}, indexId ++);
		
		setMySubviews(subviews);
	}

}
