package valretra.core;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns a fling into a direction: 1 up, 2 left, 3 right, 4 down (left = finger moving right to
 * left). Moves shorter than 50 dp are not reported, so taps stay taps.
 */
public class BuileGestureExt {
	private Context context;
	private OnGestureResult onGestureResult;

	public interface OnGestureResult {
		void onGestureResult(int direction);
	}

	public BuileGestureExt(Context context, OnGestureResult onGestureResult) {
		this.context = context;
		this.onGestureResult = onGestureResult;
	}

	public GestureDetector Buile() {
		// GestureDetector itself only flings above the system's minimum fling velocity
		final float minDistance = 50 * context.getResources().getDisplayMetrics().density;
		return new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// e1 can be null when the detector missed the down; such a fling is not reported.
				if (e1 == null) {
					return false;
				}
				float dx = e2.getX() - e1.getX();
				float dy = e2.getY() - e1.getY();
				// The longer axis must reach minDistance.
				if (Math.max(Math.abs(dx), Math.abs(dy)) < minDistance) {
					return false;
				}
				// When both axes are equal the fling counts as vertical.
				if (Math.abs(dx) > Math.abs(dy)) {
					onGestureResult.onGestureResult(dx < 0 ? 2 : 3);
				} else {
					onGestureResult.onGestureResult(dy < 0 ? 1 : 4);
				}
				return true;
			}
		});
	}
}
