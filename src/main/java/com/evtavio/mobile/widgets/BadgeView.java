/*
 * TextView styled in code as a badge. Sizes are given in dp and multiplied by the display density
 * to get pixels.
 */
package com.evtavio.mobile.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 数字角标：红底白字的圆角小标签（购物车数量、评价/咨询数）
 */
public class BadgeView extends TextView {

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float d = getResources().getDisplayMetrics().density;
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.RED);
		bg.setCornerRadius(9 * d);
		setBackground(bg);
		setTextColor(Color.WHITE);
		// The plain setTextSize overload takes sp, so the text scales with the user's font
		// setting.
		setTextSize(11);
		setGravity(Gravity.CENTER);
		setMinWidth((int) (18 * d));
		setPadding((int) (4 * d), 0, (int) (4 * d), 0);
	}
}
