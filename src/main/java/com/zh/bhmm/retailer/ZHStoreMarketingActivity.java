/*
 * Tabbed marketing screen with two FragmentMarketingMySaleCompete instances that differ only in
 * their type field, 0 and 1. Each tab takes its title from titleIds at the same index.
 */
package com.zh.bhmm.retailer;

import com.zh.ZHActivityModel;
import com.zh.bhmm.retailer.tabviews.fragments.FragmentMarketingMySaleCompete;
import com.zh.fragments.BaseFragment;

public class ZHStoreMarketingActivity extends ZHActivityModel {

	/**
	 * Indexes must line up with fragments: entry 0 titles the type 0 fragment and entry 1 the type
	 * 1 fragment.
	 */
	int titleIds[] = new int[] { R.string.label_marketing_compete, R.string.label_marketing_myvip };
	BaseFragment fragments[];
	
	/**
	 * Fragments are built in the constructor, so the array exists before viewCount or viewFragment
	 * is called.
	 */
	public ZHStoreMarketingActivity() {
		FragmentMarketingMySaleCompete fragmentCompete = new FragmentMarketingMySaleCompete();
		FragmentMarketingMySaleCompete fragmentMySale = new FragmentMarketingMySaleCompete();

		fragmentCompete.type = 0;
		fragmentMySale.type = 1;
		
		fragments = new BaseFragment[] { fragmentCompete, fragmentMySale };
	}

	@Override
	public int titleType() {
		// Requests the tab-style title bar, one tab per fragment.
		return TITLE_TYPE_TAB;
	}

	@Override
	public String titleMain() {
		return getString(R.string.store_oper_marketing);
	}

	@Override
	public int viewCount() {
		// Two pages, one per array entry.
		return fragments.length;
	}

	@Override
	public String viewTitle(int index) {
		return getString(titleIds[index]);
	}

	@Override
	public BaseFragment viewFragment(int index) {
		return fragments[index];
	}
}
