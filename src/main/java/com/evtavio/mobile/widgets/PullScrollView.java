/*
 * ScrollView that shows a pull past its top as extra top padding and draws status text in the gap.
 * dispatchTouchEvent decides, per gesture, whether moves go to normal scrolling or to the pull.
 * Once a pull starts, moves are consumed and the content gets a cancel. A release past
 * refreshHeight sets refreshing and holds holdHeight of padding until onRefreshComplete.
 * dispatchDraw reads the padding, pull and refreshing to pick the text.
 */
package com.evtavio.mobile.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * 下拉刷新滚动视图：在顶端下拉时内容下移，空出的顶部写出状态和信息文字；
 * 拉开超过刷新高度后松手回调onRefresh，刷新中保持拉开，onRefreshComplete后收起
 */
public class PullScrollView extends ScrollView {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Minimum downward move before a pull starts, so small jitter still scrolls or clicks
	 * normally.
	 */
	private final int touchSlop;
	/** 触发刷新需拉开的高度 */
	protected final int refreshHeight;
	/** 刷新中保持拉开的高度 */
	protected int holdHeight;
	private PullScrollListener listener;
	private String info;
	private int infoVisibility = View.GONE;
	/**
	 * pull is the pulled distance in pixels. It is kept as a float so that halved moves don't lose
	 * fractions.
	 */
	private float lastY, pull;
	private boolean pulling, refreshing;

	public PullScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float d = getResources().getDisplayMetrics().density;
		refreshHeight = holdHeight = (int) (60 * d);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		paint.setColor(Color.GRAY);
		paint.setTextSize(13 * d);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setScrollPullListener(PullScrollListener listener) {
		this.listener = listener;
	}

	public void setInfo(String info) {
		this.info = info;
		invalidate();
	}

	public void setInfoVisible(int visibility) {
		infoVisibility = visibility;
		invalidate();
	}

	public void onRefreshComplete() {
		refreshing = false;
		setPull(0);
	}

	/** 拉开d像素 */
	protected void setPull(int d) {
		// The pull is top padding, so the content moves down and dispatchDraw finds the gap
		// through getPaddingTop.
		setPadding(getPaddingLeft(), d, getPaddingRight(), getPaddingBottom());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float y = ev.getY();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastY = y;
				pulling = false;
				pull = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!pulling) {
					// No pull starts while refreshing, while scrolled down, or on an upward move.
					// lastY follows the finger here, so the slop counts only steady downward
					// movement at the top.
					if (refreshing || getScrollY() > 0 || y < lastY) {
						// An upward move with nothing left below reports an overscroll at the
						// bottom, once per such move event.
						if (y < lastY && !canScrollVertically(1) && listener != null) {
							listener.outBottom(getScrollY());
						}
						lastY = y;
					} else if (y - lastY > touchSlop) {
						// 开始下拉：取消内容上的触摸
						pulling = true;
						// The content gets a cancel, so any press under the finger ends when the
						// pull takes over.
						MotionEvent cancel = MotionEvent.obtain(ev);
						cancel.setAction(MotionEvent.ACTION_CANCEL);
						super.dispatchTouchEvent(cancel);
						cancel.recycle();
					}
				}
				if (pulling) {
					// Half the finger movement becomes pull, and pull never drops below zero:
					// 100px down and then 40px up leaves pull at 30.
					pull = Math.max(0, pull + (y - lastY) / 2);
					lastY = y;
					setPull((int) pull);
					if (listener != null) {
						listener.outTop((int) pull);
					}
					// Returning true keeps moves from ScrollView, so it doesn't scroll while
					// pulling.
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (listener != null) {
					// When a listener is set, onStop fires on every release or cancel, whether or
					// not a pull happened.
					listener.onStop(getScrollY());
				}
				if (pulling) {
					pulling = false;
					// A cancel past refreshHeight also triggers a refresh, since UP and CANCEL
					// share this branch.
					if (pull >= refreshHeight) {
						refreshing = true;
						setPull(holdHeight);
						if (listener != null) {
							listener.onRefresh();
						}
					} else {
						setPull(0);
					}
					return true;
				}
				break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (listener == null) {
			return;
		}
		listener.onScroll(this, l, t, oldl, oldt);
		// t of 0 is the top. The bottom is reached when nothing more can scroll up into view.
		if (t == 0) {
			listener.onTop(t);
		} else if (!canScrollVertically(1)) {
			listener.onBottom(t);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int top = getPaddingTop();
		if (top <= 0) {
			return;
		}
		String state = refreshing ? "正在刷新..." : pull >= refreshHeight ? "松开刷新" : "下拉刷新";
		// Line spacing is 1.4 times the text size; x is the horizontal center, which CENTER
		// alignment needs.
		float line = paint.getTextSize() * 1.4f, x = getWidth() / 2f;
		boolean showInfo = infoVisibility == View.VISIBLE && info != null;
		// Centers the text in the top gap; scrollY is added because the canvas includes the scroll
		// offset. With one line the baseline sits at half the gap plus a third of the text size.
		// With info shown, it moves up half a line so both lines are centered.
		float y = getScrollY() + top / 2f - (showInfo ? line / 2 : 0) + paint.getTextSize() / 3;
		canvas.drawText(state, x, y, paint);
		if (showInfo) {
			canvas.drawText(info, x, y + line, paint);
		}
	}
}
