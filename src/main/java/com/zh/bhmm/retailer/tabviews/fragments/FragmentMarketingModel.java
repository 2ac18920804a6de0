/*
 * Base for the marketing tables: supplies the shared general marketing layout and leaves the
 * columns and data to subclasses.
 */
package com.zh.bhmm.retailer.tabviews.fragments;

import com.zh.bhmm.retailer.R;
import com.zh.fragments.FragmentTable3Col;

public abstract class FragmentMarketingModel extends FragmentTable3Col {
	@Override
	public int myRootViewRes() {
		return R.layout.zh_retailer_store_marketing_general;
	}

	
}
