/*
 * Two-page container on top of ScrollViewContainer. setSnapPages must run before any paging,
 * because it adds the two pages' roots as children and isAtEdge calls into both pages. isAtEdge
 * answers for page 0 with the top page's isAtBottom, and for any other page with the bottom page's
 * isAtTop. After a snap, onSnaped reports the page difference to the listener.
 */
package com.evtavio.mobile.widgets.group;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.evtavio.mobile.widgets.ScrollViewContainer;

/**
 * 拼团详情的上下两页：两页的根视图是本控件的直接子控件，
 * 由页面自己回答是否已到底端/顶端；翻页结束后通知onSnapedCompleted(1下翻/-1上翻/0未翻)
 */
public class CompatibleTwoPageView extends ScrollViewContainer {

	public interface McoySnapPage {
		View getRootView();

		boolean isAtTop();

		boolean isAtBottom();
	}

	public interface PageSnapedListener {
		void onSnapedCompleted(int derection);
	}

	private McoySnapPage top, bottom;
	private PageSnapedListener snapListener;
	/**
	 * Starts true; setting it false makes goTop do nothing until it is set true again.
	 */
	private boolean canGotop = true;

	public CompatibleTwoPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSnapPages(McoySnapPage top, McoySnapPage bottom) {
		this.top = top;
		this.bottom = bottom;
		// Earlier children are removed, so calling this again replaces the pages instead of
		// stacking them.
		removeAllViews();
		addView(top.getRootView());
		addView(bottom.getRootView());
	}

	public void setPageSnapListener(PageSnapedListener listener) {
		snapListener = listener;
	}

	/** 翻回上页（动画进行中由setCanGotop(false)挡住重复调用） */
	@Override
	public void goTop() {
		if (canGotop) {
			snapTo(0);
		}
	}

	public void setCanGotop(boolean canGotop) {
		this.canGotop = canGotop;
	}

	@Override
	protected boolean isAtEdge(int page) {
		return page == 0 ? top.isAtBottom() : bottom.isAtTop();
	}

	@Override
	protected void onSnaped(int from, int to) {
		if (snapListener != null) {
			// Going from page 0 to page 1 gives 1, going back from 1 to 0 gives -1, and staying on
			// the same page gives 0.
			snapListener.onSnapedCompleted(to - from);
		}
	}
}
