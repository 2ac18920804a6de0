// Stand-in for the unserved library com.imbryk.viewPager (LoopViewPager, a ViewPager whose pages
// wrap around). The app only declares a field of this type, so this is a plain ViewPager.
package com.imbryk.viewPager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A plain support ViewPager; no looping.
 */
public class LoopViewPager extends ViewPager {

	public LoopViewPager(Context context) {
		super(context);
	}

	public LoopViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
