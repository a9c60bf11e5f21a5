/*
 * Converts dp or sp values to whole pixels using the device display metrics.
 */
package com.evtavio.mobile.utils;

import android.content.Context;
import android.util.TypedValue;

public class ViewUtil {

	public static int dpToPx(Context context, int dp) {
		return toPx(context, TypedValue.COMPLEX_UNIT_DIP, dp);
	}

	public static int spToPx(Context context, int sp) {
		return toPx(context, TypedValue.COMPLEX_UNIT_SP, sp);
	}

	private static int toPx(Context context, int unit, int value) {
		// Adding 0.5 before truncating rounds positive values to the nearest pixel: 3 dp at
		// density 1.5 is 4.5, which gives 5.
		return (int) (TypedValue.applyDimension(unit, value, context.getResources().getDisplayMetrics()) + 0.5f);
	}
}
