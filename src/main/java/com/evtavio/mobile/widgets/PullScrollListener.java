/*
 * Callbacks that PullScrollView sends from its touch and scroll handlers, covering pulls, edge
 * reaches, releases and refresh.
 */
package com.evtavio.mobile.widgets;

import android.view.ViewGroup;

/**
 * 下拉刷新滚动视图的回调
 */
public interface PullScrollListener {
	/** 在顶端继续下拉，t为拉开的距离 */
	void outTop(int t);

	/** 在底端继续上拉，t为当前滚动位置 */
	void outBottom(int t);

	/** 滚动到顶端 */
	void onTop(int t);

	/** 滚动到底端 */
	void onBottom(int t);

	/** 手指离开，position为当前滚动位置 */
	void onStop(int position);

	void onScroll(ViewGroup view, int l, int t, int oldl, int oldt);

	/** 下拉超过刷新高度后松手 */
	void onRefresh();
}
