/*
 * Loading spinner. While running, each draw paints a 270-degree arc whose start angle follows the
 * elapsed time, then asks for the next frame, so it keeps turning. After stop, onDraw returns at
 * once and the view stays blank.
 */
package com.evtavio.mobile.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * 加载中的旋转圆弧：start()开始转动，stop()停止
 */
public class WhorlView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private boolean running;
	private long startTime;

	public WhorlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
		paint.setColor(0xFFE53935);
	}

	public void start() {
		// Without this guard, a repeated start would reset the angle to zero.
		if (!running) {
			running = true;
			startTime = SystemClock.uptimeMillis();
			invalidate();
		}
	}

	public void stop() {
		running = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!running) {
			return;
		}
		float w = paint.getStrokeWidth();
		// The oval is inset by the stroke width so the thick edge of the arc is not clipped.
		oval.set(w, w, getWidth() - w, getHeight() - w);
		// 一圈 1 秒
		float angle = (SystemClock.uptimeMillis() - startTime) % 1000 * 0.36f;
		canvas.drawArc(oval, angle, 270, false, paint);
		// This request drives the animation; without it the arc would be drawn once and stay
		// still.
		postInvalidateOnAnimation();
	}
}
