/*
 * Checks that SearchHistoryView shows the second keyword in its second child, a TextView. Clicking
 * that child should report the keyword through OnHistoryClickEvent.
 */
package com.evtavio.mobile.widgets.product;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchHistoryViewTest {

	@Test
	public void reportsTheKeywordTapped() {
		final StringBuilder keys = new StringBuilder();
		SearchHistoryView v = new SearchHistoryView(RuntimeEnvironment.getApplication(), null);
		v.SetOnHistoryClickEvent(new OnHistoryClickEvent() {
			public void OnClick(String key) { keys.append(key); }
		});
		v.setData(Arrays.asList("手机", "电脑"));
		v.getChildAt(1).performClick();
		assertEquals("电脑", keys.toString());
		assertEquals("电脑", ((TextView) v.getChildAt(1)).getText().toString());
	}
}
