package com.zalvotor.swipelistview;

/**
 * Swipe menu creator. 
 * 
 *
 */
public interface SwipeMenuCreator {
	/**
	 * Implementations fill in the given menu in place; nothing is returned.
	 */
	void create(SwipeMenu menu);
}
