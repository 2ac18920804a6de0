/*
 * Shows one tab with an icon, a title and a badge; it starts with a placeholder icon and a hidden
 * badge. Tapping the tab selects it. setSelected(true) needs the group that ToolTabBar.addTabItem
 * assigns. It clears every tab in that group, moves the group's pager to this tab's index, and
 * then marks this tab and shows its main view. setSelected(false) only unmarks the tab and hides
 * its main view.
 */
package com.so.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.so.R;

/**
 * 
 * @dependence: 1. ToolTabBar	 
 * 
 */
@SuppressLint("NewApi")
@SuppressWarnings("deprecation")
public class ToolTabBarItem extends LinearLayout {
	
	private View mainView;
	private ImageView imageView;
	private TextView titleView;
	private View itemMain;
	private BadgeView badgeView;
	private ToolTabBar tabGroup;
	
	public ToolTabBarItem(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		initMyViews();
	}

	public ToolTabBarItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initMyViews();
	}

	public ToolTabBarItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initMyViews();
	}

	public ToolTabBarItem(Context context) {
		super(context);
		initMyViews();
	}
	
	
	public void setTabGroup(ToolTabBar tabGroup)
	{
		this.tabGroup = tabGroup;
	}

	private void initMyViews()
	{
		inflate(getContext(), R.layout.tool_tab_bar_item, this);
		// The root of the inflated layout is the last child. It is kept so its selected state can
		// follow the tab.
		itemMain = getChildAt(getChildCount()-1); // 已经附加了,
		imageView = (ImageView) findViewById(R.id.id_tool_tab_bar_item_image);	// 图片显示图标
		imageView.setImageResource(R.drawable.ic_launcher);
		imageView.setSelected(false);
		badgeView = (BadgeView) findViewById(R.id.id_tool_tab_bar_item_badge);	// 标签上显示badge
		titleView = (TextView) findViewById(R.id.id_tool_tab_bar_item_title); 	// 标签上显示title
		badgeView.setVisibility(View.INVISIBLE);								// 默认无标签
		
		setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				// A tap bypasses selectTabBarItem, so the group callback fires only if a pager is
				// set and its page actually changes.
				ToolTabBarItem.this.setSelected(true);
			}
		});
	}
	
	public void setImage(int imageId) //设置图标
	{
		imageView.setImageResource(imageId);
	}
	
	public void setBadge(String badge) //设置角标
	{
		// TextUtils.isEmpty is true for both null and "", so either one hides the badge.
		if (TextUtils.isEmpty(badge))
		{
			badgeView.setVisibility(View.INVISIBLE);
		} else
		{
			badgeView.setVisibility(View.VISIBLE);
			badgeView.setText(badge);
		}
	}
	public void setTitle(String title) // 设置标签
	{
		titleView.setText(title);
	}

	@Override
	public void setSelected(boolean selected) {
		if (selected) {
			// Clearing comes first because unselectedAll also unselects this item; the lines below
			// then select it again.
			this.tabGroup.unselectedAll();
			if (this.tabGroup.viewPager != null) 
				this.tabGroup.viewPager.setCurrentItem(this.index);
		}
		this.imageView.setSelected(selected);
		this.itemMain.setSelected(selected);
		// GONE removes hidden main views from layout, so only the selected one takes up space.
		if (mainView != null)
			mainView.setVisibility(selected ? VISIBLE : GONE);
	}
	
	public View getTabItemMainView() {
		return mainView;
	}
	/**
	 * Must be set before addTabItem, since that is the only place the main view is added to the
	 * content area.
	 */
	public void setMainView(View mainView) {
		this.mainView = mainView;
	}
	
	/**
	 * Assigned by addTabItem and used to move the group's pager.
	 */
	int index = 0;
}
