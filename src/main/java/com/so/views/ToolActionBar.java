/*
 * Builds a top bar with a left and right image button over a row of title tabs, plus an area below
 * it for page content. One shared click listener routes every tap. The left button goes to the
 * callback or, if there is none, finishes the hosting activity. The right button goes only to the
 * callback. A title tap highlights that title, pages the attached ToolActionBarSubviews and
 * reports the index. index_titleSelected is shared by initTitlesArea and scrollToTitle, so
 * setTitles must run before any title tap or scrollToTitle.
 */
package com.so.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.so.R;

public class ToolActionBar extends LinearLayout{
	private LinearLayout 		titlesArea;
	private int 				index_titleSelected = 0;
	private ImageView 			menuLeft;
	private ImageView 			menuRight;
	private String[] 			titles;
	private ActionBarCallback 	callback ;							//事件回调 传递到主function
	private ToolActionBarSubviews 	mySubviews ;
	private LinearLayout		subviewsArea;				
	/**
	 * The listener tells the two menu buttons apart by identity, and treats any other view it is
	 * attached to as a title.
	 */
	private OnClickListener 	ocl = new OnClickListener(){		//点击事件

		@Override
		public void onClick(View v) {
			if (v.equals(menuLeft)) {
				if (callback != null) {
					callback.menuLeftClicked();
				} else if (menuLeftBackDefault && fragmentAct != null) {
					fragmentAct.finish();
				}
			} else if (v.equals(menuRight)) {
				if (callback != null) {
					callback.menuRightClicked();
				}
			} else {
				// 标题视图的id为 10000 + 下标
				int index = v.getId() - 10000;
				// Example: the third title has id 10002, giving index 2. The bar highlight moves
				// first, then the pager, then the callback.
				scrollToTitle(index);
				if (mySubviews != null) {
					mySubviews.scrollToIndex(index);
				}
				if (callback != null)
					callback.titleSelected(index);
			}
		}
	};
	/**
	 * This container is centred when the left button is set to no image.
	 */
	RelativeLayout titles_parent;
	
	public ToolActionBar(Context context) {
		super(context);
		// fragmentAct stays null for any other context, and then the default back action does
		// nothing.
		if (context instanceof FragmentActivity) {
			fragmentAct = (FragmentActivity)context;
		}
		setOrientation(LinearLayout.VERTICAL);
		// The layout is inflated into this bar, so its views can be found by id before initViews
		// runs.
		View.inflate(context, R.layout.tool_actionbar, this);
		initViews();
	}
	
	public static ToolActionBar newInstance(Context context) { //新建
		ToolActionBar view = new ToolActionBar(context);
	    return view;
	}
	
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void initViews(){
		titlesArea = (LinearLayout)findViewById(R.id.id_tool_actionbar_title_area);
		titles_parent = (RelativeLayout)findViewById(R.id.id_titles_parent);
		this.menuLeft = (ImageView)findViewById(R.id.id_tool_actionbar_menu_left);
		menuLeft.setOnClickListener(ocl);
		menuLeft.setImageResource(R.drawable.btn_back);
		this.menuRight = (ImageView)findViewById(R.id.id_tool_actionbar_menu_right);
		menuRight.setOnClickListener(ocl);
		subviewsArea = new LinearLayout(getContext());
		// subviewsArea is added after the inflated bar, so it sits below the bar in this vertical
		// layout.
		addView(subviewsArea,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Besides setting the image, setMenuLeft makes the button visible. setMenuRight(0) hides
		// the right button until a caller gives it an image.
		setMenuLeft(R.drawable.btn_back);
		menuLeftBackDefault = true;
		setMenuRight(0);
	}
	public void setTitles(String[] titles) { //titles
		if (titles != null && titles.length > 0) {
			// Elements are copied into a new array. Null or empty input keeps the previous titles,
			// and the area is rebuilt from them.
			this.titles = new String[titles.length];
			for (int i = 0; i < titles.length; i++) {
					this.titles[i] = titles[i];
			}
		}
		initTitlesArea();
	}
	
	public void setMenuLeft(int imageId) { //menuLeft
		// Zero means no image; INVISIBLE still keeps the button's space in the layout.
		menuLeft.setVisibility(imageId==0?View.INVISIBLE:View.VISIBLE);
		menuLeft.setImageResource(imageId);
		if (imageId== 0) {
			// Gravity is only set here, so a nonzero image passed later leaves the titles centred.
			titles_parent.setGravity(Gravity.CENTER);
		}
	}
	
	public void setMenuRight(int imageId) { //menuRight
		menuRight.setVisibility(imageId==0?View.INVISIBLE:View.VISIBLE);
		menuRight.setImageResource(imageId);
	}
	
	public void scrollToTitle(int index){ //选中指定标题
		// The old highlight is cleared by its stored index before the new one is set, so index
		// must be a valid child of the current titles.
		titlesArea.getChildAt(this.index_titleSelected).setSelected(false);
		titlesArea.getChildAt(index).setSelected(true);
		this.index_titleSelected = index;
	}
	
	boolean menuLeftBackDefault = false;
	/**初始化标题布局**/
	private void initTitlesArea() {
		titlesArea.removeAllViews();
		// A selection beyond fewer new titles moves to the first.
		if (index_titleSelected >= titles.length) index_titleSelected = 0;
		for (int i = 0; i < titles.length; i++) {
			// Each inflate appends the new title as child i, which getChildAt(i) reads back. The
			// cast requires the title layout's root to be a TextView.
			View.inflate(getContext(), R.layout.tool_actionbar_title, titlesArea);
			TextView tv = (TextView)titlesArea.getChildAt(i);
			tv.setText(titles[i]);
			tv.setId(i + 10000);
			// Otherwise the selected index survives a rebuild and is not reset to 0.
			tv.setSelected(i == this.index_titleSelected);
			tv.setOnClickListener(ocl);
		}
		if (1 == titles.length) { //若只有一个title,去掉背景mask
			titlesArea.getChildAt(0).setBackgroundColor(Color.TRANSPARENT);
		}
	}

	public void setMySubviews(ToolActionBarSubviews mySubviews) { //设置子视图
		// subviewsArea holds one child at a time. mySubviews is what title taps will page.
		subviewsArea.removeAllViews();
		this.mySubviews = mySubviews;
		subviewsArea.addView(mySubviews,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Receives the index of a selected title and the taps on both menu buttons.
	 */
	public interface ActionBarCallback {
		void titleSelected(int index);
		void menuLeftClicked();
		void menuRightClicked();
	}

	public void setCallback(ActionBarCallback callback) { //设置代理
		this.callback = callback;
	}
	public FragmentActivity fragmentAct;
	public void setSingleView(View singleView) { //设置一个view
		subviewsArea.removeAllViews();
		// The single view is added with default layout params, whereas setMySubviews makes its
		// pager fill the area.
		subviewsArea.addView(singleView);
	}
	
}
