package com.zalvotor.swipelistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a swipe menu: background, width in pixels and icon.
 */
public class SwipeMenuItem {
	final Context context;
	Drawable background;
	/**
	 * Width is in pixels. A width of 0 gives a button that takes no room and adds nothing to the
	 * row's menu width.
	 */
	int width;
	/**
	 * 0 means no icon; any other value is read as a drawable resource through context.
	 */
	int icon;

	public SwipeMenuItem(Context context) {
		this.context = context;
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}
}
