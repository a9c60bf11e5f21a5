/*
 * Exercises the group-buy screens end to end against ShopServer through AppRun. It covers the
 * public group list opened from a home-page link, the member's own group list opened from the
 * member centre, and the placeholders shown when either list is empty. ShopServer.fail with a
 * request name makes that request fail, and fail(null) is called afterwards, which lets each list
 * test show that a failed page load can be retried. List counts include the pull-to-refresh header
 * and, while more pages remain, a footer row.
 */
package com.evtavio.mobile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.evtavio.mobile.AppRun;
import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.ui.activities.group.GroupListDetailActivity;
import com.evtavio.mobile.ui.activities.group.GroupListProductActivity;
import com.evtavio.mobile.ui.activities.group.MyGroupDetailActivity;
import com.evtavio.mobile.ui.activities.group.MygroupListActivity;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.mobile.widgets.PullToRefreshTest;
import com.evtavio.ysc.i5cc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class GroupBuyTest {

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
	}

	/**
	 * Launches through the launcher intent, as tapping the app icon would.
	 */
	private static MainActivity home() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		return AppRun.launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	/** 首页"火拼团"广告打开拼团列表：每页两个活动，上拉加载下一页，下拉刷新回到第一页，结束/未开始的蒙上，点图片打开活动 */
	@Test
	public void homeLinkOpensGroupListThatPagesRefreshesAndOpensAnActivity() throws Exception {
		MainActivity main = home();
		// The home link is found by its tag, which names the target page, inside the fragments
		// container.
		main.findViewById(R.id.fragments).findViewWithTag("page:FightGroupList").performClick();
		// peek leaves the intent queued for the AppRun.next call that follows.
		Intent started = shadowOf(main).peekNextStartedActivity();
		assertEquals("拼团", started.getStringExtra("title"));
		GroupListProductActivity list = AppRun.next(main);
		ListView lv = (ListView) list.findViewById(R.id.gvData);
		String page1 = AppRun.texts(list.getWindow().getDecorView());
		// The expected texts are view texts joined by newlines, so price, original price and group
		// size each sit on their own line.
		assertTrue(page1, page1.contains("拼团\n更多") && page1.contains("商务长袖衬衫\n¥\n99.00\n  ¥139.00\n3\n人团") && page1.contains("智能手机\n¥\n1799.00"));
		assertEquals(4, lv.getCount()); // 刷新头 + 2 个活动 + 页脚

		ShopServer.fail("fightgroupactivitylist"); // 第二页加载失败，再上拉仍是第二页
		// Dragging from y 400 to y 100 is an upward swipe, which at the end of the list asks for
		// the next page.
		PullToRefreshTest.drag(lv, 400, 100);
		AppRun.settle();
		ShopServer.fail(null);
		// Still 4 rows: the failed page added nothing, and the next drag must ask for page two
		// again.
		assertEquals(4, lv.getCount());
		PullToRefreshTest.drag(lv, 400, 100); // 上拉到底：加载第二页
		AppRun.settle();
		String all = AppRun.texts(lv);
		assertTrue(all, all.contains("坚果礼盒\n¥\n69.00\n  ¥98.00\n5\n人团"));
		// Header, three activities and footer make 5 rows, so page two held one activity.
		assertEquals(5, lv.getCount());
		boolean[] masked = new boolean[3];
		for (int i = 0; i < 3; i++)
			masked[i] = lv.getAdapter().getView(i + 1, null, lv).findViewById(R.id.iv1mask).getVisibility() == View.VISIBLE;
		assertEquals("[false, true, true]", java.util.Arrays.toString(masked));

		// The first downward drag only scrolls back to the top; the second one, made at the top,
		// triggers the refresh.
		PullToRefreshTest.drag(lv, 10, 400); // 滑回顶部
		AppRun.settle();
		PullToRefreshTest.drag(lv, 10, 400); // 下拉刷新
		AppRun.settle();
		// The refresh drops page two, leaving header, two activities and footer.
		assertEquals(4, lv.getCount());

		// Child 1 is the first activity row after the header; its image opens the detail with the
		// activity id passed as hgid.
		lv.getChildAt(1).findViewById(R.id.ivgl11).performClick();
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(GroupListDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1", detail.getStringExtra("hgid"));
	}

	/** 会员中心"我的火拼团"：我的团和状态（进行中剩余时间、成功、失败），每页五个，上拉加载；查看详情、查看订单 */
	@Test
	public void memberCentreOpensMyGroupsWithStatesPagedAndTheirDetailAndOrder() throws Exception {
		AppRun.login();
		MainActivity main = home();
		// The fourth tab is the member centre.
		main.findViewById(R.id.index_nav_btn_04).performClick();
		AppRun.settle();
		main.findViewById(R.id.myHotGroupView).performClick();
		MygroupListActivity mine = AppRun.next(main);
		ListView lv = (ListView) mine.findViewById(R.id.gvData);
		String page1 = AppRun.texts(mine.getWindow().getDecorView());
		// The remaining time is matched as 5\d minutes because it depends on the clock.
		assertTrue(page1, page1.contains("我的火拼团\n") && page1.matches("(?s).*商务长袖衬衫\n¥99.00\n5\\d分钟\n后组团结束\n还差\n1\n人成团\n拼团详情\n查看订单.*"));
		// Five groups on the first page, plus header and footer.
		assertEquals(7, lv.getCount()); // 刷新头 + 5 个团 + 页脚
		String states = "";
		for (int i = 1; i < 6; i++)
			states += AppRun.texts(lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_finish_time)).replaceAll("：.*", "");
		assertEquals("后组团结束\n成团时间\n成团失败\n成团失败\n成团失败\n", states);
		// Every captured log line is checked for the access token.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) // 会话令牌不进系统日志
			assertFalse(item.msg, item.msg.contains(Preferences.getAccessToken()));

		ShopServer.fail("myfightgrouplist"); // 上拉两次到底，第二页加载失败；再上拉仍能加载第二页
		// Two upward drags reach the end while loading fails; the retry below must still fetch
		// page two.
		PullToRefreshTest.drag(lv, 400, 100);
		PullToRefreshTest.drag(lv, 400, 100);
		AppRun.settle();
		ShopServer.fail(null);
		PullToRefreshTest.drag(lv, 400, 100); // 上拉加载第二页
		AppRun.settle();
		assertEquals(7, lv.getCount()); // 刷新头 + 6 个团，已全部加载，页脚去掉
		assertEquals(0, lv.getFooterViewsCount());

		// Position 1 is the first group, whose detail intent carries group id 2 under
		// INTENT_GOURP_ID.
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.tv_group_detail).performClick();
		Intent detail = shadowOf(mine).getNextStartedActivity();
		assertEquals(MyGroupDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("2", detail.getStringExtra(MyGroupDetailActivity.INTENT_GOURP_ID));
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.tv_query_order).performClick();
		Intent order = shadowOf(mine).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), order.getComponent().getClassName());
		// The order opens as a web page whose URL carries the order number and the session id.
		assertTrue(order.getStringExtra("webUrl"), order.getStringExtra("webUrl").contains("/AppShop/MemberOrderDetails.aspx?orderId=202406010004&SessionId="));
	}

	/** 没有拼团活动时列表显示"暂无拼团活动"；没有参加过拼团的会员看到"去火拼"，点它打开拼团列表 */
	@Test
	public void emptyListsShowTheirPlaceholders() throws Exception {
		// Replacing GroupActivities with an empty array empties the public list.
		ShopServer.put("GroupActivities", "[]");
		GroupListProductActivity list = AppRun.launch(GroupListProductActivity.class);
		assertEquals(View.VISIBLE, list.findViewById(R.id.ly_nogroup).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.gvData).getVisibility());

		// Registers a new member with no groups, then logs in as that member.
		AppRun.post("regiester", "userName=new@shop.cn&password=abc123");
		AppRun.login("new@shop.cn", "abc123");
		MygroupListActivity mine = AppRun.launch(MygroupListActivity.class);
		assertTrue(AppRun.texts(mine.getWindow().getDecorView()).contains("您还没有参加火拼团\n去火拼"));
		mine.findViewById(R.id.tv_go_fighting).performClick();
		Intent go = shadowOf(mine).getNextStartedActivity();
		assertEquals(GroupListProductActivity.class.getName(), go.getComponent().getClassName());
		// The placeholder link opens the same list, with the same title, as the home link does.
		assertEquals("拼团", go.getStringExtra("title"));
	}
}
