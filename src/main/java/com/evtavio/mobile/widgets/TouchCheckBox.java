/*
 * Draws a round check box, a gray outline when unchecked and a red filled disc with a white tick
 * when checked. A click goes through performClick, which flips the state, redraws and then calls
 * the listener. setChecked only stores the value and redraws, so changes made from code never
 * reach the listener.
 */
package com.evtavio.mobile.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆形勾选框：点击切换选中状态并通知监听（setChecked不通知）
 */
public class TouchCheckBox extends View {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(View buttonView, boolean isChecked);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean checked;
	private OnCheckedChangeListener listener;

	public TouchCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		// The stroke width is 2dp in pixels. onDraw subtracts it from the radius so the outline
		// stays inside the view.
		paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener l) {
		listener = l;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		invalidate();
	}

	public boolean isChecked() {
		return checked;
	}

	@Override
	public boolean performClick() {
		setChecked(!checked);
		if (listener != null) {
			// The listener gets the value after the flip, so a click on an unchecked box reports
			// true.
			listener.onCheckedChanged(this, checked);
		}
		// super.performClick then runs any plain OnClickListener after the checked listener.
		return super.performClick();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Radius example: a 48x40 px view at density 2 has stroke 4, so r = 40/2 - 4 = 16.
		float w = getWidth(), h = getHeight(), r = Math.min(w, h) / 2 - paint.getStrokeWidth();
		paint.setStyle(checked ? Paint.Style.FILL : Paint.Style.STROKE);
		paint.setColor(checked ? 0xFFE53935 : Color.GRAY);
		canvas.drawCircle(w / 2, h / 2, r, paint);
		if (checked) {
			paint.setColor(Color.WHITE);
			canvas.drawLine(w / 2 - r / 2, h / 2, w / 2 - r / 8, h / 2 + r / 3, paint);
			canvas.drawLine(w / 2 - r / 8, h / 2 + r / 3, w / 2 + r / 2, h / 2 - r / 3, paint);
		}
	}
}
