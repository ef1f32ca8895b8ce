package net.valretra.phone.fwapp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.ScrollView;

/**
 * A list inside a ScrollView: while a finger is on the list the parent scroll view may not take
 * the touch, so the list scrolls itself.
 */
public class InnerListView extends ListView {
	/**
	 * Set by the owner. While it is null the list behaves as a plain ListView.
	 */
	public ScrollView parentScrollView;

	public InnerListView(Context context) {
		super(context);
	}

	public InnerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InnerListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (parentScrollView != null) {
			int action = ev.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN) {
				// From the down on, the scroll view may not steal the gesture, even for vertical
				// moves.
				parentScrollView.requestDisallowInterceptTouchEvent(true);
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				// Released on up or cancel so that the next touch outside the list scrolls the
				// parent again.
				parentScrollView.requestDisallowInterceptTouchEvent(false);
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
