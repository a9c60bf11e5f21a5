/*
 * Tests the login screen: login refusals and the show-password toggle, registration by phone and
 * by email, and third-party sign-in driven through UMServiceFactory's account settings. It also
 * holds static helpers that other user-screen tests import: type, error, click, shown and
 * assertLoggedIn. setUp resets the shop and clears the third-party account, because some tests set
 * one and later ones must start without it.
 */
package com.evtavio.mobile.ui.activities.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evtavio.mobile.AppRun;
import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.utils.AppUtils;
import com.evtavio.ysc.i5cc.R;
import com.umeng.socialize.controller.UMServiceFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class UserLoginActivityTest {

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
		// The third-party account is static, so it is cleared before every test.
		UMServiceFactory.setAccount(null, null);
	}

	/**
	 * Sets the text directly, with no key events.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Returns the error shown on the field, or null if there is none.
	 */
	static CharSequence error(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getError();
	}

	static void click(Activity a, int id) {
		// Settles after the click so any reply is handled before the caller checks the result.
		a.findViewById(id).performClick();
		AppRun.settle();
	}

	/** 等切换动画走完，表单显示出来 */
	static void shown(Activity a, int form) throws Exception {
		// Waits until the form is visible.
		AppRun.until(() -> a.findViewById(form).getVisibility() == View.VISIBLE);
	}

	/** 登录成功：保存会员与会话，返回 OK；之后提示消失 */
	static void assertLoggedIn(Activity a, String realName) throws Exception {
		// Checks the login toast first, because the toast is cleared at the end.
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// A saved member with this real name, and a valid access token, show the session was
		// stored.
		assertEquals(realName, Preferences.getMemberinfo().realName);
		assertTrue(AppUtils.IsValidAccessToken());
		// Clears the toast so a later check of the latest toast does not see this one.
		AppRun.toastGone();
	}

	/** 登录表单：空用户名、空密码标在输入框上，密码错误显示服务器的提示；小眼睛显示/隐藏密码 */
	@Test
	public void loginRefusalsAndPasswordEye() throws Exception {
		UserLoginActivity a = AppRun.launch(UserLoginActivity.class);
		click(a, R.id.btnLogin);
		// An empty user name is flagged before the password is checked.
		assertEquals("请输入用户名", error(a, R.id.etUserName));
		type(a, R.id.etUserName, "zhangsan");
		click(a, R.id.btnLogin);
		assertEquals("请输入密码", error(a, R.id.etPassWord));
		type(a, R.id.etPassWord, "654321");
		click(a, R.id.btnLogin);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// A refused login saves no member.
		assertNull(Preferences.getMemberinfo());

		EditText pwd = (EditText) a.findViewById(R.id.etPassWord);
		click(a, R.id.showPwdImageView);
		// Only the variation bits of the input type are compared, so other type flags do not
		// matter.
		assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pwd.getInputType() & InputType.TYPE_MASK_VARIATION);
		click(a, R.id.showPwdImageView);
		assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, pwd.getInputType() & InputType.TYPE_MASK_VARIATION);
	}

	/** 手机注册：取验证码，填对验证码注册并登录 */
	@Test
	public void registerByPhoneLogsIn() throws Exception {
		UserLoginActivity a = AppRun.launch(UserLoginActivity.class);
		click(a, R.id.otherTextView);
		// Waits for the switch animation before using the register form.
		shown(a, R.id.lyRegister);
		assertEquals("注册", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());

		click(a, R.id.getVerifyCodeButton);
		assertEquals("请输入正确的手机号码", error(a, R.id.etRegPhone));
		// An invalid phone sends no code, so the server outbox stays empty.
		assertTrue(ShopServer.outbox().isEmpty());
		type(a, R.id.etRegPhone, "13900139000");
		click(a, R.id.getVerifyCodeButton);
		assertEquals("验证码已发送，请注意查收", ShadowToast.getTextOfLatestToast());

		type(a, R.id.etRegVerifyCode, ShopServer.lastCode("13900139000"));
		type(a, R.id.etRegPassWord, "abc123");
		type(a, R.id.etRegPassWordAgain, "abc123");
		click(a, R.id.btnRegister);
		// A member registered by phone gets the phone number as its real name.
		assertLoggedIn(a, "13900139000");
		// The new phone and password also work for a separate login.
		AppRun.login("13900139000", "abc123");
	}

	/** 手机注册的每项检查标在输入框上，验证码错误显示服务器的提示 */
	@Test
	public void registerByPhoneRefusals() throws Exception {
		UserLoginActivity a = AppRun.launch(UserLoginActivity.class);
		click(a, R.id.otherTextView);
		shown(a, R.id.lyRegister);
		// Seven digits are not a valid phone, and this is the first check made.
		type(a, R.id.etRegPhone, "1390013");
		click(a, R.id.btnRegister);
		assertEquals("请输入正确的手机号码", error(a, R.id.etRegPhone));
		type(a, R.id.etRegPhone, "13900139000");
		click(a, R.id.btnRegister);
		assertEquals("请输入验证码", error(a, R.id.etRegVerifyCode));
		type(a, R.id.etRegVerifyCode, "1");
		click(a, R.id.btnRegister);
		assertEquals("请输入密码", error(a, R.id.etRegPassWord));
		type(a, R.id.etRegPassWord, "abc123");
		type(a, R.id.etRegPassWordAgain, "abc124");
		click(a, R.id.btnRegister);
		assertEquals("两次输入的密码不一致", error(a, R.id.etRegPassWordAgain));
		type(a, R.id.etRegPassWordAgain, "abc123");
		click(a, R.id.btnRegister);
		// Only after every field check passes does the wrong code reach the server, which refuses
		// it.
		assertEquals("验证码错误或已失效", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	/** 邮箱注册（另一页签）：邮箱格式、密码与重复，然后建会员并登录 */
	@Test
	public void registerByEmailLogsIn() throws Exception {
		UserLoginActivity a = AppRun.launch(UserLoginActivity.class);
		click(a, R.id.otherTextView);
		shown(a, R.id.lyRegister);
		// The right tab switches to email registration and hides the phone fields.
		click(a, R.id.regTabRightButton);
		assertEquals(View.GONE, a.findViewById(R.id.regPhoneView).getVisibility());

		type(a, R.id.etRegMail, "lisi.example.com");
		click(a, R.id.btnRegister);
		assertEquals("请输入正确的邮箱地址", error(a, R.id.etRegMail));
		type(a, R.id.etRegMail, "lisi@example.com");
		click(a, R.id.btnRegister);
		assertEquals("请输入密码", error(a, R.id.etRegPassWord1));
		type(a, R.id.etRegPassWord1, "abc123");
		click(a, R.id.btnRegister);
		assertEquals("两次输入的密码不一致", error(a, R.id.etRegPassWordAgain1));
		type(a, R.id.etRegPassWordAgain1, "abc123");
		click(a, R.id.btnRegister);
		// A member registered by email gets the email address as its real name.
		assertLoggedIn(a, "lisi@example.com");
		AppRun.login("lisi@example.com", "abc123");
	}

	/** 第三方登录：未绑定时显示绑定表单；绑定已有账号后直接登录；自动绑定注册新会员 */
	@Test
	public void thirdPartySignInBindsOrRegisters() throws Exception {
		UserLoginActivity a = AppRun.launch(UserLoginActivity.class);
		// A WeChat account that is not bound shows the bind form and logs no one in.
		click(a, R.id.wxLoginImageView);
		shown(a, R.id.lyBinder);
		assertEquals("绑定账号", ((TextView) a.findViewById(R.id.tvTitle)).getText().toString());
		assertNull(Preferences.getMemberinfo());
		type(a, R.id.etBinderUserName, "zhangsan");
		type(a, R.id.etBinderPassWord, "123456");
		click(a, R.id.btnBinder);
		assertLoggedIn(a, "张三");

		// With the member cleared, signing in with WeChat again logs straight in, because the
		// binding was kept.
		Preferences.setMemberinfo(null);
		a = AppRun.launch(UserLoginActivity.class);
		click(a, R.id.wxLoginImageView);
		assertLoggedIn(a, "张三");

		// With the account set to qq-42 and 小Q, auto-bind registers a new member named 小Q.
		UMServiceFactory.setAccount("qq-42", "小Q");
		a = AppRun.launch(UserLoginActivity.class);
		click(a, R.id.qqLoginImageView);
		shown(a, R.id.lyBinder);
		click(a, R.id.btnAutoBinder);
		assertLoggedIn(a, "小Q");

		// With no account set, Sina auto-bind registers a member with the default name SINA用户.
		UMServiceFactory.setAccount(null, null);
		a = AppRun.launch(UserLoginActivity.class);
		click(a, R.id.sinaLoginImageView);
		shown(a, R.id.lyBinder);
		click(a, R.id.btnAutoBinder);
		assertLoggedIn(a, "SINA用户");

		// 微博授权出错：关掉等待框并提示
		Preferences.setMemberinfo(null);
		a = AppRun.launch(UserLoginActivity.class);
		// Makes the next authorisation fail, so the waiting dialog must be dismissed and the
		// screen stays open.
		UMServiceFactory.failNextAuth();
		click(a, R.id.sinaLoginImageView);
		assertEquals("授权错误", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(a.isFinishing());
	}
}
