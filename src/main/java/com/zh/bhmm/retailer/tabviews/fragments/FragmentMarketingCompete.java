/*
 * Page that reuses the store info layout and only sets its label to the compete marketing title.
 */
package com.zh.bhmm.retailer.tabviews.fragments;

import android.view.View;
import android.widget.TextView;

import com.zh.bhmm.retailer.R;
import com.zh.fragments.BaseFragment;

public class FragmentMarketingCompete extends BaseFragment {
	@Override
	public int myRootViewRes() {
		return R.layout.zh_retailer_store_info;
	}
	
	@Override
	public void onViewCreated(View rootView) {
		TextView textview = (TextView) findViewById(R.id.id_store_info_label);
		textview.setText(R.string.label_marketing_title_compete);
	}
}
