/*
 * Tests the member-centre tab, the fourth bottom button of MainActivity: logging in from it,
 * showing member data, the account page, logout and the return to guest. setUp only resets the
 * shop. Each test launches MainActivity through memberCentre, and the second test logs in first.
 * After each step the tests check the shared state: Preferences member info and token,
 * AppUtils.IsValidAccessToken and the JPush alias. They also read the fragments container held
 * from before, so later text reflects whatever is shown in it.
 */
package com.evtavio.mobile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.evtavio.mobile.AppRun;
import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.ui.activities.user.AccountManagerActivity;
import com.evtavio.mobile.ui.activities.user.UserLoginActivity;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.mobile.utils.AppUtils;
import com.evtavio.ysc.i5cc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;
import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class TabUserCenterFragMentTest {

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
	}

	/**
	 * Launches MainActivity and clicks the fourth bottom button; callers read R.id.fragments after
	 * AppRun.settle returns.
	 */
	private static MainActivity memberCentre() throws Exception {
		MainActivity main = AppRun.launch(MainActivity.class);
		main.findViewById(R.id.index_nav_btn_04).performClick();
		AppRun.settle();
		return main;
	}

	/** 会员中心点"点击登录"，登录成功后回到会员中心显示会员 */
	@Test
	public void loginFromMemberCentreShowsMember() throws Exception {
		// The cert count is set to 3 first, so the later check that login resets it to 0 shows a
		// real change.
		Preferences.setCertCount(3);
		MainActivity main = memberCentre();
		View centre = main.findViewById(R.id.fragments);
		assertTrue(AppRun.texts(centre).contains("点击登录"));

		centre.findViewById(R.id.nameTextView).performClick();
		// peekNextStartedActivityForResult leaves the request queued, so AppRun.next can still
		// take the login activity while the request intent is kept for delivering the result
		// later.
		Intent asked = shadowOf(main).peekNextStartedActivityForResult().intent;
		UserLoginActivity login = AppRun.next(main);
		AppRun.signIn(login);

		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("张三", Preferences.getMemberinfo().realName);
		assertTrue(AppUtils.IsValidAccessToken());
		assertEquals(0, Preferences.getCertCount());
		assertEquals("1", JPushInterface.getAlias()); // MainActivity 收到 LoginStatusChangedEvent(true)

		// The result is handed back by hand with the original request intent; member name, level,
		// points and balance are checked after that and a settle.
		shadowOf(main).receiveResult(asked, Activity.RESULT_OK, null);
		AppRun.settle();
		String shown = AppRun.texts(centre);
		assertTrue(shown, shown.contains("张三") && shown.contains("普通会员") && shown.contains("积分：200") && shown.contains("￥300.00"));
	}

	/** 账户与安全：手机打码显示、邮箱未绑定；修改密码打开网页；退出登录确认后各处回到游客，不留上个会员 */
	@Test
	public void accountShowsBindingsAndLogoutReturnsToGuest() throws Exception {
		AppRun.login();
		MainActivity main = memberCentre();
		View centre = main.findViewById(R.id.fragments);
		assertTrue(AppRun.texts(centre).contains("张三"));
		// The gift image is shown for a member; after logout the same view must be hidden.
		assertTrue(centre.findViewById(R.id.giftImageView).isShown());

		centre.findViewById(R.id.myAccountView).performClick();
		AccountManagerActivity account = AppRun.next(main);
		String shown = AppRun.texts(account.getWindow().getDecorView());
		// The phone number is masked in the middle and marked bound, while another binding shows
		// unbound.
		assertTrue(shown, shown.contains("138****8000\n已绑定") && shown.contains("未绑定"));

		account.findViewById(R.id.modifyPwdItem).performClick();
		Intent web = shadowOf(account).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		// The change-password URL carries the current session id as its last query value.
		assertEquals(ShopServer.BASE + "/AppShop/SetPassword.aspx?SessionId=" + Preferences.getAccessToken(), web.getStringExtra("webUrl"));

		account.findViewById(R.id.logoutButton).performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The token is still valid while the confirmation dialog is open; logout takes effect when
		// the positive button is clicked.
		assertTrue(AppUtils.IsValidAccessToken());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.settle();

		assertTrue(account.isFinishing());
		// Logout clears the token and the saved member info, and sets the JPush alias to an empty
		// string.
		assertFalse(AppUtils.IsValidAccessToken());
		assertNull(Preferences.getMemberinfo());
		assertEquals("", JPushInterface.getAlias());
		shown = AppRun.texts(centre);
		assertTrue(shown, shown.contains("点击登录") && !shown.contains("张三"));
		main.findViewById(R.id.index_nav_btn_03).performClick(); // 再看会员中心：摇一摇藏起，客服不带上个会员
		main.findViewById(R.id.index_nav_btn_04).performClick();
		AppRun.settle();
		assertFalse(centre.findViewById(R.id.giftImageView).isShown());
		centre.findViewById(R.id.myCustomerServiceView).performClick();
		// With no member, the customer-service intent has no clientId extra.
		assertNull(shadowOf(main).getNextStartedActivity().getStringExtra("clientId"));

		// 之后在别的界面登录，回到会员中心时显示会员
		UserLoginActivity login = AppRun.launch(UserLoginActivity.class);
		// Logging in through a standalone UserLoginActivity, not through the centre's request,
		// must still show the member after switching to tab 3 and back to tab 4.
		AppRun.signIn(login);
		main.findViewById(R.id.index_nav_btn_03).performClick();
		main.findViewById(R.id.index_nav_btn_04).performClick();
		AppRun.settle();
		assertTrue(AppRun.texts(centre).contains("张三"));
		Preferences.setMemberinfo(null); // 会话还在、会员资料没存下：点客服进美洽，不带会员
		// The chat button is found through the fragment tagged page4, so the click hits that
		// fragment's button rather than the first view with this id in the activity.
		main.getSupportFragmentManager().findFragmentByTag("page4").getView().findViewById(R.id.img_mq_service).performClick();
		assertNull(shadowOf(main).getNextStartedActivity().getStringExtra("customizedId"));
	}
}
