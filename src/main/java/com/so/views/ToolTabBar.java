/*
 * Lays out a content area on top and a strip of equal-width tabs at the bottom. Each added
 * ToolTabBarItem gets the next index and joins the strip. Its main view, if it has one, is stacked
 * into the content area, and it gets a reference back to this bar. The first item added is
 * selected at once. selectTabBarItem notifies the callback and then calls the item's setSelected,
 * which clears all tabs, moves the optional ViewPager and shows only that item's main view. After
 * setViewPager, swiping to a page selects the matching tab.
 */
package com.so.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.so.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @dependence: 1. ToolTabBarItem
 * 
 */
@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class ToolTabBar extends LinearLayout
{
	
	public static ToolTabBar newInstance(Context context)
	{
		ToolTabBar tabsView = new ToolTabBar(context);
		return tabsView;
	}
	
	public ToolTabBar(Context context)
	{
		super(context);
		initMyTabViews();
	}
	public ToolTabBar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initMyTabViews();
	}
	public ToolTabBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initMyTabViews();
	}
	public ToolTabBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		initMyTabViews();
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////// ---------------------回调控制---------------------- ////////////////////////////

	TabSelectCallBack callback ;
	public interface TabSelectCallBack //tab选中回调
	{
		void onTabSelected(int index) ;
	}
	public void setTabSelectCallback(TabSelectCallBack callback) //外部设置回调
	{
		this.callback = callback;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////// ----------------------主体------------------------ ////////////////////////////

	List<ToolTabBarItem> tabItems = new ArrayList<ToolTabBarItem>();
	RelativeLayout mainViewsArea;
	LinearLayout tabItemsArea;
	ViewPager viewPager;
	
	private void initMyTabViews()
	{
		setOrientation(LinearLayout.VERTICAL);
		mainViewsArea = new RelativeLayout(getContext()); 
		// main parts area
		addView(mainViewsArea, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		tabItemsArea = (LinearLayout) View.inflate(getContext(), R.layout.tool_tab_bar, null); // separator
		addView(tabItemsArea, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}
	
	public void setViewPager(ViewPager viewPager) //配置viewPager
	{
		this.viewPager = viewPager;
		// Moving the pager to the page it already shows fires no new onPageSelected, so the tab
		// and pager round trip stops after one pass.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int pageIndex) {
				selectTabBarItem(pageIndex);
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
			@Override
			public void onPageScrollStateChanged(int state) {}
		});
	}
	
	public void addTabItem(ToolTabBarItem tabBarItem) //增加ToolTabBarItem
	{
		
		// Width 0 with weight 1 gives every tab an equal share of the strip's width.
		android.widget.LinearLayout.LayoutParams llp = new android.widget.LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
		tabItemsArea.addView(tabBarItem, llp); //增加ToolTabBarItem
		
		// The size is read before the add, so the first item gets index 0 and the third gets 2.
		tabBarItem.index = tabItems.size();
		if (tabBarItem.getTabItemMainView() != null)
			mainViewsArea.addView(tabBarItem.getTabItemMainView(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.tabItems.add(tabBarItem);
		// The group must be set before selectTabBarItem, because the item's setSelected(true) uses
		// it.
		tabBarItem.setTabGroup(this);
		if (tabItems.size() == 1)
		{
			selectTabBarItem(0);
		}
	}
	
	public void unselectedAll()
	{
		// Each item's setSelected(false) also hides its main view.
		for (ToolTabBarItem item : tabItems)
		{
			item.setSelected(false);
		}
	}
	
	public void selectTabBarItem(int index)
	{
		// An out-of-range index is ignored without calling the callback.
		if (index < 0 || index >= tabItems.size())
			return;
		if (callback != null)
		{
			// The callback runs before the item is selected, so during the callback the previous
			// tab still shows as selected.
			callback.onTabSelected(index);
		}
		tabItems.get(index).setSelected(true);
	}

}
