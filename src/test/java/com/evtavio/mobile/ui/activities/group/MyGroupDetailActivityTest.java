/*
 * Drives the member's group-buy list against a freshly reset, logged-in shop and opens three of
 * its rows, checking each detail state: a running group, a failed one, and a finished successful
 * one. Rows are opened through the list adapter rather than through laid-out children. The failed
 * group reuses the click helper from GroupListDetailActivityTest to capture the intents that its
 * two buttons start, and the running group's invite is checked through the last share recorded by
 * UMServiceFactory.
 */
package com.evtavio.mobile.ui.activities.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.evtavio.mobile.AppRun;
import com.evtavio.ysc.i5cc.R;
import com.umeng.socialize.controller.UMServiceFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyGroupDetailActivityTest {

	private MygroupListActivity mine;

	/**
	 * Order matters here: the shop fixture is reset first, then the member logs in, and only then
	 * is the list activity created, so it starts with a member session in place.
	 */
	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
		AppRun.login();
		mine = AppRun.launch(MygroupListActivity.class);
	}

	/**
	 * Builds a fresh view for the given adapter position (no recycled view is passed), clicks its
	 * detail link, and returns what AppRun.next yields from the list as the detail page. Positions
	 * 1, 2 and 3 are the running, ended and failed groups used below.
	 */
	private MyGroupDetailActivity open(int row) throws Exception {
		ListView lv = (ListView) mine.findViewById(R.id.gvData);
		lv.getAdapter().getView(row, null, lv).findViewById(R.id.tv_group_detail).performClick();
		return AppRun.next(mine);
	}

	/** 我的团：进行中的显示团员（团长、参团）、剩余时间，可邀请好友；失败的团活动还在时可再开团，也可看更多拼团 */
	@Test
	public void myGroupShowsMembersInvitesWhileRunningAndOpensANewGroupAfterwards() throws Exception {
		MyGroupDetailActivity running = open(1);
		String shown = AppRun.texts(running.getWindow().getDecorView());
		// The regex fixes the layout order: title, price, a countdown in the 50 to 59 minute
		// range, one member still missing, leader and joiner rows, the rules text, and the invite
		// button last. The (?s) flag lets .* cross newlines.
		assertTrue(shown, shown.matches("(?s).*商务长袖衬衫\n¥99.00\n还剩5\\d分钟\\d\\d秒\n还差\n1\n人成团\n"
				+ "张三\n2024-06-01 09:00:00\n团长\n王五\n2024-06-01 09:30:00\n参团\n活动规则：邀请3人即可成团，人数不足自动退款。\n.*邀请好友参团\n"));
		running.findViewById(R.id.btn_call_friend).performClick();
		AppRun.settle();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		// The shared link must end with this group's id (2) and the logged-in member's id as
		// ReferralUserId (1).
		assertTrue(UMServiceFactory.getLastShare().get(0).targetUrl.endsWith("/AppShop/FightGroupDetails.aspx?fightGroupId=2&ReferralUserId=1"));

		MyGroupDetailActivity failed = open(3);
		shown = AppRun.texts(failed.getWindow().getDecorView());
		assertTrue(shown, shown.contains("¥99.00\n拼团失败\n拼团已结束，参团成员\n张三\n") && shown.endsWith("更多拼团\n我要开团\n"));
		// A failed group whose activity is still open offers both buttons, and opening a new group
		// passes hgid "1" to the group detail screen.
		Intent again = GroupListDetailActivityTest.click(failed, R.id.btn_open_group);
		assertEquals(GroupListDetailActivity.class.getName(), again.getComponent().getClassName());
		assertEquals("1", again.getStringExtra("hgid"));
		Intent more = GroupListDetailActivityTest.click(failed, R.id.btn_more_group);
		assertEquals(GroupListProductActivity.class.getName(), more.getComponent().getClassName());
		assertEquals("拼团", more.getStringExtra("title"));

		MyGroupDetailActivity ended = open(2); // 活动已结束的成功团：只能看更多拼团
		// A successful group shows its completion time and ends with only the more-groups button,
		// with the success flag visible.
		assertTrue(AppRun.texts(ended.getWindow().getDecorView()).matches("(?s).*¥1799.00\n成团时间 \\d{4}-.*\n更多拼团\n"));
		assertEquals(View.VISIBLE, ended.findViewById(R.id.img_success_flag).getVisibility());
	}
}
