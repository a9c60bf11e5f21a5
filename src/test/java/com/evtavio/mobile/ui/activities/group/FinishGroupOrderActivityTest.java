/*
 * Tests FinishGroupOrderActivity, the page shown after a group-buy order, with a logged-in member.
 * The finish helper builds the launch intent with 1 place left, the given status and the
 * FightGroupShare server reply as product detail. Statuses 1, 2 and 3 can therefore be compared on
 * the same data.
 */
package com.evtavio.mobile.ui.activities.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evtavio.mobile.AppRun;
import com.evtavio.ysc.i5cc.R;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.media.UMediaObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FinishGroupOrderActivityTest {

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
		AppRun.login();
	}

	private static FinishGroupOrderActivity finish(int status) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FinishGroupOrderActivity.class);
		intent.putExtra(FinishGroupOrderActivity.INTENT_PARAM_LEFT, 1);
		intent.putExtra(FinishGroupOrderActivity.INTENT_PARAM_STATUS, status);
		// The product detail extra is the raw response string; the last step passes non-JSON text
		// here to reach the format-error toast.
		intent.putExtra(FinishGroupOrderActivity.INTENT_PARAM_PRODUCT_DETIAL, AppRun.post("FightGroupShare", "FightGroupId=2"));
		return AppRun.launch(intent);
	}

	/** 开团成功页：还差几人、邀请好友（分享带推荐人），更多拼团回到列表；参团成功与拼团成功各有其文字 */
	@Test
	public void resultShowsPlacesLeftSharesAndGoesToTheList() throws Exception {
		FinishGroupOrderActivity done = finish(1);
		assertTrue(AppRun.texts(done.getWindow().getDecorView()).endsWith("拼团\n更多\n您已开团成功，再邀请1个好友就拼团成功了！\n邀请好友参团\n更多拼团\n"));
		done.findViewById(R.id.tvShareFriend).performClick();
		AppRun.settle();
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		// get(0) is the first media object of the latest share; its title and target URL come from
		// the share data, with ReferralUserId=1 appended.
		UMediaObject wx = UMServiceFactory.getLastShare().get(0);
		assertEquals("【拼团】商务长袖衬衫", wx.title);
		assertTrue(wx.targetUrl, wx.targetUrl.endsWith("/AppShop/FightGroupDetails.aspx?fightGroupId=2&ReferralUserId=1"));
		done.findViewById(R.id.tvMoreGroup).performClick();
		Intent list = shadowOf(done).getNextStartedActivity();
		assertEquals(GroupListProductActivity.class.getName(), list.getComponent().getClassName());
		// More groups starts the list activity and finishes this page.
		assertTrue(done.isFinishing());

		// Status 2 is the joined-group text and status 3 the completed-group text. The status 3
		// text ends without the invite button.
		assertTrue(AppRun.texts(finish(2).getWindow().getDecorView()).contains("您已参团成功，还差1人就可以团购成功了！\n邀请好友参团\n"));
		assertTrue(AppRun.texts(finish(3).getWindow().getDecorView()).endsWith("更多\n恭喜，拼团成功！\n更多拼团\n"));

		// This intent carries only the bad detail, with no places-left or status extras.
		AppRun.launch(new Intent(done, FinishGroupOrderActivity.class).putExtra(FinishGroupOrderActivity.INTENT_PARAM_PRODUCT_DETIAL, "<html>"));
		assertEquals("数据格式错误", ShadowToast.getTextOfLatestToast()); // 分享内容不是 JSON
	}
}
