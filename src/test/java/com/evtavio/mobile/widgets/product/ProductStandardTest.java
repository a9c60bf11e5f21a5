/*
 * Checks ProductStandard's selection, change reports and disabling, using three colour values
 * whose ids are 1, 2 and 3 in list order.
 */
package com.evtavio.mobile.widgets.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.evtavio.mobile.entities.ProductStandardValueVo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProductStandardTest {

	/**
	 * Returns the first view whose text contains the given text, matched case-insensitively by
	 * Android. It throws IndexOutOfBoundsException if none matches.
	 */
	private static View find(View root, String text) {
		ArrayList<View> out = new ArrayList<View>();
		root.findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
		return out.get(0);
	}

	@Test
	public void preselectsTheSkusValueReportsChoicesAndDisablesIds() {
		List<ProductStandardValueVo> values = new ArrayList<ProductStandardValueVo>();
		for (String name : new String[] { "红色", "蓝色", "黑色" }) {
			ProductStandardValueVo v = new ProductStandardValueVo();
			v.Id = String.valueOf(values.size() + 1);
			v.Name = name;
			values.add(v);
		}
		final StringBuilder changes = new StringBuilder();
		ProductStandard s = new ProductStandard(RuntimeEnvironment.getApplication());
		s.setTitle("颜色");
		s.SetOnStandardValueChangedEvent(new OnStandardValueChangedEvent() {
			public void OnChanged(String SkuValue) { changes.append(SkuValue); }
		});
		// The SKU string "12_2" is expected to preselect id 2. An empty string selects nothing, as
		// the last check shows.
		s.setData(values, "12_2");
		assertEquals("2", s.SelectedValue());

		// The log ends up holding only "3", so clicking the already selected blue reports nothing,
		// and switching to black reports once.
		find(s, "蓝色").performClick();
		find(s, "黑色").performClick();
		assertEquals("3", s.SelectedValue());
		assertEquals("3", changes.toString());

		// Disabling ids 1 and 3 also clears the black selection. An empty list re-enables black.
		s.DisableStandardForIds(Arrays.asList("1", "3"));
		assertFalse(find(s, "红色").isEnabled());
		assertTrue(find(s, "蓝色").isEnabled());
		assertEquals("", s.SelectedValue());
		s.DisableStandardForIds(Collections.<String>emptyList());
		assertTrue(find(s, "黑色").isEnabled());

		s = new ProductStandard(RuntimeEnvironment.getApplication());
		s.setData(values, "");
		assertEquals("", s.SelectedValue());
	}
}
