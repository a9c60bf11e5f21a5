/*
 * Checks ScrollViewContainer with two empty pages. A 300 px upward drag should scroll one full
 * height to page 1, and a 50 px downward drag should leave it there. goPageOne should return it to
 * scroll 0, with OnChange reporting 1 and then 0.
 */
package com.evtavio.mobile.widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScrollViewContainerTest {

	@Test
	public void pullUpGoesToPageTwoAndGoPageOneComesBack() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		final StringBuilder pages = new StringBuilder();
		ScrollViewContainer c = new ScrollViewContainer(activity, null);
		c.addView(new FrameLayout(activity));
		c.addView(new FrameLayout(activity));
		c.SetOnPageChangeEvent(new ScrollViewContainer.OnPageChangeEvent() {
			public void OnChange(int page) { pages.append(page); }
		});
		PullToRefreshTest.show(c);
		// Read after layout; page two sits exactly one height down.
		int h = c.getHeight();

		PullToRefreshTest.drag(c, 400, 100);
		// Advances the main looper's clock one second so that timed scroll steps finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("1", pages.toString());
		assertEquals(h, c.getScrollY());
		PullToRefreshTest.drag(c, 100, 150);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(h, c.getScrollY());

		c.goPageOne();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("10", pages.toString());
		assertEquals(0, c.getScrollY());
	}
}
