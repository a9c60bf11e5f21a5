/*
 * String checks. isMobileNo and isEmail need a non-null argument; isNull accepts null.
 */
package com.evtavio.mobile.utils;

public class StringUtil {

	/** 中国大陆手机号：11位，1开头，第二位3-9 */
	public static boolean isMobileNo(String mobile) {
		// matches needs the whole string to fit, so exactly 11 digits pass.
		return mobile.matches("1[3-9]\\d{9}");
	}

	public static boolean isEmail(String email) {
		return email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	/** null或空白 */
	public static boolean isNull(String str) {
		return str == null || str.trim().isEmpty();
	}
}
