/*
 * Checks CompatibleTwoPageView snapping between two FrameLayout pages supplied through
 * McoySnapPage. The top page reports being at its bottom only once topAtBottom is set. So the
 * first upward drag must not snap, and the second must scroll one full height down. goTop is
 * expected to do nothing while setCanGotop is false and to return to the top once it is true. A
 * short 40 px drag then settles back at 0, giving the logged directions 1, -1, 0.
 */
package com.evtavio.mobile.widgets.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.evtavio.mobile.widgets.PullToRefreshTest;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompatibleTwoPageViewTest {

	private boolean topAtBottom;

	/**
	 * Both pages always claim to be at their top. The bottom page is always at its bottom, while
	 * the top page is at its bottom only when topAtBottom is true.
	 */
	private CompatibleTwoPageView.McoySnapPage page(final View root, final boolean top) {
		return new CompatibleTwoPageView.McoySnapPage() {
			public View getRootView() { return root; }
			public boolean isAtTop() { return true; }
			public boolean isAtBottom() { return !top || topAtBottom; }
		};
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void snapsWhenTheTopPageIsAtItsBottomAndReportsTheDirection() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		final StringBuilder snaps = new StringBuilder();
		CompatibleTwoPageView v = new CompatibleTwoPageView(activity, null);
		View top = new FrameLayout(activity), bottom = new FrameLayout(activity);
		v.setSnapPages(page(top, true), page(bottom, false));
		v.setPageSnapListener(new CompatibleTwoPageView.PageSnapedListener() {
			public void onSnapedCompleted(int derection) { snaps.append(derection).append(','); }
		});
		PullToRefreshTest.show(v);
		assertSame(top, v.getChildAt(0));
		assertSame(bottom, v.getChildAt(1));

		PullToRefreshTest.drag(v, 400, 100);
		idle();
		assertEquals("", snaps.toString());
		topAtBottom = true;
		PullToRefreshTest.drag(v, 400, 100);
		idle();
		assertEquals(v.getHeight(), v.getScrollY());

		v.setCanGotop(false);
		v.goTop();
		idle();
		v.setCanGotop(true);
		v.goTop();
		idle();
		PullToRefreshTest.drag(v, 400, 360);
		idle();
		assertEquals("1,-1,0,", snaps.toString());
		assertEquals(0, v.getScrollY());
	}
}
