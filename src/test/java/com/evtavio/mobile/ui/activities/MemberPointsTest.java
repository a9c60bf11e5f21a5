/*
 * Signs a member in, earns the daily sign-in points from the home screen, then checks the member's
 * point list and its next page.
 */
package com.evtavio.mobile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.evtavio.mobile.AppRun;
import com.evtavio.mobile.ui.activities.user.MyPointsActivity;
import com.evtavio.ysc.i5cc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MemberPointsTest {

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
	}

	/** 首页签到得5分；会员中心进积分：总积分与积分记录（签到在最前），翻页读出其余记录 */
	@Test
	public void signInShowsInThePointRecordsPaged() throws Exception {
		AppRun.login();
		MainActivity main = MemberCentreTest.launchApp();
		main.findViewById(R.id.signButtonView).performClick();
		AppRun.settle();
		assertEquals("签到成功！ +5分", ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.index_nav_btn_04).performClick();
		AppRun.settle();
		main.findViewById(R.id.pointsTextView).performClick();
		MyPointsActivity points = AppRun.next(main);
		ListView list = (ListView) points.findViewById(R.id.dataListView);
		String shown = AppRun.texts(list);
		// 205 is the total after the 5 sign-in points. The sign-in row carries the current time,
		// so only its format is matched, and older rows follow it.
		assertTrue(shown, shown.matches("205\n每日签到\n20\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n5\n购物获得\n2024-05-20 16:30:00\n100\n(?s).*"));
		// getCount() less one gives 12 on the first page. Scrolling adds two more rows, the last
		// being the registration bonus.
		assertEquals(1 + 1 + 10, list.getAdapter().getCount() - 1); // 刷新头 + 总积分 + 第一页10条 + 页脚
		MemberCentreTest.scrollDown(list);
		assertEquals(1 + 1 + 12, list.getAdapter().getCount() - 1);
		assertTrue(AppRun.texts(list).contains("注册送积分"));
	}
}
