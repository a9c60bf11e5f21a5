/*
 * Drives MyListView, PullScrollView and ZoomHeaderScrollView with synthetic drags and counts
 * onRefresh calls in refreshes. show attaches a view to a new activity, and drag replays a down,
 * two moves and an up, idling the main looper after each; the other widget tests reuse both
 * helpers. A refresh is expected only for a long pull from the top, and only once until
 * onRefreshComplete.
 */
package com.evtavio.mobile.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {

	/**
	 * A one-element array so that the anonymous listeners can increment it.
	 */
	private final int[] refreshes = new int[1];

	public static <T extends View> T show(T view) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(view);
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	/** 按下、移动到to、松开 */
	public static void drag(View v, float from, float to) {
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		// The first move goes 30 px toward the target before jumping to it. For example, from 10
		// to 300 gives 10, 40, 300, 300.
		float[] ys = { from, from + Math.signum(to - from) * 30, to, to };
		for (int i = 0; i < 4; i++) {
			MotionEvent e = MotionEvent.obtain(0, i * 50, actions[i], 100, ys[i], 0);
			v.dispatchTouchEvent(e);
			e.recycle();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void listRefreshesOncePerPullFromTheTopAndKeepsItsHeaderOutOfTheData() {
		MyListView list = new MyListView(Robolectric.buildActivity(Activity.class).get(), null);
		list.setAdapter(new ArrayAdapter<String>(list.getContext(), android.R.layout.simple_list_item_1, new String[] { "a", "b" }));
		list.setonRefreshListener(new MyListView.OnRefreshListener() {
			public void onRefresh() { refreshes[0]++; }
		});
		show(list);
		// The header takes position 0 and reports id -1, so adapter item "a" sits at position 1
		// with id 0.
		assertEquals(-1, list.getItemIdAtPosition(0));
		assertEquals(0, list.getItemIdAtPosition(1));

		// Away from index 0 a long pull must not refresh. Back at 0, a 50 px pull is expected not
		// to refresh either.
		list.setFirstItemIndex(1);
		drag(list, 10, 300);
		assertEquals(0, refreshes[0]);
		list.setFirstItemIndex(0);
		drag(list, 10, 60);
		assertEquals(0, refreshes[0]);
		// The second long pull comes before onRefreshComplete and must not count again.
		drag(list, 10, 300);
		drag(list, 10, 300);
		assertEquals(1, refreshes[0]);
		list.onRefreshComplete();
		drag(list, 10, 300);
		assertEquals(2, refreshes[0]);
	}

	@Test
	public void scrollViewsRefreshOncePerPullAndResetOnComplete() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		PullScrollView[] views = { new PullScrollView(activity, null), new ZoomHeaderScrollView(activity, null) };
		for (PullScrollView v : views) {
			// Reset for each view, since the counter is shared across the loop.
			refreshes[0] = 0;
			LinearLayout content = new LinearLayout(activity);
			View header = new View(activity);
			content.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
			v.addView(content);
			v.setScrollPullListener(new PullScrollListener() {
				public void outTop(int t) {}
				public void outBottom(int t) {}
				public void onTop(int t) {}
				public void onBottom(int t) {}
				public void onStop(int position) {}
				public void onScroll(ViewGroup view, int l, int t, int oldl, int oldt) {}
				public void onRefresh() { refreshes[0]++; }
			});
			show(v);
			drag(v, 10, 60);
			assertEquals(0, refreshes[0]);
			drag(v, 10, 300);
			drag(v, 10, 300);
			assertEquals(1, refreshes[0]);
			v.onRefreshComplete();
			shadowOf(Looper.getMainLooper()).idle();
			// After onRefreshComplete, the top padding must be back to zero and the header back to
			// its 100 px height.
			assertEquals(0, v.getPaddingTop());
			assertEquals(100, header.getHeight());
			drag(v, 10, 300);
			assertEquals(2, refreshes[0]);
		}
	}
}
