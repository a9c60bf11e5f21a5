/*
 * ListView with a pull-down header: at the top, dragging down grows the header, and a release past
 * headerHeight fires the listener. It does not track scrolling itself. The caller must feed the
 * first visible position through setFirstItemIndex, and call onRefreshComplete after loading,
 * because further pulls are ignored while refreshing.
 */
package com.evtavio.mobile.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新列表：自带一个刷新头（第0项，不可点击），
 * 列表顶端（setFirstItemIndex为0）时下拉超过刷新头高度并松手即回调onRefresh，
 * 数据加载完后调用onRefreshComplete收起刷新头
 */
public class MyListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	/** 手指移动距离与刷新头拉开高度之比 */
	private static final int RATIO = 2;

	private final TextView header;
	private final int headerHeight;
	private OnRefreshListener refreshListener;
	private int firstItemIndex;
	private boolean recording, refreshing;
	private float startY;

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The trigger height is 50dp, converted to pixels.
		headerHeight = (int) (50 * getResources().getDisplayMetrics().density);
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		// Height 0 keeps the header hidden until a pull.
		header.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		// The false flag makes the header unselectable, so it takes no item clicks.
		addHeaderView(header, null, false);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	/** 由调用者的OnScrollListener传入首个可见项位置 */
	public void setFirstItemIndex(int index) {
		firstItemIndex = index;
	}

	public void onRefreshComplete() {
		refreshing = false;
		setHeader(0, "");
	}

	private void setHeader(int height, String text) {
		header.getLayoutParams().height = height;
		header.setText(text);
		header.requestLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Computed from the startY of earlier events, before the switch, and unused on
		// ACTION_DOWN. Half the finger travel becomes header height: a 120px drag gives pulled =
		// 60.
		int pulled = (int) ((ev.getY() - startY) / RATIO);
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				recording = firstItemIndex == 0;
				startY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// If the drag began below the top, recording starts once the list reaches the top,
				// measured from that point.
				if (!recording && firstItemIndex == 0) {
					recording = true;
					startY = ev.getY();
				} else if (recording && !refreshing) {
					setHeader(Math.max(pulled, 0), pulled >= headerHeight ? "松开刷新" : "下拉刷新");
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (recording && !refreshing) {
					// Neither a cancel nor a release short of headerHeight triggers a refresh;
					// both collapse the header.
					if (ev.getActionMasked() == MotionEvent.ACTION_UP && pulled >= headerHeight) {
						refreshing = true;
						setHeader(headerHeight, "正在刷新...");
						if (refreshListener != null) {
							refreshListener.onRefresh();
						}
					} else {
						setHeader(0, "");
					}
				}
				recording = false;
				break;
		}
		// Every event still goes to ListView, so normal scrolling continues during a pull.
		return super.onTouchEvent(ev);
	}
}
