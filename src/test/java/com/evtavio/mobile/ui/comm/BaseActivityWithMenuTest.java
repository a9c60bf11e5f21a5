/*
 * Checks that each entry in a sub-screen's menu brings MainActivity back on the matching tab. The
 * main screen's lifecycle is driven by hand through Instrumentation. It is paused while the
 * sub-screen is in front, then each round hands it the new intent, resumes it, checks the tab and
 * pauses it again. The tab order 1, 2, 3, 0 never repeats the previous index, so every round must
 * switch tab.
 */
package com.evtavio.mobile.ui.comm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import com.evtavio.mobile.AppRun;
import com.evtavio.mobile.ui.activities.MainActivity;
import com.evtavio.mobile.ui.activities.MainActivityTest;
import com.evtavio.mobile.ui.activities.TabCategoryFragMent;
import com.evtavio.mobile.ui.activities.TabCertFragMent;
import com.evtavio.mobile.ui.activities.TabHomeFragMent;
import com.evtavio.mobile.ui.activities.TabUserCenterFragMent;
import com.evtavio.ysc.i5cc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityWithMenuTest {

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
	}

	/** 子页面的菜单：首页、分类、购物车、会员中心回到主界面的那个页签 */
	@Test
	public void menuGoesBackToMainOnThatTab() throws Exception {
		MainActivity main = MainActivityTest.launchApp();
		main.findViewById(R.id.searchButtonView).performClick();
		Activity sub = AppRun.next(main);
		Instrumentation phone = ShadowInstrumentation.getInstrumentation();
		// Pauses the main screen because the sub-screen is now in front.
		phone.callActivityOnPause(main);

		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// items and tabs line up by index: each menu entry belongs to the tab at the same
		// position.
		int[] items = { R.id.tvMenuHome, R.id.tvMenuCategory, R.id.tvMenuShoppingCert, R.id.tvMenuProfile };
		Class<?>[] tabs = { TabHomeFragMent.class, TabCategoryFragMent.class, TabCertFragMent.class, TabUserCenterFragMent.class };
		for (int i : new int[] { 1, 2, 3, 0 }) {
			sub.findViewById(R.id.imgMore).performClick();
			app.getLatestPopupWindow().getContentView().findViewById(items[i]).performClick();
			Intent home = app.getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
			// Both clear-top and single-top must be set; other flags are ignored by the mask.
			int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
			assertEquals(flags, home.getFlags() & flags);
			// 主界面回到前台
			phone.callActivityOnNewIntent(main, home);
			phone.callActivityOnResume(main);
			AppRun.settle();
			assertEquals(tabs[i], MainActivityTest.shownTab(main));
			// Pauses the main screen again so the next round starts from the same state.
			phone.callActivityOnPause(main);
		}
	}
}
