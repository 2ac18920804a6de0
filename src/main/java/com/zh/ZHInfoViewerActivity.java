/*
 * A one-page screen that shows a news or notice item: a title, HTML content and an image. The
 * image comes from a drawable id or, for an http URL, is loaded with Glide, and tapping it opens
 * ZHImageViewerActivity. The values arrive as intent extras and are read before the base class
 * builds the page.
 */
package com.zh;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zh.fragments.BaseFragment;
import com.zh.huaguan.marketing.R;

import java.util.Calendar;

public class ZHInfoViewerActivity extends ZHActivityModel {
	String view_title = "公告资讯";
	String title = "公告资讯";
	String content = "公告资讯";
	int imgId = R.drawable.logo_icon;
	String imgUrl = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Replaced by the "my_title" extra whenever extras exist.
		title = getString(R.string.tab_title_info);
		if (null != getIntent() && null != getIntent().getExtras()) {
			Bundle extra = getIntent().getExtras();
			// The three text keys are read unconditionally, so when extras exist but a key is
			// missing, Bundle.getString leaves that field null. The image keys are guarded and
			// keep their defaults.
			view_title = extra.getString("view_title");
			title = extra.getString("my_title");
			content = extra.getString("my_content");
			if (extra.containsKey("my_image"))
				imgId = extra.getInt("my_image");
			if (extra.containsKey("my_image_url"))
				imgUrl = extra.getString("my_image_url");
		}
		// Must come after the extras are read, because the base onCreate calls viewTitle and
		// viewFragment and caches what they return.
		super.onCreate(savedInstanceState);
	}

	/**
	 * One fragment instance is created along with the activity, and viewFragment hands back this
	 * same object.
	 */
	BaseFragment fragment = new BaseFragment() {
		public int myRootViewRes() {
			return R.layout.zh_info_news_view;
		};

		public void onViewCreated(View rootView) {
			super.onViewCreated(rootView);

			// 设置 标题 ，内容， 图片
			((TextView) findViewById(R.id.id_info_news_view_title))
					.setText(title);
			((TextView) findViewById(R.id.id_info_news_view_content))
					.setText(Html.fromHtml(content));
			((ImageView) findViewById(R.id.id_info_news_view_image))
					.setImageResource(imgId);

			if (!TextUtils.isEmpty(imgUrl) && imgUrl.startsWith("http")) {
				// The resource image set just above serves as the placeholder until the URL image
				// arrives.
				Glide.with(this).load(imgUrl).placeholder(imgId).crossFade()
						.into((ImageView) findViewById(R.id.id_info_news_view_image));
				// 绑定点击查看大图
				bindClick(R.id.id_info_news_view_image, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Passes the URL under the "url" key that ZHImageViewerActivity reads.
						Intent intent = new Intent(v.getContext(),
								ZHImageViewerActivity.class).putExtra("url",
								imgUrl);
						startActivity(intent);
					}
				});
			}

			((TextView) findViewById(R.id.id_info_news_view_date))
					.setText(getDateOfCalendar(Calendar.getInstance()));

			// A date is filled in and then hidden, so nothing is shown for it.
			findViewById(R.id.id_info_news_view_date).setVisibility(View.GONE);
			((TextView) findViewById(R.id.id_info_sub_title)).setText("活动说明");
		};
	};

	@Override
	public int viewCount() {
		return 1;
	}

	@Override
	public String viewTitle(int position) {
		return view_title;
	}

	@Override
	public BaseFragment viewFragment(int position) {
		return fragment;
	}

}
