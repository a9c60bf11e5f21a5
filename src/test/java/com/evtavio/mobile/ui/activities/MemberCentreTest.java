/*
 * Tests the member centre tab. It checks that a guest is blocked from member links and logs in
 * from the name, and what the logged-in member then sees. It checks that pull-to-refresh reloads
 * the data and drops back to guest once the server session is gone. It also checks which web pages
 * the member links open, with the session attached. The static helpers launchApp, memberCentre,
 * scrollDown, assertPage and pull have package access, so other tests in this package, such as
 * MemberFavoritesTest, reuse them.
 */
package com.evtavio.mobile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import com.evtavio.mobile.AppRun;
import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.ui.activities.user.AccountManagerActivity;
import com.evtavio.mobile.ui.activities.user.MyPointsActivity;
import com.evtavio.mobile.ui.activities.user.UserLoginActivity;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.mobile.widgets.PullToRefreshTest;
import com.evtavio.ysc.i5cc.R;
import com.meiqia.meiqiasdk.activity.MQConversationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class MemberCentreTest {

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
	}

	/** 从桌面打开应用 */
	static MainActivity launchApp() throws Exception {
		return AppRun.launch(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
	}

	/** 打开应用，切到会员中心（第4个页签） */
	static MainActivity memberCentre() throws Exception {
		MainActivity main = launchApp();
		main.findViewById(R.id.index_nav_btn_04).performClick();
		AppRun.settle();
		return main;
	}

	static String shown(Activity main) {
		return AppRun.texts(main.findViewById(R.id.fragments));
	}

	/** 手指一次次向上划列表，直到划到底（最后一项露出并停下） */
	static void scrollDown(AbsListView list) {
		// Stops after eight drags, so a list that never reaches its end cannot loop forever; each
		// drag swipes almost the full list height upward.
		for (int i = 0; i < 8 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			PullToRefreshTest.drag(list, list.getHeight() - 10, 10);
			AppRun.settle();
		}
	}

	/** 打开的是网页界面，地址与标题如此 */
	static void assertPage(Activity web, String path, String title) {
		assertEquals(WebViewActivity.class, web.getClass());
		// The loaded URL must equal the server base plus the path exactly, including the query and
		// session.
		assertEquals(ShopServer.BASE + path, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals(title, ((TextView) web.findViewById(R.id.tvTitle)).getText().toString());
	}

	/** 下拉刷新会员中心 */
	static void pull(Activity main) {
		// A downward drag of 590 pixels starting near the top triggers the refresh.
		PullToRefreshTest.drag(main.findViewById(R.id.pull_refresh_scrollview), 10, 600);
		AppRun.settle();
	}

	/** 游客点会员链接被要求登录；点名字登录，登录结果交回后显示会员信息；下拉刷新重新读取；会话失效回到游客 */
	@Test
	public void guestLogsInFromTheNameAndSeesTheMember() throws Exception {
		MainActivity main = memberCentre();
		String guest = shown(main);
		assertTrue(guest, guest.contains("点击登录") && guest.contains("积分：0") && guest.contains("您还未开启预付款账号"));
		int[] links = { R.id.pointsTextView, R.id.waittingForPayView, R.id.waittingForSendView, R.id.waittingForReceiveView,
				R.id.waittingForCommentView, R.id.myCouponsView, R.id.myCashTicketView, R.id.myRefundApplyView, R.id.myReturnApplyView,
				R.id.myFavoriteView, R.id.myConsultView, R.id.myProfileView, R.id.myHotGroupView, R.id.myImprestAccountView,
				R.id.myCanvasserView, R.id.myAddressView, R.id.myAccountView };
		// Each link is clicked as a guest and must start nothing and show only the login toast.
		for (int id : links) {
			AppRun.toastGone();
			AppRun.tick();
			main.findViewById(id).performClick();
			assertNull(shadowOf(main).getNextStartedActivity());
			assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		}
		main.findViewById(R.id.myCustomerServiceView).performClick(); // 客户服务：游客进客服，不带会员
		Intent chat = shadowOf(main).getNextStartedActivity();
		// For a guest, the clientId extra is null.
		assertEquals(MQConversationActivity.class.getName() + " null", chat.getComponent().getClassName() + " " + chat.getStringExtra("clientId"));

		main.findViewById(R.id.nameTextView).performClick();
		// The peeked intent is kept so the login result can be handed back to main below.
		Intent toLogin = shadowOf(main).peekNextStartedActivity();
		UserLoginActivity login = AppRun.next(main);
		AppRun.signIn(login);
		assertTrue(login.isFinishing());
		// The login screen's result code is handed back to main as the result of the request
		// started above.
		shadowOf(main).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
		AppRun.settle();
		String member = shown(main);
		// The member data expected after reloading includes 200 points and one usable coupon.
		for (String s : new String[] { "张三", "普通会员", "积分：200", "￥300.00", "你有1张优惠劵可用", "已参加1个火拼团" })
			assertTrue(member, member.contains(s));
		View badge = main.findViewById(R.id.waittingForCommentCountTextView);
		// The waiting-for-comment badge shows a count of 1.
		assertTrue(badge.isShown() && AppRun.texts(badge).equals("1\n"));
		// The binding prompt stays hidden for this member.
		assertFalse(main.findViewById(R.id.layout_bind_email_or_mobile).isShown());
		main.findViewById(R.id.myCustomerServiceView).performClick(); // 会员进客服，带着会员号
		chat = shadowOf(main).getNextStartedActivity();
		assertEquals(MQConversationActivity.class.getName() + " 1", chat.getComponent().getClassName() + " " + chat.getStringExtra("clientId"));

		AppRun.post("signin", "sessionid=" + Preferences.getAccessToken()); // 另一处签到得5分
		AppRun.post("CloseOrder", "SessionID=" + Preferences.getAccessToken() + "&orderId=202406100001"); // 唯一的待付款订单取消了
		pull(main);
		// After the refresh, points show 200 + 5 = 205 from the sign-in, and the badge read above
		// is hidden.
		assertTrue(shown(main).contains("积分：205"));
		assertFalse(badge.isShown());

		ShopServer.reset(); // 服务器上会话失效
		pull(main);
		// The expired session returns the centre to guest and shows the expiry toast.
		assertTrue(shown(main).contains("点击登录") && !shown(main).contains("已参加"));
		assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
	}

	/** 会员的网页链接带着会员的会话打开各自的页面 */
	@Test
	public void memberLinksOpenTheirPagesWithTheSession() throws Exception {
		// The token is kept to build each expected URL.
		String token = AppRun.login().SessionToken;
		MainActivity main = memberCentre();
		// Each row holds a link id, the page path up to the session parameter, and the expected
		// title; SessionId is appended last in every expected URL.
		Object[][] pages = { { R.id.myCouponsView, "MemberCoupons.aspx?", "我的优惠券" },
				{ R.id.myCashTicketView, "MemberWeiXinRedEnvelopeCoupons.aspx?usedType=1&", "我的现金券" },
				{ R.id.myReturnApplyView, "UserReturns.aspx?", "我的退货" }, { R.id.myRefundApplyView, "AfterSaleOrders.aspx?", "我的售后" },
				{ R.id.myConsultView, "MyConsultations.aspx?", "我的咨询" }, { R.id.myProfileView, "UserInfo.aspx?edit=true&", "个人资料" },
				{ R.id.myAddressView, "EditShippingAddress.aspx?", "收货地址" }, { R.id.myCanvasserView, "Referral.aspx?", "我的分销" } };
		for (Object[] page : pages) {
			main.findViewById((Integer) page[0]).performClick();
			// Worked example: the coupons link expects BASE +
			// /AppShop/MemberCoupons.aspx?SessionId= followed by the token.
			assertPage(AppRun.next(main), "/AppShop/" + page[1] + "SessionId=" + token, (String) page[2]);
		}
		main.findViewById(R.id.pointsTextView).performClick();
		MyPointsActivity points = AppRun.next(main);
		points.findViewById(R.id.goIntegralMallImageView).performClick();
		// Pages opened from inner screens, like this one, carry an empty title.
		assertPage(AppRun.next(points), "/AppShop/PointMall.aspx?SessionId=" + token, "");
		main.findViewById(R.id.myAccountView).performClick();
		AccountManagerActivity account = AppRun.next(main);
		account.findViewById(R.id.modifyPwdItem).performClick();
		assertPage(AppRun.next(account), "/AppShop/SetPassword.aspx?SessionId=" + token, "");
	}
}
