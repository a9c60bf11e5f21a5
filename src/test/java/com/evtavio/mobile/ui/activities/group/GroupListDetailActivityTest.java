/*
 * Tests GroupListDetailActivity, the page of one group-buy activity, and holds static helpers that
 * the other group tests reuse. openActivity enters from the list, click returns the intent a
 * button started, and chooseAndOrder completes the spec chooser and hands its result back. The
 * tests cover a running activity, where a guest buys alone after login and the page snaps down to
 * details, then ended, not-yet-started and unknown activities opened by hgid.
 */
package com.evtavio.mobile.ui.activities.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.evtavio.mobile.AppRun;
import com.evtavio.mobile.ui.activities.user.UserLoginActivity;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.mobile.widgets.PullToRefreshTest;
import com.evtavio.ysc.i5cc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GroupListDetailActivityTest {

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
	}

	/**
	 * The row view is built through the adapter with no convert view, so the row need not be laid
	 * out; clicking its image starts the detail page that AppRun.next returns.
	 */
	static GroupListDetailActivity openActivity(int row) throws Exception {
		GroupListProductActivity list = AppRun.launch(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), GroupListProductActivity.class));
		ListView lv = (ListView) list.findViewById(R.id.gvData);
		lv.getAdapter().getView(row, null, lv).findViewById(R.id.ivgl11).performClick();
		return AppRun.next(list);
	}

	/** 点按钮，返回它启动的界面 */
	static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	/** 选好规格返回给 from，打开确认订单页 */
	static WebViewActivity chooseAndOrder(Activity from, Intent spec, String... values) throws Exception {
		GroupProductStanderActivity stander = AppRun.launch(spec);
		for (String v : values)
			AppRun.byText(stander.getWindow().getDecorView(), v).performClick();
		stander.findViewById(R.id.submitTextView).performClick();
		assertTrue(stander.isFinishing());
		// The chooser's result intent is delivered to from together with the original spec
		// request, and from then starts the order page.
		shadowOf(from).receiveResult(spec, Activity.RESULT_OK, shadowOf(stander).getResultIntent());
		WebViewActivity order = AppRun.next(from);
		assertEquals("确认订单", ((android.widget.TextView) order.findViewById(R.id.tvTitle)).getText().toString());
		return order;
	}

	/** 拼团列表打开进行中的活动：图片、价格、几人团、时限、正在开的团；下拉看详情与咨询；游客"原价买"先登录，再选规格，打开确认订单 */
	@Test
	public void activityPageShowsGroupsSnapsToDetailsAndBuysAloneAfterLogin() throws Exception {
		GroupListDetailActivity page = openActivity(1);
		View root = page.getWindow().getDecorView();
		String shown = AppRun.texts(root);
		// The header shows a 3-person group with a 24-hour limit, the end date, the product name,
		// and the group price above the original price.
		assertTrue(shown, shown.contains("3\n人团\n成团时限：24小时\n活动截止：2099-12-31\n商务长袖衬衫\n火拼价:  ¥\n99.00\n139.00"));
		// Group rows list each leader with a count and the time left. One row shows hours; the
		// other shows minutes matched as 5\d, so the exact minute need not be fixed.
		assertTrue(shown, shown.matches("(?s).*李四\n2\n19\n小时后结束\n张三\n1\n5\\d\n分钟后结束\n商品评价\n3\n.*¥139.00  原价买\n¥99.00  去拼团\n.*"));
		assertEquals(1, ((android.support.v4.view.ViewPager) page.findViewById(R.id.pager)).getAdapter().getCount());

		ScrollView scroll = (ScrollView) page.findViewById(R.id.scroll_view);
		// Scrolling to the bottom of the content and then dragging compatible_page from 400 to 100
		// snaps to the details part. There the web view loads the product page, and the
		// consultation tab swaps its URL.
		scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
		PullToRefreshTest.drag(page.findViewById(R.id.compatible_page), 400, 100);
		AppRun.settle();
		WebView web = (WebView) page.findViewById(R.id.web_view);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/AppShop/ProductDetails.aspx?productId=2"));
		page.findViewById(R.id.consultationProductTextView).performClick();
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/AppShop/ProductDetailsConsultations.aspx?productId=2"));

		Intent login = click(page, R.id.btn_buy_old);
		assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		AppRun.login();
		Intent spec = click(page, R.id.btn_buy_old);
		// Type 1 is buying alone at the original price, so the order URL has from=signBuy and no
		// group ids.
		assertEquals(1, spec.getIntExtra(GroupProductStanderActivity.INTENT_PARAM_TYPE, 0));
		WebViewActivity order = chooseAndOrder(page, spec, "蓝色", "M");
		String url = order.getIntent().getStringExtra("webUrl");
		assertTrue(url, url.matches(".*/appshop/SubmmitOrder.aspx\\?from=signBuy&productSku=2_13_21&SessionId=\\w+&buyAmount=1"));
		// The order page loads the same URL it was given.
		assertEquals(url, shadowOf((WebView) order.findViewById(R.id.webView)).getLastLoadedUrl());

		// layout_all opens one group, passing its id and stock as string extras: "1" and "2".
		Intent group = click(page, R.id.layout_all);
		assertEquals(GroupHasJoinActivity.class.getName(), group.getComponent().getClassName());
		assertEquals("1", group.getStringExtra("fightGroupId"));
		assertEquals("2", group.getStringExtra("fightStock"));
	}

	/** 已结束的活动盖上"结束"并只留"更多拼团"；未开始的显示开团时间，可原价买；"更多拼团"回到列表 */
	@Test
	public void endedAndNotStartedActivitiesShowStartTimeAndLeadBackToTheList() throws Exception {
		int[] buttons = { R.id.btn_more_group_with_noactivity, R.id.btn_more_group };
		// Index 0 is the ended activity and index 1 the not-started one; the intent's hgid is i+2,
		// so 2 and 3.
		String[] shows = { "开团时间：2021-01-01 00:00:00\n智能手机\n开团价:  ¥\n1799.00\n1999.00", "开团时间：2098-01-01 00:00:00\n坚果礼盒\n开团价:  ¥\n69.00" };
		for (int i = 0; i < 2; i++) {
			GroupListDetailActivity page = AppRun.launch(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), GroupListDetailActivity.class)
					.putExtra("hgid", "" + (i + 2)));
			String shown = AppRun.texts(page.getWindow().getDecorView());
			assertTrue(shown, shown.contains(shows[i]) && !shown.contains("去拼团"));
			// Of the two, the ended activity alone shows the end stamp and the more-groups layout;
			// the not-started one keeps the buy-alone button checked at i == 1.
			assertEquals(i == 0 ? View.VISIBLE : View.GONE, page.findViewById(R.id.img_group_end).getVisibility());
			assertEquals(i == 0 ? View.VISIBLE : View.GONE, page.findViewById(R.id.layout_more_group).getVisibility());
			if (i == 1)
				assertTrue(shown, shown.endsWith("¥98.00  原价买\n更多拼团\n"));
			Intent list = click(page, buttons[i]);
			assertEquals(GroupListProductActivity.class.getName(), list.getComponent().getClassName());
			// The flag is tested by masking, so other flags on the list intent do not affect the
			// check; the detail page finishes too.
			assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, list.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
			assertTrue(page.isFinishing());
		}
		AppRun.launch(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), GroupListDetailActivity.class).putExtra("hgid", "99"));
		assertEquals("拼团活动不存在", ShadowToast.getTextOfLatestToast()); // 不存在的活动：服务器的话
	}
}
