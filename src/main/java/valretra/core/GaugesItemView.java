package valretra.core;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.valretra.phone.fwapp.GaugeDetail;

import org.json.JSONObject;

/**
 * Dial of one gauge (a Gaugeslist item or g_GE): an arc from g_Min to g_Max with the needle at
 * g_Value, or at the chosen rate's percent when g_UsePerformance is "1". The value text drawn
 * under the dial is also the view's content description.
 */
public class GaugesItemView extends View {
	public enum RateType {
		CUE,
		MTD,
		YTD
	}

	private JSONObject gauge;
	private boolean isLarge = false;
	private RateType rateType = RateType.CUE;
	private double min = 0;
	private double max = 100;
	// Needle place on the dial, 0 at its start to 1 at its end
	private float needle = 0;
	private String text = "";
	private ValueAnimator anim;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public GaugesItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setJSONObject(JSONObject gauge, boolean isLarge, boolean isDetail, boolean isRefresh) {
		this.gauge = gauge;
		this.isLarge = isLarge;
		// In the list a tap opens the detail of this gauge; the detail leaves touches to its own swipes
		if (!isDetail) {
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener reads the field when tapped, so a later setJSONObject changes
					// which gauge opens.
					FwApp.getInstance().setTriggerID(GaugesItemView.this.gauge.optString("g_TID"));
					FwApp.getInstance().setTriggerName(GaugesItemView.this.gauge.optString("g_Name"));
					getContext().startActivity(new Intent(getContext(), GaugeDetail.class));
				}
			});
		}
		// The needle sweeps up on a first show, a refresh puts it straight at the value
		update(!isRefresh);
	}

	public void setUsePerformanceRateType(RateType rateType) {
		this.rateType = rateType;
		update(false);
	}

	private void update(boolean sweep) {
		if (gauge == null) {
			return;
		}
		// Only "1", after trimming, turns on the rate dial.
		boolean perf = "1".equals(gauge.optString("g_UsePerformance").trim());
		// The key comes from the enum name, for example "g_Rate_MTD". NaN as default marks a
		// missing value.
		double value = num(perf ? "g_Rate_" + rateType : "g_Value", Double.NaN);
		// A rate dial always runs from 0 to 100, whatever g_Min and g_Max say.
		min = perf ? 0 : num("g_Min", 0);
		max = perf ? 100 : num("g_Max", 100);
		String unit = perf ? "%" : gauge.optString("g_Unit").trim();
		// A value that is no number shows "--" with the needle at the start
		text = (Double.isNaN(value) ? "--" : fmt(value)) + (unit.isEmpty() ? "" : " " + unit);
		setContentDescription(text);

		float to = 0;
		if (max > min && !Double.isNaN(value)) {
			// With min 20 and max 220, a value of 70 gives 0.25 and a value of 300 is clamped to
			// 1. When max is not above min the needle stays at 0.
			to = (float) Math.max(0, Math.min(1, (value - min) / (max - min)));
		}
		// An older sweep is stopped first so it cannot overwrite the new needle.
		if (anim != null) {
			anim.cancel();
			anim = null;
		}
		if (sweep) {
			// A sweep always starts from 0, not from where the needle was.
			anim = ValueAnimator.ofFloat(0, to);
			anim.setDuration(1000);
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					needle = (Float) animation.getAnimatedValue();
					invalidate();
				}
			});
			anim.start();
		} else {
			needle = to;
			invalidate();
		}
	}

	// A missing, empty or bad number gives def
	private double num(String key, double def) {
		// optDouble gives def for a missing key or a string that is no number. NaN and infinity
		// are replaced as well.
		double d = gauge.optDouble(key, def);
		return Double.isNaN(d) || Double.isInfinite(d) ? def : d;
	}

	// Two decimals at most, no trailing zeros: 57.0 shows "57", 42.50 shows "42.5"
	private static String fmt(double d) {
		// HALF_UP makes 2.345 show "2.35". toPlainString keeps 100 as "100" where
		// stripTrailingZeros would print "1E+2".
		return BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float ts = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, isLarge ? 24 : 14,
				getResources().getDisplayMetrics());
		float w = getWidth();
		// ts * 1.2 is kept free at the bottom for the min and max labels.
		float h = getHeight() - ts * 1.2f;
		// The dial spans 240 degrees from lower left to lower right, so it is 1.5 radii high
		float r = Math.min(w / 2, h / 1.5f) * 0.85f;
		// A view too small for a dial draws nothing.
		if (r <= 0) {
			return;
		}
		float cx = w / 2;
		// Centres the 1.5r tall dial in h. With h 150 and r 85, cy is 96.25, so the dial runs from
		// 11.25 to 138.75.
		float cy = (h - 1.5f * r) / 2 + r;
		oval.set(cx - r, cy - r, cx + r, cy + r);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(r / 8);
		paint.setColor(Color.GRAY);
		// Screen angles grow clockwise from 3 o'clock. 150 is lower left, and 150 + 240 ends at
		// 30, lower right.
		canvas.drawArc(oval, 150, 240, false, paint);
		paint.setColor(Color.rgb(0x33, 0x99, 0xFF));
		canvas.drawArc(oval, 150, 240 * needle, false, paint);

		// needle 0 points at 150 degrees, 1 at 30 degrees, and 0.5 at 270 degrees, straight up.
		double a = Math.toRadians(150 + 240 * needle);
		paint.setStrokeWidth(r / 20);
		paint.setColor(Color.RED);
		canvas.drawLine(cx, cy, cx + (float) Math.cos(a) * r * 0.85f, cy + (float) Math.sin(a) * r * 0.85f, paint);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(cx, cy, r / 12, paint);

		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(ts * 0.7f);
		// cos 150 is about -0.87 and sin 150 is 0.5, so the labels sit under the two ends of the
		// arc.
		canvas.drawText(fmt(min), cx - r * 0.87f, cy + r / 2 + ts * 0.9f, paint);
		canvas.drawText(fmt(max), cx + r * 0.87f, cy + r / 2 + ts * 0.9f, paint);
		paint.setTextSize(ts);
		canvas.drawText(text, cx, cy + r / 2, paint);
	}
}
