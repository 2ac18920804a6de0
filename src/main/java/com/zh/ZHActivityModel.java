/*
 * Base screen for activities built from a fixed set of titled fragment pages. onCreate asks the
 * subclass for the page count and then for each title and fragment, caching them in the titles and
 * fragments arrays. It then builds one of two layouts: a ViewPager with a row of tab labels, or a
 * ToolActionBar subclass whose page views come from a listener over those arrays. Both layouts
 * write the shown page index into currentPage, so getCurrentPage reflects the last swipe, tab tap
 * or title selection.
 */
package com.zh;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.so.views.ToolActionBar;
import com.so.views.ToolActionBarSubviews;
import com.zh.fragments.BaseFragment;
import com.zh.huaguan.marketing.R;

public abstract class ZHActivityModel extends ZHActivity {

	/**
	 * Values that titleType() may return; onCreate treats any value other than TITLE_TYPE_TAB as
	 * the action-bar layout.
	 */
	public static final int TITLE_TYPE_ACTION_BAR = 0, TITLE_TYPE_TAB = 1;

	public abstract BaseFragment viewFragment(int position);

	public abstract int viewCount();

	public abstract String viewTitle(int position);

	private ViewPager viewpager;
	private LinearLayout tab_titles;
	private String[] titles;
	private Fragment[] fragments;
	private int currentPage = 0;
	
	public ToolActionBar.ActionBarCallback menuCallback(){
		return null;
	}
	public int menuRightRes(){
		return 0;
	}

	public int titleType() {
		return TITLE_TYPE_ACTION_BAR;
	};
	/**
	 * Needs at least one page, since it reads titles[0]; subclasses may override it with a fixed
	 * string.
	 */
	public String titleMain() {
		return titles[0];
	};
	public int getCurrentPage() {
		return currentPage;
	};
	public int getTitleType() {
		return titleType;
	};
	private int titleType ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pages are built afresh below on every create, so saved fragments are not restored:
		// the screens' pages are inner classes that the system could not rebuild.
		super.onCreate(null);
		
		// Cached once per creation, so getTitleType keeps returning the layout that was actually
		// built even if titleType() would answer differently later.
		titleType = titleType();
		titles = new String[viewCount()];
		fragments = new Fragment[titles.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = viewTitle(i);
			fragments[i] = viewFragment(i);
		}

		switch (titleType) {
		case TITLE_TYPE_TAB:
			initTabTitleViews();
			break;
		default:
			// 相当于 TITLE_TYPE_ACTION_BAR
			initActionBarTitleViews(this);
			break;
		}
	}

	private void initTabTitleViews() {
		setContentView(R.layout.zh_tabs_view_sample);
		viewpager = (ViewPager) findViewById(R.id.id_tabs_viewpager);
		// The adapter asks viewFragment for each page on demand; the fragments array filled in
		// onCreate is read only by the action-bar layout.
		viewpager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));
		((TextView) findViewById(R.id.id_tabs_actionbar_main_title)).setText(titleMain());
		findViewById(R.id.id_tabs_actionbar_menu_left).setOnClickListener(tab_title_ocl);
		tab_titles = (LinearLayout) findViewById(R.id.id_tabs_tab_titles);
		for (int i = 0; i < titles.length; i++) {
			// Each inflate appends one label to tab_titles, so the label for title i is child i,
			// which the next line relies on.
			View.inflate(this, R.layout.zh_tabs_view_tab_item, tab_titles);
			TextView tab_item = (TextView) tab_titles.getChildAt(i);
			tab_item.setText(titles[i]);
			tab_item.setOnClickListener(tab_title_ocl);
			// Only the first label starts selected, matching the ViewPager's initial page 0.
			tab_item.setSelected(i == 0 ? true : false);
		}
		viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {
				currentPage = index;
				for (int i = 0; i < tab_titles.getChildCount(); i++) {
					tab_titles.getChildAt(i).setSelected(i == index);
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	private void initActionBarTitleViews(FragmentActivity fragmentAct) {
		MultiTitleView mv = new MultiTitleView(fragmentAct);
		setContentView(R.layout.zh_actionbar_view_sample);
		LinearLayout ll = (LinearLayout) findViewById(R.id.id_actionbar_view_main);
		ll.addView(mv, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);// 添加到视图，方便显示
		mv.initToolViews(fragmentAct);
	}

	View.OnClickListener tab_title_ocl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The left menu button shares this listener and closes the screen; any other view is
			// matched by identity against the tab labels to find the page to show.
			if (R.id.id_tabs_actionbar_menu_left != v.getId()) {
				for (int i = 0; i < tab_titles.getChildCount(); i++) {
					if (v.equals(tab_titles.getChildAt(i))) {
						viewpager.setCurrentItem(i);
						currentPage = i;
						break;
					}
				}
			} else {
				finish();
			}
		}
	};

	/**
	 * Shared by every instance in the process and incremented on each action-bar build, so the
	 * first screen passes 2000, the next 2001, and so on.
	 */
	private static int indexId = 2000;

	private class MultiTitleView extends ToolActionBar {
		public MultiTitleView(Context context) {
			super(context);
		}

		public void initToolViews(FragmentActivity act) {
			fragmentAct = act;
			setTitles(ZHActivityModel.this.titles);
			ToolActionBarSubviews.SubviewListener subviewListener = new ToolActionBarSubviews.SubviewListener() {
				@Override
				public Fragment fragmentOfIndex(int index) {
					return fragments[index];
				}

				@Override
				public int viewCount() {
					return fragments.length;
				}

				@Override
				public String titleOfIndex(int index) {
					return ZHActivityModel.this.titles[index];
				}

				@Override
				public void scrolledToPage(int index) {
					ZHActivityModel.this.currentPage=index;
					// Keeps the highlighted title in step with the page the user scrolled to.
					scrollToTitle(index);
				}
			};
			ToolActionBarSubviews subviews = ToolActionBarSubviews.subviewsOfToolActionBar(act, subviewListener, indexId++);
			setMySubviews(subviews);
			setMenuRight(menuRightRes());
			final ActionBarCallback menuCallback = menuCallback();
			setCallback(new ToolActionBar.ActionBarCallback() {
				@Override
				public void titleSelected(int indexOfTitleSeleted) {
					ZHActivityModel.this.currentPage=indexOfTitleSeleted;
					if(null != menuCallback) menuCallback.titleSelected(indexOfTitleSeleted);
				}

				@Override
				public void menuRightClicked() {
					if(null != menuCallback) menuCallback.menuRightClicked();
				}

				@Override
				public void menuLeftClicked() {
					if(null != menuCallback) menuCallback.menuLeftClicked();
					else{
						ZHActivityModel.this.finish();
					}
				}
			});
			if(null != menuCallback){
				// 重置一次menuCallback
				 setCallback(menuCallback);
			}
		}
	};

	private class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return ZHActivityModel.this.viewFragment(position);
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}
	}
}
