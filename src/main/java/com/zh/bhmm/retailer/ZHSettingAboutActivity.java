/*
 * Shows the about screen: one fragment, titled from a string resource, whose view loads the
 * bundled about.html asset into a WebView.
 */
package com.zh.bhmm.retailer;

import android.view.View;
import android.webkit.WebView;

import com.zh.ZHActivityModel;
import com.zh.fragments.BaseFragment;

public class ZHSettingAboutActivity extends ZHActivityModel{

	@Override
	public int viewCount() {
		return 1;
	}

	@Override
	public String viewTitle(int index) {
		return getString(R.string.label_setting_about);
	}

	@Override
	public BaseFragment viewFragment(int index) {
		return fragment;
	}

	BaseFragment fragment=new BaseFragment(){
		@Override
		public int myRootViewRes() {
			return R.layout.zh_retailer_setting_about2;
		}
		@Override
		public void onViewCreated(View rootView) {
			// Runs on each view creation, so the page is loaded again every time.
			WebView web=(WebView) findViewById(R.id.id_about_webview);
			web.loadUrl("file:///android_asset/about.html");
		}
	};

}
