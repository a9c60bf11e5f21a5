/*
 * Pull-to-refresh scroll view that stretches a header by the pull distance. The header is the
 * content's first child, or the content itself when it is not a ViewGroup or has no children.
 */
package com.evtavio.mobile.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 会员中心的下拉刷新滚动视图：下拉时把内容的第一个子控件（头部）拉高放大，
 * 松手后头部复原；刷新规则同PullScrollView
 */
public class ZoomHeaderScrollView extends PullScrollView {

	private View header;
	private int headerLayoutHeight, headerHeight;

	public ZoomHeaderScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		holdHeight = 0;
	}

	@Override
	protected void setPull(int d) {
		if (getChildCount() == 0) {
			return;
		}
		if (header == null) {
			View content = getChildAt(0);
			header = content instanceof ViewGroup && ((ViewGroup) content).getChildCount() > 0
					? ((ViewGroup) content).getChildAt(0) : content;
			// Both heights are captured once, on the first pull. The layout value (possibly
			// WRAP_CONTENT) is what a release restores, and the measured pixel height is the base
			// for stretching.
			headerLayoutHeight = header.getLayoutParams().height;
			headerHeight = header.getHeight();
		}
		// Example: a header measured at 300 px pulled by d = 50 becomes 350 px; any d of 0 or less
		// restores the original layout height.
		header.getLayoutParams().height = d > 0 ? headerHeight + d : headerLayoutHeight;
		header.requestLayout();
	}
}
