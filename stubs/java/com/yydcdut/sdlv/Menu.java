// Stand-in for the unserved library SlideAndDragListView (com.yydcdut.sdlv): the menu buttons
// every row of a SlideAndDragListView offers.
package com.yydcdut.sdlv;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons, in the order added, behind a row.
 */
public class Menu {

	final Drawable itemBackground;
	final boolean wannaOver;
	final int menuViewType;
	final List<MenuItem> items = new ArrayList<MenuItem>();

	/**
	 * itemBackground is the background behind the buttons. wannaOver and menuViewType (the
	 * library's swipe-over flag and adapter view type) are kept but change nothing here.
	 */
	public Menu(Drawable itemBackground, boolean wannaOver, int menuViewType) {
		this.itemBackground = itemBackground;
		this.wannaOver = wannaOver;
		this.menuViewType = menuViewType;
	}

	public void addItem(MenuItem menuItem) {
		items.add(menuItem);
	}
}
