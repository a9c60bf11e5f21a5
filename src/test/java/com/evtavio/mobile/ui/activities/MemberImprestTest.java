/*
 * Drives the prepaid-account screens against a fresh shop server and checks what the app shows
 * against that server's data. The first test follows a member without an account from the
 * member-centre banner, through the open-account form, to the account screen, and back to the
 * member centre. The second reads an existing account's balance, opens its two web pages and pages
 * through the detail list.
 */
package com.evtavio.mobile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import com.evtavio.mobile.AppRun;
import com.evtavio.mobile.ui.activities.user.ImprestDetailActivity;
import com.evtavio.mobile.ui.activities.user.MyImprestActivity;
import com.evtavio.mobile.ui.activities.user.OpenImprestActivity;
import com.evtavio.ysc.i5cc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemberImprestTest {

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
	}

	/** 未绑定手机邮箱、未开预付款的会员：提示条可关；开通预付款（密码规则）后看到账户，会员中心此后打开账户 */
	@Test
	public void memberOpensThePrepaidAccount() throws Exception {
		// This member has neither a bound phone or email nor a prepaid account, so both the
		// binding banner and the not-opened notice appear.
		AppRun.login("zhaoliu", "123456");
		MainActivity main = MemberCentreTest.memberCentre();
		assertTrue(main.findViewById(R.id.layout_bind_email_or_mobile).isShown());
		main.findViewById(R.id.img_warning_close).performClick();
		assertFalse(main.findViewById(R.id.layout_bind_email_or_mobile).isShown());
		assertTrue(MemberCentreTest.shown(main).contains("您还未开启预付款账号"));

		main.findViewById(R.id.myImprestAccountView).performClick();
		OpenImprestActivity open = AppRun.next(main);
		EditText pwd = (EditText) open.findViewById(R.id.passWordEditText), again = (EditText) open.findViewById(R.id.passWordAgainEditText);
		pwd.setText("12345");
		again.setText("12345");
		open.findViewById(R.id.btnLogin).performClick();
		assertEquals("密码长度必须大于6位", pwd.getError().toString());
		pwd.setText("123456");
		open.findViewById(R.id.btnLogin).performClick();
		assertEquals("两次输入的密码不一致", again.getError().toString());
		// The mismatch is caught in the form itself: after settling, nothing has been started from
		// the open screen.
		AppRun.settle();
		assertNull(shadowOf(open).getNextStartedActivity());
		again.setText("123456");
		open.findViewById(R.id.btnLogin).performClick();
		AppRun.settle();
		// A matching pair succeeds: the form finishes and hands over to the account screen, which
		// shows zero balance, zero frozen and zero available.
		assertTrue(open.isFinishing());
		MyImprestActivity imprest = AppRun.next(open);
		String shown = AppRun.texts(imprest.getWindow().getDecorView());
		assertTrue(shown, shown.contains("¥0.00\n0.00\n¥0.00\n"));

		// The member centre shows the new account only after a pull to refresh. From then on the
		// same entry opens the account screen instead of the open form.
		MemberCentreTest.pull(main);
		assertTrue(MemberCentreTest.shown(main).contains("￥0.00"));
		main.findViewById(R.id.myImprestAccountView).performClick();
		assertEquals(MyImprestActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** 预付款账户：余额、冻结、可用；明细分页；充值、提现打开网页 */
	@Test
	public void accountShowsBalanceDetailsAndPages() throws Exception {
		String token = AppRun.login().SessionToken;
		MainActivity main = MemberCentreTest.memberCentre();
		main.findViewById(R.id.myImprestAccountView).performClick();
		MyImprestActivity imprest = AppRun.next(main);
		String shown = AppRun.texts(imprest.getWindow().getDecorView());
		// Balance 300.00 minus frozen 250.00 leaves 50.00 available.
		assertTrue(shown, shown.contains("¥300.00\n250.00\n¥50.00\n"));
		imprest.findViewById(R.id.depositTextView).performClick();
		// Both money pages are web pages whose address carries the session token.
		MemberCentreTest.assertPage(AppRun.next(imprest), "/AppShop/RechargeRequest.aspx?sessionid=" + token, "预付款充值");
		imprest.findViewById(R.id.withdrawTextView).performClick();
		MemberCentreTest.assertPage(AppRun.next(imprest), "/AppShop/RequestBalanceDraw.aspx?sessionid=" + token, "预付款提现");

		imprest.findViewById(R.id.balanceDetailTextView).performClick();
		ImprestDetailActivity details = AppRun.next(imprest);
		ListView list = (ListView) details.findViewById(R.id.dataListView);
		assertTrue(AppRun.texts(list).startsWith("交易类型：消费\n2024-05-20 16:30:00\n-100.0\n交易类型：消费\n2024-04-28 10:00:00\n-10.0\n"));
		// The first page has ten detail rows plus one extra row at each end. Scrolling down adds a
		// single record, so the second page holds one row, an older top-up.
		assertEquals(1 + 10 + 1, list.getAdapter().getCount());
		MemberCentreTest.scrollDown(list);
		assertEquals(1 + 11 + 1, list.getAdapter().getCount());
		assertTrue(AppRun.texts(list).contains("交易类型：充值\n2024-03-01 12:00:00\n400.0\n"));
	}
}
