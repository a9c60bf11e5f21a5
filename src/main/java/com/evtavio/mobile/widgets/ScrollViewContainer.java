/*
 * Two-page vertical container: onLayout stacks the children, and the container scrolls by one
 * child-0 height to show the second. dispatchTouchEvent watches each gesture. When the current
 * page is at its edge and the finger moves past touch slop toward the other page, the container
 * takes the drag and follows the finger. On release, snapTo animates to the nearer page. page
 * changes only when an animation ends, which then reports the change.
 */
package com.evtavio.mobile.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 上下两页的容器：两个子控件上下排列，各占一屏；
 * 第一页滚到底后继续上拉切到第二页，第二页在顶端下拉回到第一页，切换后通知OnChange(页码)
 */
public class ScrollViewContainer extends FrameLayout {

	public interface OnPageChangeEvent {
		void OnChange(int page);
	}

	private final int touchSlop;
	private OnPageChangeEvent pageChangeEvent;
	private ValueAnimator animator;
	/**
	 * 0 or 1. It is updated only when a snap ends, so during a drag or an animation it still names
	 * the starting page.
	 */
	private int page;
	private float lastY;
	private boolean dragging;

	public ScrollViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void SetOnPageChangeEvent(OnPageChangeEvent event) {
		pageChangeEvent = event;
	}

	/** 回到第一页 */
	public void goPageOne() {
		snapTo(0);
	}

	/** 回到第一页并滚到其顶部 */
	public void goTop() {
		goPageOne();
		// Scrolls child 0 at once, while the page animation is still running.
		getChildAt(0).scrollTo(0, 0);
	}

	/** 第page页是否已滚到可翻页的一端（第一页的底端、第二页的顶端） */
	protected boolean isAtEdge(int page) {
		// Page 0 is at its edge when child 0 cannot scroll further down; page 1 is at its edge
		// when child 1 cannot scroll further up.
		return page == 0 ? !getChildAt(0).canScrollVertically(1) : !getChildAt(1).canScrollVertically(-1);
	}

	/** 翻页动画结束 */
	protected void onSnaped(int from, int to) {
		// No callback when the snap returns to the same page.
		if (from != to && pageChangeEvent != null) {
			pageChangeEvent.OnChange(to);
		}
	}

	/** 动画滚到第target页 */
	protected void snapTo(final int target) {
		if (animator != null) {
			// Listeners are removed first because cancel also ends the animator, which would run
			// onAnimationEnd and set page to the old target.
			animator.removeAllListeners();
			animator.cancel();
		}
		final int from = page;
		// Animates from the current scroll position, so it also works from the middle of a drag.
		// Page 1 sits one page height down.
		animator = ValueAnimator.ofInt(getScrollY(), target * pageHeight());
		animator.setDuration(300);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator a) {
				scrollTo(0, (Integer) a.getAnimatedValue());
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator a) {
				animator = null;
				page = target;
				onSnaped(from, target);
			}
		});
		animator.start();
	}

	private int pageHeight() {
		// Both pages use the first child's height as the page height; it is 0 when there is no
		// child.
		return getChildCount() > 0 ? getChildAt(0).getHeight() : 0;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int y = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View c = getChildAt(i);
			// Children are placed one below another at their measured sizes, starting at the top
			// of the container.
			c.layout(0, y, c.getMeasuredWidth(), y + c.getMeasuredHeight());
			y += c.getMeasuredHeight();
		}
		// Re-aligns to the current page after layout, unless an animation or a drag controls the
		// scroll.
		if (animator == null && !dragging) {
			scrollTo(0, page * pageHeight());
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float y = ev.getY();
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastY = y;
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!dragging && animator == null && getChildCount() > 1) {
					float dy = y - lastY;
					// A move away from the other page, or any move while the page is not at its
					// edge, stays with the children, and lastY keeps following the finger.
					if ((page == 0 ? dy > 0 : dy < 0) || !isAtEdge(page)) {
						lastY = y;
					} else if (Math.abs(dy) > touchSlop) {
						// 开始翻页：取消子控件上的触摸
						dragging = true;
						MotionEvent cancel = MotionEvent.obtain(ev);
						cancel.setAction(MotionEvent.ACTION_CANCEL);
						super.dispatchTouchEvent(cancel);
						cancel.recycle();
					}
				}
				if (dragging) {
					// The scroll moves opposite to the finger and is clamped between the two
					// pages.
					int sy = (int) (getScrollY() - (y - lastY));
					scrollTo(0, Math.max(0, Math.min(pageHeight(), sy)));
					lastY = y;
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					dragging = false;
					// 拉过页高的1/4即翻页，否则回到原页
					int h = pageHeight(), sy = getScrollY();
					// A quarter page decides the snap. From page 0, a scroll past h/4 goes to page
					// 1; from page 1, a scroll below 3h/4 goes back. With h = 800, page 0 needs sy
					// > 200 and page 1 returns when sy < 600.
					snapTo(page == 0 ? (sy > h / 4 ? 1 : 0) : (sy < h * 3 / 4 ? 0 : 1));
					return true;
				}
				break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
