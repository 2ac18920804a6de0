// Stand-in for the unserved library SlideAndDragListView (com.yydcdut.sdlv): one button of a row's
// menu, made with MenuItem.Builder.
package com.yydcdut.sdlv;

import android.graphics.drawable.Drawable;

/**
 * One menu button: its text, text color, background, width in px (unused by the dialog) and
 * direction (handed back to OnMenuItemClickListener; in the library 1 is a button on the left, -1
 * on the right).
 */
public class MenuItem {

	final int width;
	final Drawable background;
	final int direction;
	final String text;
	final int textColor;

	private MenuItem(Builder builder) {
		width = builder.width;
		background = builder.background;
		direction = builder.direction;
		text = builder.text;
		textColor = builder.textColor;
	}

	public static class Builder {
		private int width;
		private Drawable background;
		private int direction = 1;
		private String text = "";
		private int textColor = 0xff000000;

		public Builder setWidth(int width) {
			this.width = width;
			return this;
		}

		public Builder setBackground(Drawable background) {
			this.background = background;
			return this;
		}

		public Builder setDirection(int direction) {
			this.direction = direction;
			return this;
		}

		public Builder setText(String text) {
			this.text = text;
			return this;
		}

		public Builder setTextColor(int textColor) {
			this.textColor = textColor;
			return this;
		}

		public MenuItem build() {
			return new MenuItem(this);
		}
	}
}
