/*
 * Tests the shopping-cart tab of the main screen on a fresh shop, using a tall screen so every
 * cart row is a laid-out child of the list. openCartTab launches the app, switches to the third
 * tab and keeps the fragment's root view in cart, which every helper reads, so it must run first.
 * The tests change quantities, selection and edit mode through the views, then check the total,
 * the checkout count and the server's own cart. addToServerCart puts items straight into the
 * server cart under the token currently stored in Preferences.
 */
package com.evtavio.mobile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evtavio.mobile.AppRun;
import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.ui.activities.user.UserLoginActivity;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.mobile.widgets.PullToRefreshTest;
import com.evtavio.ysc.i5cc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // 购物车各行都在屏上
public class TabCertFragMentTest {
	private MainActivity main;
	private View cart;

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
	}

	private void openCartTab() throws Exception {
		main = AppRun.launch(MainActivity.class);
		main.findViewById(R.id.index_nav_btn_03).performClick();
		AppRun.settle();
		// The fragment is looked up by its tag page3 after the tab switch.
		cart = main.getSupportFragmentManager().findFragmentByTag("page3").getView();
	}

	private void click(View v) {
		v.performClick();
		AppRun.settle();
	}

	/** 购物车中显示 text 的一行 */
	private View row(String text) {
		// Only laid-out children are scanned, which is why the class asks for a tall screen. An
		// unknown text fails with the list's current text in the message.
		ViewGroup list = (ViewGroup) cart.findViewById(R.id.certListView);
		for (int i = 0; i < list.getChildCount(); i++)
			if (AppRun.byText(list.getChildAt(i), text) != null)
				return list.getChildAt(i);
		throw new AssertionError(text + " not in " + AppRun.texts(list));
	}

	private String shown(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private void addToServerCart(String sku, int quantity) throws Exception {
		AppRun.post("addToCart", "SkuId=" + sku + "&Quantity=" + quantity + "&SessionId=" + Preferences.getAccessToken());
	}

	/** 游客在购物车页签登录，购物车加载；取消选中一行、加减数量，合计和件数跟随；结算打开订单页，带选中的 SKU */
	@Test
	public void guestLogsInThenAdjustsAndChecksOut() throws Exception {
		openCartTab();
		assertEquals(View.VISIBLE, cart.findViewById(R.id.showNotLoginLayout).getVisibility());
		cart.findViewById(R.id.loginButton).performClick();
		// The login screen is started for a result, and here it is launched from the captured
		// intent.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		UserLoginActivity login = AppRun.launch(request.intent);
		AppRun.signIn(login);
		// The item is added on the server between login and the result, so the cart shown
		// afterwards reflects the server's cart at that point.
		addToServerCart("3_0", 1);
		shadowOf(main).receiveResult(request.intent, shadowOf(login).getResultCode(), null);
		AppRun.settle();

		assertEquals(View.GONE, cart.findViewById(R.id.showNotLoginLayout).getVisibility());
		String lines = AppRun.texts(cart.findViewById(R.id.certListView));
		assertTrue(lines, lines.contains("纯棉圆领T恤\n颜色：红色 尺码：M\n￥59.00\n支持自提\n1") && lines.contains("定制帆布袋\n积分：50\n1")
				&& lines.contains("碎花连衣裙\n￥168.00\n1"));
		// Only priced goods count: 59.00 + 168.00 = 227.00 over two items. The points-priced gift
		// adds to neither the total nor the count.
		assertEquals("￥227.00", shown(cart, R.id.totalTextView));
		assertEquals("结算(2)", shown(cart, R.id.submitButtonView));

		click(row("颜色：红色 尺码：M").findViewById(R.id.ascendButtonView));
		assertEquals("2", shown(row("颜色：红色 尺码：M"), R.id.quantityTextView));
		// Two T-shirts: 2 × 59.00 + 168.00 = 286.00, over three items.
		assertEquals("￥286.00", shown(cart, R.id.totalTextView));
		assertEquals("结算(3)", shown(cart, R.id.submitButtonView));
		click(row("颜色：红色 尺码：M").findViewById(R.id.decreaseButtonView));
		assertEquals("1", shown(row("颜色：红色 尺码：M"), R.id.quantityTextView));
		click(row("碎花连衣裙").findViewById(R.id.selectedCheckBox));
		assertFalse(((CheckBox) cart.findViewById(R.id.selectAllCheckBox)).isChecked());
		// Unticking the dress also clears select-all and leaves one T-shirt at 59.00.
		assertEquals("￥59.00", shown(cart, R.id.totalTextView));
		assertEquals("结算(1)", shown(cart, R.id.submitButtonView));

		click(cart.findViewById(R.id.submitButtonView));
		WebViewActivity order = AppRun.next(main);
		assertEquals("确认订单", shown(order.getWindow().getDecorView(), R.id.tvTitle));
		// The order page receives only the ticked SKU, 1_11_21, plus the session.
		assertEquals(ShopServer.BASE + "/appshop/SubmmitOrder.aspx?ckids=1_11_21&SessionId=" + Preferences.getAccessToken(),
				shadowOf((android.webkit.WebView) order.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	/** 数量不超库存、不小于1，礼品也可加；只选自提；编辑模式下确认后删除选中行；全不选时结算提示；刷新失败；会话过期显示未登录 */
	@Test
	public void limitsSelectionDeleteAndExpiredSession() throws Exception {
		String token = AppRun.login().SessionToken;
		addToServerCart("1_12_22", 3);
		addToServerCart("3_0", 1);
		openCartTab();
		// These three clicks test the limits: the white L cannot go above 3, the red M cannot go
		// below 1, and the gift goes up to 2, as the server check below confirms.
		click(row("颜色：白色 尺码：L").findViewById(R.id.ascendButtonView));
		click(row("颜色：红色 尺码：M").findViewById(R.id.decreaseButtonView));
		click(row("定制帆布袋").findViewById(R.id.ascendButtonView));
		String server = AppRun.post("getShoppingCart", "sessionId=" + token);
		assertTrue(server, server.contains("\"SkuId\":\"1_11_21\",\"Name\":\"纯棉圆领T恤\",\"Quantity\":1,")
				&& server.contains("\"SkuId\":\"1_12_22\",\"Name\":\"纯棉圆领T恤\",\"Quantity\":3,") && server.contains("\"Name\":\"定制帆布袋\",\"Quantity\":2,"));
		assertEquals("2", shown(row("定制帆布袋"), R.id.quantityTextView));
		// One red and three white T-shirts plus the dress make five; the gift's two are not
		// counted.
		assertEquals("结算(5)", shown(cart, R.id.submitButtonView));

		click(cart.findViewById(R.id.selectSelfCarryTextView));
		// Self-carry only drops the dress, leaving four T-shirts worth 224.00.
		assertEquals("￥224.00", shown(cart, R.id.totalTextView));
		assertEquals("结算(4)", shown(cart, R.id.submitButtonView));

		click(cart.findViewById(R.id.rightToolbarButton));
		assertEquals("完成", shown(cart, R.id.rightToolbarButton));
		// Edit mode swaps in its bottom bar after a delay, so the test waits for the edit bar.
		AppRun.until(() -> cart.findViewById(R.id.bottomEditBarView).getVisibility() == View.VISIBLE);
		click(cart.findViewById(R.id.selectAllCheckBox1)); // 全不选
		click(row("定制帆布袋").findViewById(R.id.selectedCheckBox));
		click(cart.findViewById(R.id.deleteButtonView));
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除选中的商品吗？", shadowOf(confirm).getMessage().toString());
		// Only the ticked gift is deleted, both from the list and from the server cart, and the
		// toolbar returns to its normal label.
		click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertFalse(AppRun.texts(cart.findViewById(R.id.certListView)).contains("定制帆布袋"));
		assertFalse(AppRun.post("getShoppingCart", "sessionId=" + token).contains("定制帆布袋"));
		assertEquals("编辑", shown(cart, R.id.rightToolbarButton));

		AppRun.until(() -> cart.findViewById(R.id.bottomBarView).getVisibility() == View.VISIBLE);
		click(cart.findViewById(R.id.selectAllCheckBox)); // 全不选
		assertEquals("结算(0)", shown(cart, R.id.submitButtonView));
		click(cart.findViewById(R.id.submitButtonView));
		assertEquals("购物车为空或没有选择的商品", ShadowToast.getTextOfLatestToast());

		ShopServer.fail("getShoppingCart"); // 下拉刷新失败：提示，刷新头收起
		PullToRefreshTest.drag(cart.findViewById(R.id.certListView), 10, 400);
		AppRun.settle();
		assertEquals("服务器繁忙，请稍后再试（500）", ShadowToast.getTextOfLatestToast());
		// A failed refresh still collapses the header.
		assertFalse(AppRun.texts(cart.findViewById(R.id.certListView)).contains("正在刷新..."));
		ShopServer.fail(null);

		// With an unknown token, returning to the cart tab shows the not-logged-in view, and the
		// stored token is cleared.
		Preferences.setAccessToken("expired-token");
		click(main.findViewById(R.id.index_nav_btn_01));
		click(main.findViewById(R.id.index_nav_btn_03));
		assertEquals(View.VISIBLE, cart.findViewById(R.id.showNotLoginLayout).getVisibility());
		assertEquals("", Preferences.getAccessToken());
	}
}
