/*
 * Tests binding an email and changing the bound phone from the account screen, with a member
 * logged in. Each child screen is opened for a result. The test peeks at the request intent before
 * AppRun.next, and later back returns the child's result code to its parent and settles so the
 * parent can refresh. Verification codes come from ShopServer.lastCode, and a wrong code such as
 * "1" is tried first to check that it is refused.
 */
package com.evtavio.mobile.ui.activities.user;

import static com.evtavio.mobile.ui.activities.user.UserLoginActivityTest.click;
import static com.evtavio.mobile.ui.activities.user.UserLoginActivityTest.error;
import static com.evtavio.mobile.ui.activities.user.UserLoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evtavio.mobile.AppRun;
import com.evtavio.ysc.i5cc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerActivityTest {

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
		AppRun.login();
	}

	private static String shown(Activity a) {
		return AppRun.texts(a.getWindow().getDecorView());
	}

	/** 把 child 的结果交回打开它的 parent */
	private static void back(Activity parent, Intent asked, Activity child) {
		// Passes no result intent; only the child's result code reaches the parent.
		shadowOf(parent).receiveResult(asked, shadowOf(child).getResultCode(), null);
		AppRun.settle();
	}

	/** 绑定邮箱：格式检查、发验证码、错的验证码被拒，对的绑定后账户页显示 */
	@Test
	public void bindEmailShowsOnAccount() throws Exception {
		AccountManagerActivity account = AppRun.launch(AccountManagerActivity.class);
		click(account, R.id.bindEmailItem);
		// Peek leaves the started activity in the queue, so AppRun.next can still open it.
		Intent asked = shadowOf(account).peekNextStartedActivityForResult().intent;
		AccountBindEmailActivity bind = AppRun.next(account);
		assertTrue(shown(bind).contains("绑定邮箱"));

		// An address without @ is rejected on the field before any code is sent.
		type(bind, R.id.emailEditText, "zhangsan.example.com");
		click(bind, R.id.getVerifyCodeButton);
		assertEquals("请输入正确的邮箱地址", error(bind, R.id.emailEditText));
		type(bind, R.id.emailEditText, "zhangsan@example.com");
		click(bind, R.id.getVerifyCodeButton);
		// Once a code has been sent, the button stays disabled.
		assertFalse(bind.findViewById(R.id.getVerifyCodeButton).isEnabled());
		type(bind, R.id.etRegVerifyCode, "1");
		click(bind, R.id.submitButton);
		assertEquals("验证码错误或已失效", ShadowToast.getTextOfLatestToast());
		// After a wrong code the bind screen stays open for another try.
		assertFalse(bind.isFinishing());
		type(bind, R.id.etRegVerifyCode, ShopServer.lastCode("zhangsan@example.com"));
		click(bind, R.id.submitButton);
		assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
		assertTrue(bind.isFinishing());

		back(account, asked, bind);
		// The account page masks the email, keeping its first four characters and the domain:
		// zhan****@example.com.
		assertTrue(shown(account), shown(account).contains("zhan****@example.com\n已绑定"));
	}

	/** 更换手机：先验证发到旧手机的验证码，再绑定新手机 */
	@Test
	public void rebindPhoneVerifiesOldOneFirst() throws Exception {
		AccountManagerActivity account = AppRun.launch(AccountManagerActivity.class);
		click(account, R.id.bindMobileItem);
		Intent asked = shadowOf(account).peekNextStartedActivityForResult().intent;
		AccountReBindVerifyOldEmailAndPhoneActivity verify = AppRun.next(account);
		// The verify step shows the phone that is currently bound.
		assertTrue(shown(verify), shown(verify).contains("已绑定手机：\n13800138000"));

		click(verify, R.id.getVerifyCodeButton);
		type(verify, R.id.etRegVerifyCode, "1");
		click(verify, R.id.submitButton);
		assertEquals("验证码错误或已失效", ShadowToast.getTextOfLatestToast());
		type(verify, R.id.etRegVerifyCode, ShopServer.lastCode("13800138000"));
		click(verify, R.id.submitButton);
		// After the old phone is verified, the same bind screen opens again, titled for changing
		// the phone.
		Intent asked2 = shadowOf(verify).peekNextStartedActivityForResult().intent;
		AccountBindEmailActivity bind = AppRun.next(verify);
		assertTrue(shown(bind).contains("更换绑定手机"));

		// Ten digits are one short of a valid number, so the field shows the phone error.
		type(bind, R.id.emailEditText, "1390013900");
		click(bind, R.id.getVerifyCodeButton);
		assertEquals("请输入正确的手机号码", error(bind, R.id.emailEditText));
		type(bind, R.id.emailEditText, "13900139000");
		click(bind, R.id.getVerifyCodeButton);
		type(bind, R.id.etRegVerifyCode, ShopServer.lastCode("13900139000"));
		click(bind, R.id.submitButton);
		assertTrue(bind.isFinishing());

		// Results pass back up two levels: bind to verify, which then finishes, and verify to
		// account.
		back(verify, asked2, bind);
		assertTrue(verify.isFinishing());
		back(account, asked, verify);
		// The new phone is masked as the first three and last four digits.
		assertTrue(shown(account), shown(account).contains("139****9000\n已绑定"));
		// The member's unchanged password now works with the new phone as the login name.
		AppRun.login("13900139000", "123456");
	}
}
