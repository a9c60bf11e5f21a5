/*
 * Tests the member's order list on a fresh shop, with a member logged in by setUp whose token goes
 * into server queries and expected page addresses. Each action taken in the list is checked twice:
 * in what the list shows and in the server's own order query by status. The confirm helper answers
 * the latest alert dialog after checking its question. The second test walks a table of button
 * labels and expected pages across the status tabs.
 */
package com.evtavio.mobile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.evtavio.mobile.AppRun;
import com.evtavio.mobile.ui.activities.products.ProductOrdersActivity;
import com.evtavio.mobile.ui.activities.user.UserLoginActivity;
import com.evtavio.ysc.i5cc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class MemberOrdersTest {

	private String token;

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
		token = AppRun.login().SessionToken;
	}

	/**
	 * Fails if the newest dialog asks something else; otherwise presses its positive button and
	 * settles so the follow-up request completes.
	 */
	static void confirm(String question) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(question, shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.settle();
	}

	/** 待收货打开订单：订单行带头尾与按钮；确认收货、取消订单改服务器上的订单；翻页；会话失效时登录后重新读取 */
	@Test
	public void ordersOpenOnTheirTabAndChangeOnTheServer() throws Exception {
		MainActivity main = MemberCentreTest.memberCentre();
		main.findViewById(R.id.waittingForReceiveView).performClick();
		ProductOrdersActivity orders = AppRun.next(main);
		// Entering from the waiting-for-receipt entry preselects the matching tab.
		assertTrue(((RadioButton) orders.findViewById(R.id.forReceiveOrderButton)).isChecked());
		ListView list = (ListView) orders.findViewById(R.id.dataListView);
		String shown = AppRun.texts(list);
		assertTrue(shown, shown.startsWith("订单号：202406020003\n已发货\n碎花连衣裙\n168.00\n×1\n纯棉圆领T恤\n颜色：红色 尺码：M\n59.00\n×1\n"
				+ "共2件商品 总价：￥235.00\n查看物流\n确认收货\n"));

		AppRun.byText(list, "确认收货").performClick();
		confirm("确定已收货吗？");
		// The received order leaves this tab, so the next order moves to the top, and the server
		// now lists the received one under status 5.
		assertTrue(AppRun.texts(list).startsWith("订单号：202406010004\n"));
		assertTrue(AppRun.post("Orders", "sessionid=" + token + "&status=5").contains("202406020003"));
		// Position 1 is the first order row; its detail page opens with an empty title.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		MemberCentreTest.assertPage(AppRun.next(orders), "/AppShop/MemberOrderDetails.aspx?orderId=202406010004&SessionId=" + token, "");

		orders.findViewById(R.id.forPayOrderButton).performClick();
		AppRun.settle();
		AppRun.byText(list, "取消订单").performClick();
		confirm("确定要取消此订单吗？");
		assertTrue(orders.findViewById(R.id.showEmptyLayout).isShown());
		assertTrue(AppRun.post("Orders", "sessionid=" + token + "&status=4").contains("202406100001"));

		orders.findViewById(R.id.allOrderButton).performClick();
		AppRun.settle();
		assertEquals(1 + 5, list.getAdapter().getCount()); // 刷新头 + 第一页4个订单的5件商品
		ShopServer.fail("Orders"); // 下一页请求失败，回到顶部再划到底仍会加载
		MemberCentreTest.scrollDown(list);
		ShopServer.fail(null);
		// The failed page adds no rows. Scrolling back to the top and then down again loads it,
		// which adds three rows.
		assertEquals(1 + 5, list.getAdapter().getCount());
		list.setSelection(0);
		AppRun.settle();
		MemberCentreTest.scrollDown(list);
		assertEquals(1 + 8, list.getAdapter().getCount());
		assertTrue(AppRun.texts(list).contains("订单号：202404010005"));

		ShopServer.reset(); // 会话失效
		orders.findViewById(R.id.forDispatchOrderButton).performClick();
		AppRun.settle();
		assertEquals("用户信息失效，请先登录", ShadowToast.getTextOfLatestToast());
		Intent toLogin = shadowOf(orders).peekNextStartedActivity();
		UserLoginActivity login = AppRun.next(orders);
		AppRun.signIn(login);
		// Hands the login screen's result back under the original request, after which the
		// dispatch tab is read again with the new session.
		shadowOf(orders).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
		AppRun.settle();
		assertTrue(AppRun.texts(list).startsWith("订单号：202406050002\n等待发货\n坚果礼盒\n"));
	}

	/** 各状态的订单按钮打开各自的页面 */
	@Test
	public void orderButtonsOpenTheirPages() throws Exception {
		MainActivity main = MemberCentreTest.memberCentre();
		main.findViewById(R.id.waittingForSendView).performClick();
		ProductOrdersActivity orders = AppRun.next(main);
		View list = orders.findViewById(R.id.dataListView);
		String[][] buttons = { { "申请退款", "ApplyRefund.aspx?OrderId=202406050002" }, { "查看物流", "MyLogistics.aspx?OrderId=202406020003" },
				{ "申请退货", "ApplyReturn.aspx?OrderId=202405200001" }, { "评价订单", "MemberSubmitProductReview.aspx?OrderId=202405200001" },
				{ "查看评价", "MemberSubmitProductReview.aspx?OrderId=202105010001" } };
		// A zero means stay on the current tab. The first button is on the waiting-for-send tab,
		// the second on the receipt tab, and the last three on the evaluation tab.
		int[] tabs = { 0, R.id.forReceiveOrderButton, R.id.forEvaluateOrderButton, 0, 0 };
		for (int i = 0; i < buttons.length; i++) {
			if (tabs[i] != 0) {
				orders.findViewById(tabs[i]).performClick();
				AppRun.settle();
			}
			AppRun.byText(list, buttons[i][0]).performClick();
			// The first four pages are titled with the button's own label, while the view-review
			// button opens the page titled 评价订单.
			MemberCentreTest.assertPage(AppRun.next(orders), "/AppShop/" + buttons[i][1] + "&sessionid=" + token,
					i < 4 ? buttons[i][0] : "评价订单");
		}
	}
}
