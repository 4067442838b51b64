/*
 * Draws a 205-pixel hue picker made of a sweep-gradient ring around a filled centre circle, and
 * reports hue choices in degrees through a listener. Touches outside the centre circle map the
 * touch angle to a colour on the same seven-stop table that feeds the ring gradient, paint the
 * centre with it and report it as a live change. A press that starts inside the centre circle
 * shows a highlight ring while held, and lifting the finger there confirms the current hue.
 * setColorHue sets the hue from code by the same angle-to-colour mapping.
 */
package com.evberel.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

@SuppressWarnings("unused")
public class ColorPickerView extends View {
	private static final int CENTER_OFFSET = 100;
	private static final int HALF_SIZE = 100;
	private static final int HUE_RING_RADIUS = 32;
	/**
	 * Seven stops with red at both ends, so ratio 0 and ratio 1 give the same colour and the ring
	 * has no seam.
	 */
	private int[] hueColors;

	private Paint ringPaint;
	private Paint centerPaint;

	private float hueDegrees;
	private OnColorHueChangeListener hueChangeListener;
	private boolean touchActive;
	private boolean touchInsideCenter;

	public ColorPickerView(Context context) {
		super(context);
		initPaints();
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	private void initPaints() {
		hueColors = new int[] { 0xFFFF0000, 0xFFFFFF00, 0xFF00FF00, 0xFF00FFFF, 0xFF0000FF, 0xFFFF00FF, 0xFFFF0000 };

		SweepGradient ringGradient = new SweepGradient(0, 0, hueColors, null);
		ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ringPaint.setShader(ringGradient);
		ringPaint.setStyle(Paint.Style.STROKE);
		// The stroke is centred on the oval's radius, so this width also sets how far the ring
		// reaches inward.
		ringPaint.setStrokeWidth(HUE_RING_RADIUS);

		centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		centerPaint.setStrokeWidth(5);
	}

	public void setColorHue(float degrees) {
		hueDegrees = degrees;
		// The shift to a negative angle is undone by the ratio wrap below, so the ratio is
		// degrees/360 for input in [0, 360). For example, 270 becomes -90, then ratio -0.25, then
		// 0.75. hueDegrees keeps the value as passed.
		if (degrees >= 180.0f)
			degrees -= 360.0f;
		float radians = (float) Math.toRadians(degrees);
		float ratio = (float) (radians / (Math.PI * 2));

		if (ratio < 0.0f)
			ratio += 1.0f;

		centerPaint.setColor(interpolateColor(hueColors, ratio));
		invalidate();
	}

	@Override protected void onDraw(Canvas canvas) {
		// With an offset of 100 and a stroke of 32, r is 84, so the ring covers radii 68 to 100
		// and its outer edge meets the view's edge.
		float r = CENTER_OFFSET - ringPaint.getStrokeWidth() * 0.5f;

		canvas.translate(CENTER_OFFSET, CENTER_OFFSET);
		canvas.drawOval(new RectF(-r, -r, r, r), ringPaint);
		canvas.drawCircle(0, 0, HUE_RING_RADIUS, centerPaint);

		// While a press that began in the centre is held, an outline 5 px outside the centre
		// circle is drawn, opaque if the finger is still inside and half transparent if not.
		if (touchActive) {
			int color = centerPaint.getColor();
			centerPaint.setStyle(Paint.Style.STROKE);

			if (touchInsideCenter)
				centerPaint.setAlpha(0xFF);
			else
				centerPaint.setAlpha(0x80);

			canvas.drawCircle(0, 0, HUE_RING_RADIUS + centerPaint.getStrokeWidth(), centerPaint);
			centerPaint.setStyle(Paint.Style.FILL);
			// setAlpha changed the paint's colour, so restoring the saved colour also restores
			// full opacity for the next fill.
			centerPaint.setColor(color);
		}
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size is fixed at 205 by 205 whatever the parent offers, leaving 5 px beyond the 200
		// px the ring needs.
		setMeasuredDimension(HALF_SIZE * 2 + 5, HALF_SIZE * 2 + 5);
	}

	private int roundToInt(float value) {
		return Math.round(value);
	}

	private int interpolateChannel(int a, int b, float ratio) {
		return a + roundToInt(ratio * (b - a));
	}

	/**
	 * Scales unit over the gaps between stops and blends the two neighbouring stops channel by
	 * channel. With seven stops and unit 0.25, p is 1.5, giving yellow and green mixed at 0.5: red
	 * is 255 + round(-127.5) = 128, so the result is 0xFF80FF00.
	 */
	private int interpolateColor(int colors[], float unit) {
		if (unit <= 0)
			return colors[0];
		if (unit >= 1)
			return colors[colors.length - 1];

		float p = unit * (colors.length - 1);
		int i = (int) p;
		p -= i;

		// now p is just the fractional part [0...1) and i is the index
		int c0 = colors[i];
		// Ends are handled above, so unit < 1 keeps i at most length-2 and i+1 stays in range.
		int c1 = colors[i + 1];

		int a = interpolateChannel(Color.alpha(c0), Color.alpha(c1), p);
		int r = interpolateChannel(Color.red(c0), Color.red(c1), p);
		int g = interpolateChannel(Color.green(c0), Color.green(c1), p);
		int b = interpolateChannel(Color.blue(c0), Color.blue(c1), p);

		return Color.argb(a, r, g, b);
	}

	private int shiftHue(int currentColor, float radians) {
		int r = Color.red(currentColor);
		int g = Color.green(currentColor);
		int b = Color.blue(currentColor);

		ColorMatrix matrix = new ColorMatrix();
		ColorMatrix tmp = new ColorMatrix();

		matrix.setRGB2YUV();
		tmp.setRotate(0, (radians * 180) / (float) Math.PI);
		matrix.postConcat(tmp);
		tmp.setYUV2RGB();
		matrix.postConcat(tmp);
		float[] elements = matrix.getArray();
		float red = elements[0] * r + elements[1] * g + elements[2] * b;
		float green = elements[5] * r + elements[6] * g + elements[7] * b;
		float blue = elements[10] * r + elements[11] * g + elements[12] * b;

		r = roundToInt(red);
		g = roundToInt(green);
		b = roundToInt(blue);

		return Color.argb(Color.alpha(currentColor), clampChannel(r), clampChannel(g), clampChannel(b));
	}

	@Override public boolean onTouchEvent(MotionEvent event) {
		// Coordinates are shifted so that (0, 0) is the ring's centre, matching the canvas
		// translation in onDraw.
		float x = event.getX() - CENTER_OFFSET;
		float y = event.getY() - CENTER_OFFSET;
		int action = event.getAction();
		boolean insideCircle = Math.sqrt(x * x + y * y) <= HUE_RING_RADIUS;

		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			// A press outside the centre circle has no break and falls through to the move case
			// with touchActive false, so the first touch on the ring already picks a hue.
			touchActive = insideCircle;

			if (insideCircle) {
				touchInsideCenter = true;
				invalidate();
				break;
			}
		}
		case MotionEvent.ACTION_MOVE:
			if (touchActive) {
				if (touchInsideCenter != insideCircle) {
					touchInsideCenter = insideCircle;
					invalidate();
				}
			}
			else {
				// atan2 gives the angle from the positive x axis. Because screen y grows downward,
				// a touch straight below the centre gives pi/2, ratio 0.25, colour 0xFF80FF00 and
				// hueDegrees 90. A touch straight left gives ratio 0.5, which is the cyan stop.
				float radians = (float) Math.atan2(y, x);
				float ratio = (float) (radians / (Math.PI * 2));

				if (ratio < 0.0f)
					ratio += 1.0f;

				centerPaint.setColor(interpolateColor(hueColors, ratio));
				hueDegrees = (float) Math.toDegrees(radians);

				if (hueDegrees < 0.0f)
					hueDegrees += 360.0f;

				if (hueChangeListener != null)
					hueChangeListener.onColorHueSelectionChanged(hueDegrees);
				invalidate();
			}
			break;
		// The hue is confirmed only when the press began in the centre and also ends there.
		// hueDegrees then holds the last value set by setColorHue or by a drag.
		case MotionEvent.ACTION_UP:
			if (touchActive) {
				if (insideCircle && hueChangeListener != null)
					hueChangeListener.onColorHueSelectionSet(hueDegrees);
				touchActive = false;
				invalidate();
			}
			break;
		// Every event is consumed, including ones that are not handled, so the view keeps getting
		// the rest of each gesture.
		default:
			return true;
		}

		return true;
	}

	public void setOnColorHueChangeListener(OnColorHueChangeListener l) {
		hueChangeListener = l;
	}

	private int clampChannel(int value) {
		if (value < 0)
			return 0;
		if (value > 255)
			return 255;
		return value;
	}

	public interface OnColorHueChangeListener {
		void onColorHueSelectionChanged(float degrees);

		void onColorHueSelectionSet(float degrees);
	}
}
