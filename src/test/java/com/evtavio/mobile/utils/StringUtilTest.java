/*
 * Checks StringUtil's validators by example. An 11-digit number beginning 13 or 19 passes, while a
 * 12 prefix, ten or twelve digits, or a letter fails. Emails need a local part, no space and a
 * dotted domain. null and whitespace-only strings count as null.
 */
package com.evtavio.mobile.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilTest {

	@Test
	public void mobileNumbers() {
		assertTrue(StringUtil.isMobileNo("13812345678"));
		assertTrue(StringUtil.isMobileNo("19912345678"));
		assertFalse(StringUtil.isMobileNo("12812345678"));
		assertFalse(StringUtil.isMobileNo("1381234567"));
		assertFalse(StringUtil.isMobileNo("138123456789"));
		assertFalse(StringUtil.isMobileNo("1381234567a"));
	}

	@Test
	public void emails() {
		assertTrue(StringUtil.isEmail("a.b-c@mail.example.cn"));
		assertFalse(StringUtil.isEmail("ab@example"));
		assertFalse(StringUtil.isEmail("a b@example.cn"));
		assertFalse(StringUtil.isEmail("@example.cn"));
	}

	@Test
	public void nullOrBlank() {
		assertTrue(StringUtil.isNull(null));
		assertTrue(StringUtil.isNull(" \t"));
		assertFalse(StringUtil.isNull(" x "));
	}
}
