/*
 * Tests GroupHasJoinActivity, one open group inside a group-buy activity, reached from
 * GroupListDetailActivity with the helpers of GroupListDetailActivityTest. The test starts as a
 * guest, so the join button first leads to login and then, after AppRun.login, to the spec chooser
 * and order page. It ends with a group the member belongs to and with an unknown group id.
 */
package com.evtavio.mobile.ui.activities.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.evtavio.mobile.AppRun;
import com.evtavio.mobile.ui.activities.user.UserLoginActivity;
import com.evtavio.ysc.i5cc.R;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.media.UMediaObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GroupHasJoinActivityTest {

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
	}

	/** 活动页点开一个团：商品、团员（团长有标记）、还差几人、剩余时间；游客参团先登录，选规格后打开这个团的确认订单；团员邀请好友 */
	@Test
	public void openGroupShowsMembersJoinsAfterLoginAndMemberInvitesFriends() throws Exception {
		GroupListDetailActivity page = GroupListDetailActivityTest.openActivity(1);
		GroupHasJoinActivity group = AppRun.launch(GroupListDetailActivityTest.click(page, R.id.layout_all));
		// The page text is read once the countdown block starts with its label, so the assertions
		// below see the filled-in timer.
		AppRun.until(() -> AppRun.texts(group.findViewById(R.id.layout_remian_time)).startsWith("距结束：\n"));
		String shown = AppRun.texts(group.getWindow().getDecorView());
		// The (?s) flag lets .* span lines. The timer is matched digit by digit as 1 9 : 5 9 :
		// followed by two free digits, and the fixed part shows 2 missing in a 3-person group.
		assertTrue(shown, shown.matches("(?s).*3\n人团  \n成团时限：24小时\n距结束：\n1\n9\n:\n5\n9\n:\n\\d\n\\d\n商务长袖衬衫\n火拼价:  ¥\n99.00\n139.00\n售后保障\n还差\n2\n人成团\n.*更多拼团\n我要参团\n"));
		// The avatars sit in the first child of layout_group, one per place: 3 for a 3-person
		// group.
		ViewGroup avatars = (ViewGroup) ((ViewGroup) group.findViewById(R.id.layout_group)).getChildAt(0);
		assertEquals(3, avatars.getChildCount());
		int[] flags = new int[3];
		// flags holds the drawable resource id of each visible flag and 0 for a hidden one, so the
		// expected array marks the first avatar with icon_captain and no others.
		for (int i = 0; i < 3; i++)
			flags[i] = avatars.getChildAt(i).findViewById(R.id.img_flag).getVisibility() == View.VISIBLE
					? shadowOf(((android.widget.ImageView) avatars.getChildAt(i).findViewById(R.id.img_flag)).getDrawable()).getCreatedFromResId() : 0;
		assertEquals("[" + R.drawable.icon_captain + ", 0, 0]", java.util.Arrays.toString(flags));

		Intent login = GroupListDetailActivityTest.click(group, R.id.btn_join_group);
		assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		AppRun.login();
		Intent spec = GroupListDetailActivityTest.click(group, R.id.btn_join_group);
		// Type 2 opens the chooser for a group order; buying alone in GroupListDetailActivityTest
		// uses type 1.
		assertEquals(2, spec.getIntExtra(GroupProductStanderActivity.INTENT_PARAM_TYPE, 0));
		String url = GroupListDetailActivityTest.chooseAndOrder(group, spec, "蓝色", "M").getIntent().getStringExtra("webUrl");
		// The order URL names fightGroupId=1, the group opened here, together with the SKU built
		// from the two chosen values.
		assertTrue(url, url.matches(".*/appshop/SubmmitOrder.aspx\\?from=fightGroup&fightGroupActivityId=1&fightGroupId=1&productSku=2_13_21&SessionId=\\w+&buyAmount=1"));

		ViewGroup rows = (ViewGroup) page.findViewById(R.id.layout_group);
		rows.getChildAt(1).performClick(); // 张三（已登录的会员）所在的团
		GroupHasJoinActivity mine = AppRun.next(page);
		// In the member's own group the invite block is visible, and its share points at
		// fightGroupId=2 with ReferralUserId=1.
		assertEquals(View.VISIBLE, mine.findViewById(R.id.layout_call_friend).getVisibility());
		mine.findViewById(R.id.btn_call_friend).performClick();
		AppRun.settle();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		UMediaObject wx = UMServiceFactory.getLastShare().get(0);
		assertEquals("【拼团】商务长袖衬衫", wx.title);
		assertTrue(wx.targetUrl, wx.targetUrl.endsWith("/AppShop/FightGroupDetails.aspx?fightGroupId=2&ReferralUserId=1"));
		assertTrue(wx.shareContent, wx.shareContent.startsWith("火拼价¥99.00，3人成团，快来一起拼！http"));

		// An unknown group id ends with the server's message as a toast.
		AppRun.launch(new Intent(page, GroupHasJoinActivity.class).putExtra(GroupHasJoinActivity.FIGHT_GROUP_ID, "99"));
		assertEquals("拼团不存在", ShadowToast.getTextOfLatestToast()); // 不存在的团：服务器的话
	}
}
