package com.so.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The small count label on a tab bar item (ToolTabBarItem shows it with setText, hides it with
 * INVISIBLE). Its look comes from the layout.
 */
public class BadgeView extends TextView {

	public BadgeView(Context context) {
		super(context);
	}

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
