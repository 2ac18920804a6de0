/*
 * Wraps a ViewPager whose pages are fragments supplied on demand by a SubviewListener. The static
 * factory must be used, since it inflates the pager, sets its id, and stores the activity and
 * listener before initMySubviews reads them. Page count and fragments come from the listener, and
 * a page becoming selected is reported back through scrolledToPage. ToolActionBar drives it the
 * other way through scrollToIndex.
 */
package com.so.views;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.so.R;

public class ToolActionBarSubviews extends LinearLayout 
{
	public static ToolActionBarSubviews subviewsOfToolActionBar(FragmentActivity mbsAct,SubviewListener listener,int vpId) //新建
	{
		ToolActionBarSubviews toolActionSubviews = new ToolActionBarSubviews(mbsAct);
		toolActionSubviews.viewPager = (ViewPager)View.inflate(mbsAct, R.layout.mbs_main_viewpager, null);
		// FragmentPagerAdapter tags the fragments it adds with the container's id, so each pager
		// in one activity needs its own vpId.
		toolActionSubviews.viewPager.setId(vpId);
		toolActionSubviews.addView(toolActionSubviews.viewPager);
		toolActionSubviews.mbsAct = mbsAct;
		toolActionSubviews.listener = listener;
		toolActionSubviews.initMySubviews();
		return toolActionSubviews;
	}
	ViewPager 		viewPager ;  //内部的viewPager
	FragmentActivity 	mbsAct ; //当前activity引用
	FragmentPagerAdapter 	adapter ;
	SubviewListener 	listener ; //回调
	public interface SubviewListener //回调对象
	{
		int 	  viewCount() ;
		String 	  titleOfIndex(int index) ;
		Fragment  fragmentOfIndex(int index) ;
		void 	  scrolledToPage(int index) ;
	}
	
	private void initMySubviews() //初始化子视图
	{
		FragmentManager fm = mbsAct.getSupportFragmentManager(); //获取fragmentManager
		adapter = new FragmentPagerAdapter(fm) //页面适配器
		{
			@Override
			public int getCount() 
			{
				// The count is read from the listener each time it is asked, so the listener must
				// be non-null before the pager lays out.
				return listener.viewCount();
			}
			@Override
			public Fragment getItem(int pageIndex) 
			{
				// FragmentPagerAdapter only asks for a fragment that the FragmentManager does not
				// already hold, so the listener may not be asked again for pages it has supplied.
				return listener.fragmentOfIndex(pageIndex);
			}
		};
		viewPager.setAdapter(adapter); //设置adapter
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() //viewPager监听
		{
			@Override
			public void onPageSelected(int pageIndex) //滚动到页
			{
				if (listener != null) 
				{
					listener.scrolledToPage(pageIndex);
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
	}
	
	public void scrollToIndex(int index) //滑动到某页
	{
		// The page change animates, and onPageSelected then reports the new page to the listener.
		viewPager.setCurrentItem(index, true);
	}
	
	/**
	 * Instances built through these constructors have no pager, adapter or listener until the
	 * factory fills them in.
	 */
	public ToolActionBarSubviews(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ToolActionBarSubviews(Context context) {
		super(context);
	}
}
