/*
 * Tests GroupProductStanderActivity, the spec chooser, with a logged-in member. It covers the
 * group price and activity stock shown, the stock per chosen spec, and the per-person limit on
 * submit and on buy now. A last case uses a product without pictures or specs, supplied through
 * ShopServer.put. Choosers are opened with the GroupListDetailActivityTest helpers, and their
 * results are delivered by hand to the detail page.
 */
package com.evtavio.mobile.ui.activities.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.evtavio.mobile.AppRun;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.ysc.i5cc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class GroupProductStanderActivityTest {

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
		AppRun.login();
	}

	/** "去拼团"打开规格选择：火拼价、活动库存、每人限购；超过限购不能提交，限购内选好后打开拼团的确认订单 */
	@Test
	public void startingAGroupChoosesSpecWithGroupPriceStockAndPerPersonLimit() throws Exception {
		GroupListDetailActivity page = GroupListDetailActivityTest.openActivity(1);
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) // 会话令牌不进系统日志
			assertFalse(item.msg, item.msg.contains(com.evtavio.mobile.app.Preferences.getAccessToken()));
		Intent spec = GroupListDetailActivityTest.click(page, R.id.btn_buy_group);
		assertEquals(2, spec.getIntExtra(GroupProductStanderActivity.INTENT_PARAM_TYPE, 0));
		GroupProductStanderActivity stander = AppRun.launch(spec);
		android.view.View root = stander.getWindow().getDecorView();
		// Before any choice, the header shows the group price and the activity stock of 10.
		assertTrue(AppRun.texts(root), AppRun.texts(root).startsWith("¥99.00\n库存：10\n"));
		assertTrue(AppRun.texts(root).contains("购买数量\n(每人限购2件)\n"));
		AppRun.byText(root, "黑色").performClick();
		// Choosing black narrows the stock to 6 and lists the choice.
		assertTrue(AppRun.texts(root), AppRun.texts(root).startsWith("¥99.00\n库存：6\n已选：黑色 \n"));
		assertFalse(AppRun.byText(root, "L").isEnabled()); // 黑色 L 没有库存

		AppRun.byText(root, "蓝色").performClick();
		AppRun.byText(root, "L").performClick();
		// Two raises take the amount from 1 to 3, over the per-person limit of 2, so submit shows
		// the limit toast and the chooser stays open.
		for (int i = 0; i < 2; i++)
			stander.findViewById(R.id.raiseStockButton).performClick();
		stander.findViewById(R.id.submitTextView).performClick();
		assertEquals("购买数量不能超过每人限购数！", ShadowToast.getTextOfLatestToast());
		assertFalse(stander.isFinishing());
		// One reduce brings the amount to 2, within the limit. The order URL then shows
		// fightGroupId=0 for a new group and buyAmount=2.
		stander.findViewById(R.id.reduceStockButton).performClick();
		stander.findViewById(R.id.submitTextView).performClick();
		org.robolectric.Shadows.shadowOf(page).receiveResult(spec, android.app.Activity.RESULT_OK,
				org.robolectric.Shadows.shadowOf(stander).getResultIntent());
		WebViewActivity order = AppRun.next(page);
		String url = order.getIntent().getStringExtra("webUrl");
		assertTrue(url, url.matches(".*/appshop/SubmmitOrder.aspx\\?from=fightGroup&fightGroupActivityId=1&fightGroupId=0&productSku=2_13_22&SessionId=\\w+&buyAmount=2"));
	}

	/** 只看规格（类型 0）时点"立即购买"，同样不能超过每人限购 */
	@Test
	public void viewModeBuyNowKeepsThePerPersonLimit() throws Exception {
		Intent spec = GroupListDetailActivityTest.click(GroupListDetailActivityTest.openActivity(1), R.id.btn_buy_group);
		// Setting the type extra to 0 opens view mode, where buy now applies the same limit: 3 is
		// refused.
		GroupProductStanderActivity stander = AppRun.launch(spec.putExtra(GroupProductStanderActivity.INTENT_PARAM_TYPE, 0));
		AppRun.byText(stander.getWindow().getDecorView(), "蓝色").performClick();
		AppRun.byText(stander.getWindow().getDecorView(), "L").performClick();
		for (int i = 0; i < 2; i++)
			stander.findViewById(R.id.raiseStockButton).performClick();
		stander.findViewById(R.id.buyNowTextView).performClick();
		assertEquals("购买数量不能超过每人限购数！", ShadowToast.getTextOfLatestToast());
		assertFalse(stander.isFinishing());
	}

	/** 没有图片、没有规格的商品开团：规格页照常显示活动库存，可加数量并提交 */
	@Test
	public void productWithoutPicturesOrSpecsIsChosenWithActivityStock() throws Exception {
		// Replaces the server's group-activity data with product 7 at 15.00, MaxCount 2, stock 10
		// and an empty image, before the list is opened.
		ShopServer.put("GroupActivities", "[{\"ActivityId\":\"1\",\"ProductId\":\"7\",\"FightPrice\":\"15.00\",\"MaxCount\":\"2\","
				+ "\"MaxJoinCount\":\"3\",\"LimitedHour\":\"24\",\"ActivityStock\":10,\"StartTime\":\"2024-01-01 00:00:00\","
				+ "\"EndTime\":\"2099-12-31 23:59:59\",\"ActivityImage\":\"\"}]");
		Intent spec = GroupListDetailActivityTest.click(GroupListDetailActivityTest.openActivity(1), R.id.btn_buy_group);
		GroupProductStanderActivity stander = AppRun.launch(spec);
		assertTrue(AppRun.texts(stander.getWindow().getDecorView()), AppRun.texts(stander.getWindow().getDecorView()).startsWith("¥15.00\n库存：10\n"));
		// One raise makes 2, within MaxCount 2, so submit finishes. The result carries SKU 7_0 and
		// amount 2.
		stander.findViewById(R.id.raiseStockButton).performClick();
		stander.findViewById(R.id.submitTextView).performClick();
		assertTrue(stander.isFinishing());
		Intent result = org.robolectric.Shadows.shadowOf(stander).getResultIntent();
		assertEquals("7_0 2", result.getStringExtra(GroupProductStanderActivity.INTENT_PARAM_SKU_ID) + " "
				+ result.getStringExtra(GroupProductStanderActivity.INTENT_PARAM_STOCK));
	}
}
