/*
 * Shows a two-tab news screen: a row of tab labels above a ViewPager whose pages are NewsFragment
 * lists, one per title. Tab clicks and page swipes both go through switchToPage, which keeps the
 * selected label, indexOfTab and the pager in step. Each page takes its rows from
 * Current.activities or Current.actHistory, chosen by its type argument. The first page is
 * requested when the view is created and the second only the first time it is shown. Item clicks
 * open ZHInfoViewerActivity with the chosen row's text and image URL.
 */
package com.zh.bhmm.retailer.tabviews.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.imbryk.viewPager.LoopViewPager;
import com.so.utils.Utils;
import com.so.views.MyListViewAdapter;
import com.zh.ZHInfoViewerActivity;
import com.zh.bh.data.NewsInfo;
import com.zh.bhmm.retailer.Current;
import com.zh.bhmm.retailer.R;
import com.zh.fragments.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentInfo extends BaseFragment {
	@Override
	public int myRootViewRes() {
		return R.layout.zh_info_main;
	}
	
	
	Activity act;
	/**
	 * The tab count follows this array: tabsView and fragments are sized from its length. An index
	 * into it serves as the tab index, the page index and each page's type.
	 */
	int[] titles = new int[]{R.string.label_store_info_activity, R.string.label_store_info_company};
	TextView[] tabsView;
	NewsFragment[] fragments = new NewsFragment[titles.length];
	ViewPager viewpager;
	/**
	 * It starts at 0, so the first label is the one marked selected when the tabs are built.
	 */
	int indexOfTab = 0;
	
	private void switchToPage(int pageIndex) {
		tabsView[indexOfTab].setSelected(false);
		tabsView[indexOfTab = pageIndex].setSelected(true);
		viewpager.setCurrentItem(pageIndex);
		// the second page loads its data the first time it is shown
		if (pageIndex == 1 && !page2loaded) {
			// The flag is set before the request is made, so returning to the tab does not ask
			// again, whatever that request returns.
			page2loaded = true;
			fragments[1].requestActivities();
		}
	}
	private View.OnClickListener onTabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Finds the clicked label by comparing the view with each tab in turn. A view that is
			// not in the array changes nothing.
			for (int i = 0; i < tabsView.length; i ++) {
				if (! v.equals(tabsView[i])) continue;
				switchToPage(i);
				break;
			}
		}
	};
	

	@Override
	public void onViewCreated(View rootView) {
		act = getActivity();
		super.onViewCreated(rootView);
		
		tabsView = new TextView[titles.length];
		// The array is rebuilt on each view creation, replacing the one made at field
		// initialisation.
		fragments = new NewsFragment[titles.length];
		
		LinearLayout tab_parent = (LinearLayout) findViewById(R.id.id_tabs_tab_titles);
		for (int i = 0; i < tabsView.length; i ++) {
			// Each inflate appends one item to tab_parent, so child i is the label just added.
			// This holds only while tab_parent starts out empty.
			View.inflate(getActivity(), R.layout.zh_tabs_view_tab_item, tab_parent);
			tabsView[i] = (TextView) tab_parent.getChildAt(i);
			tabsView[i].setOnClickListener(onTabClickListener);
			tabsView[i].setSelected(i == indexOfTab);
			tabsView[i].setText(titles[i]);
			
			fragments[i] = new NewsFragment(); {
				Bundle bundle = new Bundle();
				// my_id is 2345 for the first page and 2346 for the second. type is 0 or 1 and
				// picks which list the page shows.
				bundle.putInt("my_id", i + 2345);
				bundle.putInt("type", i);
				fragments[i].setArguments(bundle);
			}
		}
		
		
		viewpager = (ViewPager) findViewById(R.id.id_viewpager_info);
		// Pages come straight from the fragments array, so the pager shows the same instances that
		// requestActivities is called on.
		viewpager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
			@Override
			public Fragment getItem(int index) {
				return fragments[index];
			}
			@Override
			public int getCount() {
				return fragments.length;
			}
		});
		viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int pageIndex) {
				switchToPage(pageIndex);
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		
		fragments[0].requestActivities();
	}
	/**
	 * This is set once the second page has been asked for its data and is never reset while this
	 * object lives.
	 */
	boolean page2loaded = false;
	
	
	
	

	/**
	 * It is an inner class, so it uses the outer act and titles. act is assigned in the outer
	 * onViewCreated.
	 */
	class NewsFragment extends BaseFragment {
		@Override
		public int myRootViewRes() {
			return R.layout.zh_info_single;
		}
		
		@Override
		public void onViewCreated(View rootView) {
			super.onViewCreated(rootView);
			
			initListview();
		}
		
		
		
		LoopViewPager imagesPager;
		ListView listview;
		MyListViewAdapter adapter;
		List<Map<String,Object>> datas = new ArrayList<Map<String,Object>>();
		/**
		 * 0 selects Current.activities and any other value selects Current.actHistory. It is set
		 * from the type argument in initListview.
		 */
		int type = 0;
		
		private void initListview() {
			listview = (ListView) findViewById(R.id.id_list_view);
			// The adapter shares datas, so reloadData refills that list in place and then only
			// notifies. The image key is kept for the detail page and is not bound to a row view.
			adapter = new MyListViewAdapter(getActivity(), datas , R.layout.zh_info_news_list_item, 
				new String[]{"img", "title",       "sub"}, 
				new int[]   {R.id.id_info_news_list_item_img, R.id.id_info_news_list_item_title, R.id.id_info_news_list_item_subtitle});
			
			type = getArguments().getInt("type");
			 
			listview.setAdapter(adapter);
			// Shows whatever Current already holds, so a page rebuilt after a load fills at once
			// without a new request.
			reloadData();
			
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					gotoNewsDetailPage(type, position);
				}
			});
		}
		
		
		public void requestActivities() {
			Utils.showLoading(act);
			// The callback hides the loader and then judges the chosen list. Null is treated as a
			// connection failure, an empty list gives a no-content toast naming the tab, and
			// otherwise the rows are rebuilt.
			Current.requestActivities(act, type, new Runnable() {
				@Override
				public void run() {
					Utils.dismissLoading();
					List<NewsInfo> list = type == 0 ? Current.activities : Current.actHistory;
					if (list == null) {
						Utils.toastShort(act, "连接失败");
					} else if (list.size() == 0) {
						Utils.toastShort(act, act.getString(titles[type]) + " 无内容");
					} else {
						reloadData();
					}
				}
			});
		}
		
		
		
		
		public void reloadData() {
			List<NewsInfo> list;
			if (type == 0) list = Current.activities;
			else list = Current.actHistory;
			
			// A null list leaves the current rows untouched.
			if (list == null) {
				
			} else {
				// datas is rebuilt in list order, so row position i is list element i.
				datas.clear();
				for (NewsInfo info : list) {
					Map<String, Object> map = new HashMap<String, Object>();
					datas.add(map);
					map.put("img", info.urlIcon);
					map.put("title", info.title);
					map.put("sub", info.content);
					map.put("image", info.urlImage);
				}
				
				// The notify is posted to the main looper, so the adapter is told on the UI thread
				// whichever thread called reloadData.
				new Handler(act.getMainLooper()).post(new Runnable() {
					@Override public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			}
		}
		
		
		@Override
		public void onResume() {
			super.onResume();
		}


		@Override
		public void onPause() {
			super.onPause();
		}

		

		/**
		 * The position indexes datas, which holds what the rows show.
		 */
		private void gotoNewsDetailPage(int type, int indexInDataList) {
			// Reads the row at the clicked position from datas. The view title is the tab label
			// for the page's type.
			Intent intent = new Intent(getActivity(), ZHInfoViewerActivity.class);
			{
				intent.putExtra("view_title", getString(titles[type]));
				intent.putExtra("my_title", (String) datas.get(indexInDataList).get("title"));
				intent.putExtra("my_content", (String) datas.get(indexInDataList).get("sub"));
				intent.putExtra("my_image_url", (String) datas.get(indexInDataList).get("image"));
			}
			startActivity(intent);
		}
	}
	
}
