package com.zalvotor.swipelistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons behind one row, filled by the SwipeMenuCreator.
 */
public class SwipeMenu {
	/**
	 * Buttons are laid out left to right in the order they were added, and that order is also the
	 * index given to the click listener.
	 */
	final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

	public void addMenuItem(SwipeMenuItem item) {
		items.add(item);
	}
}
