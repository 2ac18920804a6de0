/*
 * A one-page screen that loads the image at the "url" intent extra into a full view with Glide.
 */
package com.zh;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zh.fragments.BaseFragment;
import com.zh.huaguan.marketing.R;

public class ZHImageViewerActivity extends ZHActivityModel {
	String url = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The page is built here before url is read; the fragment uses url only once its view is
		// created.
		super.onCreate(savedInstanceState);
		if(null != getIntent() && null != getIntent().getExtras()){
			Bundle b = getIntent().getExtras();
			if(b.containsKey("url")){
				url = b.getString("url");
			}
		}
	}
	@Override
	public BaseFragment viewFragment(int position) {
		BaseFragment fragment = new FragmentStoreInfo();
		// The arguments bundle stays empty; the page reads the outer activity's url field instead.
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public int viewCount() {
		return 1;
	}

	@Override
	public String viewTitle(int position) {
		return "查看海报";
	}

	@Override
	public String titleMain() {
		return "查看海报";
	}
	
	class FragmentStoreInfo extends BaseFragment {
		public int myRootViewRes() {
			return R.layout.zh_retailer_imageviewer;
		};		
		
		public void onViewCreated(View rootView) {
			super.onViewCreated(rootView);
			final ImageView imgV = (ImageView) findViewById(R.id.id_imageviewer);
			// Only non-empty values starting with "http" are loaded. Otherwise the image view
			// keeps whatever the layout gives it, and the logo is shown as a placeholder while
			// loading runs.
			if (!TextUtils.isEmpty(url) && url.startsWith("http"))
				Glide.with(this).load(url).asBitmap().fitCenter()
						.placeholder(R.drawable.logo).into(
								new SimpleTarget<Bitmap>() {
									@Override
									public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
										imgV.setImageBitmap(bitmap);
									}
								});			
		};
	}
}
