/*
 * Checks that the token, member info, cart count and MQ flag come back after Preferences.init runs
 * again, as on an app restart, and that storing the default token and a null member reads back as
 * logged out after another init.
 */
package com.evtavio.mobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evtavio.mobile.entities.UserInfoVo;
import com.evtavio.mobile.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Test
	public void sessionSurvivesRestartUntilLogout() {
		Context context = RuntimeEnvironment.getApplication();
		Preferences.init(context);
		// A fresh Robolectric application starts with no stored token.
		assertFalse(AppUtils.IsValidAccessToken());
		UserInfoVo user = new UserInfoVo();
		user.UID = "12";
		user.realName = "张三";
		Preferences.setAccessToken("token-1");
		Preferences.setMemberinfo(user);
		Preferences.setCertCount(3);
		Preferences.setIsSupportMqService(true);

		// Calling init again plays the part of a restart; the asserts expect each value set above
		// to come back.
		Preferences.init(context);
		assertTrue(AppUtils.IsValidAccessToken());
		assertEquals("token-1", Preferences.getAccessToken());
		assertEquals("张三", Preferences.getMemberinfo().realName);
		assertEquals("12", Preferences.getMemberinfo().UID);
		assertEquals(3, Preferences.getCertCount());
		assertTrue(Preferences.isSupportMQServcie());

		Preferences.setAccessToken(AppUtils.DEFAULT_ACCESS_TOKEN);
		Preferences.setMemberinfo(null);
		Preferences.init(context);
		assertEquals("", Preferences.getAccessToken());
		assertNull(Preferences.getMemberinfo());
		assertFalse(AppUtils.IsValidAccessToken());
	}
}
