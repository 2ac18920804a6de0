/*
 * Single-page screen that shows a FragmentInfo, using the store info string as both the main title
 * and the page title.
 */
package com.zh.bhmm.retailer;

import android.os.Bundle;

import com.zh.ZHActivityModel;
import com.zh.bhmm.retailer.tabviews.fragments.FragmentInfo;
import com.zh.fragments.BaseFragment;

public class ZHStoreInfoActivity extends ZHActivityModel {

	@Override
	public int viewCount() {
		return 1;
	}

	@Override
	public String viewTitle(int index) {
		return getString(R.string.store_oper_info);
	}

	@Override
	public BaseFragment viewFragment(int index) {
		// Builds a new fragment on each call and gives it an empty argument Bundle.
		BaseFragment fragment = new FragmentInfo();
		Bundle argus = new Bundle();
		fragment.setArguments(argus);
		return fragment;
	}

	@Override
	public String titleMain() {
		return getString(R.string.store_oper_info);
	}
}
