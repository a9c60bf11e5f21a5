/*
 * Tests TabUserProfileFragMent by adding it to MainActivity's fragments container in a
 * transaction. One test walks through the guest view, login, member data, each web link and
 * confirmed logout. Each step reads the text of the fragment's own view held in v.
 */
package com.evtavio.mobile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.evtavio.mobile.AppRun;
import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.ui.activities.more.AboutActivity;
import com.evtavio.mobile.ui.activities.user.UserLoginActivity;
import com.evtavio.ysc.i5cc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TabUserProfileFragMentTest {

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
	}

	/** 旧会员中心加到主界面（退出时它要 MainActivity）：游客→登录→getMember 的会员资料，各链接打开页面，退出回到游客 */
	@Test
	public void guestLogsInSeesMemberDataOpensLinksAndLogsOut() throws Exception {
		MainActivity main = AppRun.launch(MainActivity.class);
		TabUserProfileFragMent f = new TabUserProfileFragMent();
		main.getSupportFragmentManager().beginTransaction().add(R.id.fragments, f).commit();
		// commit is asynchronous; executePendingTransactions applies it now, so f.getView() below
		// is not null.
		main.getSupportFragmentManager().executePendingTransactions();
		AppRun.settle();
		View v = f.getView();
		assertTrue(AppRun.texts(v).contains("您还没有登录"));
		// As a guest, a member link shows the login toast instead of opening a page, while
		// imgSearch still opens AboutActivity.
		v.findViewById(R.id.btnMyFavorites).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		v.findViewById(R.id.imgSearch).performClick();
		assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		v.findViewById(R.id.loginButton).performClick();
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
		AppRun.login();
		// The login result is delivered by hand after AppRun.login; member text is read once it
		// has been delivered and the app has settled.
		shadowOf(main).receiveResult(login, Activity.RESULT_OK, null);
		AppRun.settle();
		String member = AppRun.texts(v);
		assertTrue(member, member.contains("张三(1)") && member.contains("积分：200") && member.contains("余额：300.00")
				&& !member.contains("您还没有登录"));
		// The coupon count view reads 1 for the member and must fall back to 0 after logout.
		assertEquals("1", ((TextView) v.findViewById(R.id.userCouponsCountTextView)).getText().toString()); // 优惠券张数

		// links and pages are parallel. Each page string holds the expected web title and a URL
		// fragment separated by one space, which the loop splits apart.
		int[] links = { R.id.btnMyOrders, R.id.btnMyOrders1, R.id.btnMyOrders2, R.id.btnMyFavorites, R.id.btnMyCoupons,
				R.id.btnMyMessages, R.id.btnMyAddress, R.id.btnMyProfile };
		String[] pages = { "待付款 MemberOrders.aspx?SessionId", "待收货 MemberOrders.aspx?status=1", "全部订单 MemberOrders.aspx?status=2",
				"我的收藏 MyFavorites.aspx", "我的优惠券 MemberCoupons.aspx", "我的咨询 MyConsultations.aspx",
				"收货地址 EditShippingAddress.aspx", "个人资料 UserInfo.aspx" };
		Intent first = null;
		for (int i = 0; i < links.length; i++) {
			v.findViewById(links[i]).performClick();
			Intent page = shadowOf(main).getNextStartedActivity();
			String title = page.getStringExtra("webTitle"), url = page.getStringExtra("webUrl");
			assertEquals(pages[i].split(" ")[0], title);
			// Every link URL must contain its /AppShop/ page and end with the access token.
			assertTrue(url, url.contains("/AppShop/" + pages[i].split(" ")[1]) && url.endsWith(Preferences.getAccessToken()));
			// first keeps the first intent opened, the pending-payment page, so it can be launched
			// afterwards to check that its title renders.
			first = first == null ? page : first;
		}
		Activity web = AppRun.launch(first);
		assertTrue(AppRun.texts(web.getWindow().getDecorView()).contains("待付款"));

		// Exit needs the dialog confirmed. Afterwards the fragment shows guest text, the exit
		// button is GONE, the token is an empty string and the coupon count reads 0.
		v.findViewById(R.id.btnExitApp).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.settle();
		assertTrue(AppRun.texts(v).contains("您还没有登录"));
		assertEquals(View.GONE, v.findViewById(R.id.btnExitApp).getVisibility());
		assertEquals("", Preferences.getAccessToken());
		assertEquals("0", ((TextView) v.findViewById(R.id.userCouponsCountTextView)).getText().toString());
	}
}
