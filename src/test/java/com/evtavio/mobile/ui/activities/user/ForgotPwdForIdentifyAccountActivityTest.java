/*
 * Tests the two-step password reset: step one identifies the account by phone or email, and step
 * two takes the code and a new password. passSeconds moves the main looper on one second at a
 * time, so countdown text can be checked at known moments. The first test checks the resend
 * countdown, that the first code stops working after a resend, and that only the new password logs
 * in. The second checks each refusal and that step one's own countdown keeps running while step
 * two is open and after it is cancelled.
 */
package com.evtavio.mobile.ui.activities.user;

import static com.evtavio.mobile.ui.activities.user.UserLoginActivityTest.click;
import static com.evtavio.mobile.ui.activities.user.UserLoginActivityTest.error;
import static com.evtavio.mobile.ui.activities.user.UserLoginActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.evtavio.mobile.AppRun;
import com.evtavio.ysc.i5cc.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class ForgotPwdForIdentifyAccountActivityTest {

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
	}

	/** 时钟一秒一秒地走 */
	private static void passSeconds(int s) {
		// Runs whatever the main looper has due at the end of each one-second step.
		for (int i = 0; i < s; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** 登录页"忘记密码"：手机号取验证码，重置密码后新密码能登录、旧密码不能 */
	@Test
	public void resetPasswordThenLoginWithNewOne() throws Exception {
		UserLoginActivity login = AppRun.launch(UserLoginActivity.class);
		click(login, R.id.forgotPwdTextView);
		ForgotPwdForIdentifyAccountActivity step1 = AppRun.next(login);
		type(step1, R.id.etUserName, "13800138000");
		click(step1, R.id.nextButton);
		// Moving on from step one sends the code and names where it went; step two shows the same
		// text.
		assertEquals("验证码已发送到 13800138000", ShadowToast.getTextOfLatestToast());
		Intent asked = shadowOf(step1).peekNextStartedActivityForResult().intent;
		ForgotPwdForResetPasswordActivity step2 = AppRun.next(step1);
		assertTrue(AppRun.texts(step2.getWindow().getDecorView()).contains("验证码已发送到 13800138000"));

		// 验证码按钮倒计时，到时才能重发；重发后旧验证码作废
		Button again = (Button) step2.findViewById(R.id.getVerifyCodeButton);
		String first = ShopServer.lastCode("13800138000");
		// After 60 seconds the button is still locked and reads 60 to 69 seconds left.
		passSeconds(60);
		assertFalse(again.isEnabled());
		assertTrue(again.getText().toString(), again.getText().toString().matches("重新发送\\(6\\d\\)"));
		// 61 more seconds, 121 in all, is enough for the countdown to finish and the button to
		// unlock.
		passSeconds(61);
		assertTrue(again.getText().toString(), again.isEnabled());
		assertEquals("重新发送", again.getText().toString());
		click(step2, R.id.getVerifyCodeButton);
		assertEquals("验证码已发送，请注意查收", ShadowToast.getTextOfLatestToast());
		assertFalse(again.isEnabled());

		// The first code was replaced by the resend, so it is refused even though it is correct in
		// form.
		type(step2, R.id.etRegVerifyCode, first);
		type(step2, R.id.etRegPassWord, "newpwd");
		type(step2, R.id.etRegPassWordAgain, "newpwd");
		click(step2, R.id.btnSave);
		assertEquals("验证码错误或已失效", ShadowToast.getTextOfLatestToast());
		type(step2, R.id.etRegVerifyCode, ShopServer.lastCode("13800138000"));
		click(step2, R.id.btnSave);
		assertEquals("密码重置成功", ShadowToast.getTextOfLatestToast());
		assertTrue(step2.isFinishing());
		// Hands step two's result back by hand, after which step one finishes too.
		shadowOf(step1).receiveResult(asked, shadowOf(step2).getResultCode(), shadowOf(step2).getResultIntent());
		assertTrue(step1.isFinishing());

		// The old password 123456 no longer works after the reset.
		type(login, R.id.etUserName, "zhangsan");
		type(login, R.id.etPassWord, "123456");
		click(login, R.id.btnLogin);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		type(login, R.id.etPassWord, "newpwd");
		click(login, R.id.btnLogin);
		UserLoginActivityTest.assertLoggedIn(login, "张三");
	}

	/** 第一步：格式不对标在输入框上，未注册的显示服务器的提示；第二步的检查；返回时第一步接着倒计时 */
	@Test
	public void refusalsAndCountdownCarriedBack() throws Exception {
		ForgotPwdForIdentifyAccountActivity step1 = AppRun.launch(ForgotPwdForIdentifyAccountActivity.class);
		type(step1, R.id.etUserName, "zhangsan");
		click(step1, R.id.nextButton);
		// A plain user name is neither phone nor email, so it is flagged on the field.
		assertEquals("请输入正确的手机号或邮箱", error(step1, R.id.etUserName));
		type(step1, R.id.etUserName, "nobody@example.com");
		click(step1, R.id.nextButton);
		// An unregistered email gets the server's message as a toast, and no next screen opens.
		assertEquals("该手机号或邮箱未注册", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(step1).getNextStartedActivity());

		type(step1, R.id.etUserName, "13800138000");
		click(step1, R.id.nextButton);
		Intent asked = shadowOf(step1).peekNextStartedActivityForResult().intent;
		ForgotPwdForResetPasswordActivity step2 = AppRun.next(step1);
		// Step two checks in order: code, then password, then the repeated password. Each click
		// shows the next missing item.
		click(step2, R.id.btnSave);
		assertEquals("请输入验证码", error(step2, R.id.etRegVerifyCode));
		type(step2, R.id.etRegVerifyCode, ShopServer.lastCode("13800138000"));
		click(step2, R.id.btnSave);
		assertEquals("请输入密码", error(step2, R.id.etRegPassWord));
		type(step2, R.id.etRegPassWord, "newpwd");
		click(step2, R.id.btnSave);
		assertEquals("两次输入的密码不一致", error(step2, R.id.etRegPassWordAgain));

		// Time passes while step two is open, before it is closed with back.
		passSeconds(30);
		click(step2, R.id.imgBack);
		// Leaving by back gives RESULT_CANCELED, and step one stays open.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(step2).getResultCode());
		shadowOf(step1).receiveResult(asked, Activity.RESULT_CANCELED, shadowOf(step2).getResultIntent());
		AppRun.settle();
		Button next = (Button) step1.findViewById(R.id.nextButton);
		assertFalse(step1.isFinishing());
		assertFalse(next.isEnabled());
		// Step one's countdown kept running while step two was open, so after those 30 seconds it
		// reads 80-something.
		assertTrue(next.getText().toString(), next.getText().toString().matches("下一步\\(8\\d\\)"));
		// 91 more seconds lets it reach zero, and the button unlocks with its plain label.
		passSeconds(91);
		assertTrue(next.isEnabled());
		assertEquals("下一步", next.getText().toString());
	}
}
