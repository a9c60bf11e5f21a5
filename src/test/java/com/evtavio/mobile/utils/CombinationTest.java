/*
 * Checks that Combination lists every non-empty subset of its input, joined with underscores in
 * input order. Three items give 2³ − 1 = 7 entries, and empty input gives an empty list.
 */
package com.evtavio.mobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class CombinationTest {

	@Test
	public void everyNonEmptySubsetJoinedLikeSkuIds() {
		List<String> list = new Combination(new String[] { "1", "5", "9" }).getList();
		assertEquals(7, list.size());
		// Compared as sets, so the order of the list does not matter. Equal sizes of 7 also rule
		// out duplicates.
		assertEquals(new HashSet<String>(Arrays.asList("1", "5", "9", "1_5", "1_9", "5_9", "1_5_9")), new HashSet<String>(list));
		assertTrue(new Combination(new String[0]).getList().isEmpty());
	}
}
