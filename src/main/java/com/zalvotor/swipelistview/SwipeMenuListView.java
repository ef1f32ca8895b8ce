/*
 * Adds a swipe-to-reveal button menu to each row of a ListView. setAdapter wraps the caller's
 * adapter in MenuAdapter, which puts every item view inside a Row that builds its buttons from the
 * menu creator when the Row is made. dispatchTouchEvent follows each gesture: a horizontal drag
 * past the touch slop takes the touch away from the list, slides the touched Row, and on release
 * animates it fully open or closed. openRow is shared by touch handling, the adapter and the
 * button clicks; a swipe can only start when no row is open or on the open row itself.
 */
package com.zalvotor.swipelistview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * List whose rows slide left on a horizontal swipe to show the creator's menu behind them.
 */
public class SwipeMenuListView extends ListView {
	/**
	 * index is the button's place in the menu, taken from its tag; returning true keeps the menu
	 * open, while false or no listener closes it.
	 */
	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	/**
	 * onSwipeStart fires once a drag is recognized, onSwipeEnd only after the release slide
	 * settles.
	 */
	public interface OnSwipeListener {
		void onSwipeStart(int position);

		void onSwipeEnd(int position);
	}

	private SwipeMenuCreator menuCreator;
	private OnMenuItemClickListener menuItemClickListener;
	private OnSwipeListener swipeListener;
	/**
	 * Pixels a finger must move sideways before a drag counts as a swipe.
	 */
	private final int touchSlop;
	// Row under the current touch, and the row whose menu is open or opening
	private Row touchRow;
	private Row openRow;
	/**
	 * Adapter position under the last ACTION_DOWN; INVALID_POSITION when no row is there.
	 */
	private int touchPos;
	private float downX;
	private float downY;
	/**
	 * Row offset when the swipe began, so dragging an open row continues from its open place.
	 */
	private float startOffset;
	private boolean swiping;
	/**
	 * True when the gesture began while a menu was open and outside its buttons; the list never
	 * sees such a gesture's down, and its release closes the menu.
	 */
	private boolean blocked;

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		this.menuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		menuItemClickListener = listener;
	}

	public void setOnSwipeListener(OnSwipeListener listener) {
		swipeListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Null passes through so the list can be cleared.
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	public void smoothCloseMenu() {
		if (openRow != null) {
			// openRow is cleared at once, so the next touch is not blocked while the close
			// animation runs.
			openRow.smoothTo(0, null);
			openRow = null;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				downX = x;
				downY = ev.getY();
				swiping = false;
				touchPos = pointToPosition((int) x, (int) downY);
				// Children are counted from the first visible row; an invalid position gives an
				// out-of-range index and so no Row.
				View v = getChildAt(touchPos - getFirstVisiblePosition());
				touchRow = v instanceof Row ? (Row) v : null;
				// While a menu is open only its buttons take taps; any other touch closes it
				blocked = openRow != null && (touchRow != openRow || x < openRow.getRight() - openRow.offset);
				if (blocked) {
					return true;
				}
			}
			break;

			case MotionEvent.ACTION_MOVE: {
				float dx = x - downX;
				// Needs a row with buttons, no other row open, and sideways movement beyond both
				// the slop and the vertical movement.
				if (!swiping && touchRow != null && touchRow.menuWidth > 0 && (openRow == null || openRow == touchRow)
						&& Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
					swiping = true;
					startOffset = touchRow.offset;
					openRow = touchRow;
					// The rows and the list's own click and scroll let go of this touch
					if (!blocked) {
						// The list already saw the down and earlier moves; the cancel stops its
						// press and scroll. A blocked gesture never reached the list, so no cancel
						// is sent then.
						MotionEvent cancel = MotionEvent.obtain(ev);
						cancel.setAction(MotionEvent.ACTION_CANCEL);
						super.dispatchTouchEvent(cancel);
						cancel.recycle();
					}
					if (swipeListener != null) {
						swipeListener.onSwipeStart(touchPos);
					}
				}
				if (swiping) {
					// Offset is startOffset minus dx, clamped to 0..menuWidth: start 0, width 300,
					// dx -120 gives 120; dx -400 gives 300; dx +50 gives 0.
					touchRow.setOffset(Math.max(0, Math.min(touchRow.menuWidth, startOffset - dx)));
					return true;
				}
				if (blocked) {
					return true;
				}
			}
			break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (swiping) {
					// A swipe ending left of where it began opens the menu, else it closes
					swiping = false;
					// Judged on the whole gesture: down at 600, up at 550 opens; a cancel always
					// closes.
					boolean open = ev.getActionMasked() == MotionEvent.ACTION_UP && x < downX;
					if (!open) {
						openRow = null;
					}
					// touchPos is copied because the next touch overwrites it before the animation
					// ends.
					final int pos = touchPos;
					touchRow.smoothTo(open ? touchRow.menuWidth : 0, new Runnable() {
						@Override
						public void run() {
							if (swipeListener != null) {
								swipeListener.onSwipeEnd(pos);
							}
						}
					});
					return true;
				}
				if (blocked) {
					smoothCloseMenu();
					return true;
				}
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private final View.OnClickListener menuClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A button's parent is menuView, whose parent is the Row.
			Row row = (Row) v.getParent().getParent();
			if (menuItemClickListener == null
					|| !menuItemClickListener.onMenuItemClick(getPositionForView(row), row.menu, (Integer) v.getTag())) {
				smoothCloseMenu();
			}
		}
	};

	/**
	 * A list row: the adapter's view in front, the menu beside it off the right edge; both slide
	 * left by offset.
	 */
	private class Row extends FrameLayout {
		/**
		 * The creator fills this menu when the Row is built, so a creator set later only reaches
		 * rows made afterwards.
		 */
		final SwipeMenu menu = new SwipeMenu();
		final LinearLayout menuView;
		View content;
		Object item;
		/**
		 * Sum of button widths; zero when there is no creator or no items, and such a row never
		 * swipes.
		 */
		int menuWidth = 0;
		/**
		 * 0 is closed, menuWidth fully open.
		 */
		float offset = 0;
		ValueAnimator anim;

		Row(Context context) {
			super(context);
			if (menuCreator != null) {
				menuCreator.create(menu);
			}
			menuView = new LinearLayout(context);
			for (int i = 0; i < menu.items.size(); i++) {
				SwipeMenuItem mi = menu.items.get(i);
				ImageView iv = new ImageView(context);
				iv.setBackground(mi.background);
				if (mi.icon != 0) {
					iv.setImageDrawable(mi.context.getDrawable(mi.icon));
				}
				iv.setScaleType(ImageView.ScaleType.CENTER);
				iv.setTag(i);
				iv.setOnClickListener(menuClick);
				menuView.addView(iv, new LinearLayout.LayoutParams(mi.width, LayoutParams.MATCH_PARENT));
				menuWidth += mi.width;
			}
			addView(menuView, new LayoutParams(menuWidth, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
		}

		void setContent(View v) {
			if (content != null) {
				removeView(content);
			}
			content = v;
			// Added after menuView, so FrameLayout draws the content above the menu.
			addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			// Keeps a swapped-in view at the row's current offset.
			setOffset(offset);
		}

		void setOffset(float o) {
			offset = o;
			content.setTranslationX(-o);
			// Example: width 300, offset 120: content shifts 120 left, menu sits 180 right of its
			// edge-aligned place, showing its left 120 pixels.
			menuView.setTranslationX(menuWidth - o);
		}

		void stop() {
			// anim is cleared before cancel, so the end listener's identity check skips the end
			// callback for the cut-off slide.
			ValueAnimator a = anim;
			anim = null;
			if (a != null) {
				a.cancel();
			}
		}

		// Slides to the given offset; end runs once it settles there, not when another slide cuts in
		void smoothTo(float to, final Runnable end) {
			stop();
			anim = ValueAnimator.ofFloat(offset, to).setDuration(200);
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					setOffset((Float) animation.getAnimatedValue());
				}
			});
			anim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					if (anim == animation) {
						anim = null;
						if (end != null) {
							end.run();
						}
					}
				}
			});
			anim.start();
		}
	}

	/**
	 * Wraps the caller's adapter so each of its views sits in a Row.
	 */
	private class MenuAdapter implements WrapperListAdapter {
		final ListAdapter adapter;

		MenuAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Row row = (Row) convertView;
			// The wrapped adapter recycles the inner content view, never the Row.
			View v = adapter.getView(position, row == null ? null : row.content, parent);
			if (row == null) {
				row = new Row(getContext());
			}
			if (row.content != v) {
				row.setContent(v);
			}
			// A recycled row showing another item starts closed
			Object item = adapter.getItem(position);
			// Identity check: re-binding the same item object keeps the row's offset.
			if (row.item != item) {
				row.item = item;
				row.stop();
				row.setOffset(0);
				// Otherwise touches would stay blocked by a row now showing another item.
				if (openRow == row) {
					openRow = null;
				}
			}
			return row;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return adapter;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return adapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return adapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Observers go straight to the wrapped adapter, so its change notices reach the list.
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			// View types pass through, so a recycled Row's content matches the type the wrapped
			// adapter expects.
			return adapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return adapter.isEmpty();
		}
	}
}
