/*
 * Drives the home tab of MainActivity under Robolectric against the ShopServer test backend. It
 * checks the banners, navigation and product list, pull-to-refresh, link routing by kind,
 * member-only entries, customer chat and daily sign-in. setUp resets the shop with
 * AppRun.freshShop and launches the app before each test, so each test starts as a guest on fresh
 * server data. The click helpers click, call AppRun.settle, then take the next started intent from
 * the Robolectric shadow. That intent is null when the click opened nothing, which several
 * assertions use to show that a click stayed inside main.
 */
package com.evtavio.mobile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evtavio.mobile.AppRun;
import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.ui.activities.group.GroupListProductActivity;
import com.evtavio.mobile.ui.activities.group.MygroupListActivity;
import com.evtavio.mobile.ui.activities.more.LotteryActivity;
import com.evtavio.mobile.ui.activities.products.ProductDetailActivity;
import com.evtavio.mobile.ui.activities.products.ProductOrdersActivity;
import com.evtavio.mobile.ui.activities.products.SearchHistoryActivity;
import com.evtavio.mobile.ui.activities.qrcode.CaptureActivity;
import com.evtavio.mobile.ui.activities.user.UserLoginActivity;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.mobile.widgets.PullToRefreshTest;
import com.evtavio.ysc.i5cc.R;
import com.meiqia.meiqiasdk.activity.MQConversationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class TabHomeFragMentTest {

	/**
	 * Replaced in setUp for each test, so no test reads views or started intents left over from
	 * another.
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
		main = MainActivityTest.launchApp();
	}

	/**
	 * The id is looked up in main's hierarchy and must resolve to a view; if no view has that id,
	 * the overload throws a NullPointerException at performClick.
	 */
	private Intent click(int id) {
		return click(main.findViewById(id));
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each started activity is seen by
	 * one call only. A click that starts nothing returns null.
	 */
	private Intent click(View v) {
		v.performClick();
		AppRun.settle();
		return shadowOf(main).getNextStartedActivity();
	}

	/**
	 * Searches the pager's current child pages for one whose tag equals the link string, e.g.
	 * "page:FightGroupList". Pages the ViewPager has not created as children are not found, and
	 * those give null.
	 */
	private View banner(String url) {
		ViewGroup ads = (ViewGroup) main.findViewById(R.id.ads_vpView);
		for (int i = 0; i < ads.getChildCount(); i++)
			if (url.equals(ads.getChildAt(i).getTag()))
				return ads.getChildAt(i);
		return null;
	}

	/** 首页：轮播、导航、专题、推荐商品；下拉刷新重新取；点商品、搜索栏、扫一扫 */
	@Test
	public void homeShowsServerDataReloadsAndOpensProductSearchScan() throws Exception {
		// Both counts are 2: the pager adapter and the dot row are expected to match the server's
		// banner data.
		assertEquals(2, ((ViewPager) main.findViewById(R.id.ads_vpView)).getAdapter().getCount());
		assertEquals(2, ((ViewGroup) main.findViewById(R.id.dots_llView)).getChildCount());
		ListView list = (ListView) main.findViewById(R.id.lvData);
		// The list text begins with the four navigation labels, so the navigation row comes first,
		// ahead of any product row.
		assertTrue(AppRun.texts(list).startsWith("分类\n购物车\n订单\n摇一摇\n"));
		// 下拉刷新：刷新头等着服务器，应答后收起
		ShopServer.hold(true);
		PullToRefreshTest.drag(list, 10, 300);
		// Only AppRun.tick runs while the server is held, so the refreshing header is read before
		// the reply arrives. Releasing the hold and settling must then put the navigation row back
		// on top.
		AppRun.tick();
		assertTrue(AppRun.texts(list).startsWith("正在刷新..."));
		ShopServer.hold(false);
		AppRun.settle();
		assertTrue(AppRun.texts(list).startsWith("分类\n"));

		list.setSelection(2); // 滑到商品
		AppRun.settle();
		String texts = AppRun.texts(list);
		// After selecting position 2, the first text in the list is a product name followed by a
		// price line starting with ¥.
		assertTrue(texts, texts.startsWith("纯棉圆领T恤\n¥"));

		// findViewById returns the first ly_left in main's hierarchy, here a product cell;
		// AppRun.next must give the product page for that same product.
		main.findViewById(R.id.ly_left).performClick();
		Activity product = AppRun.next(main);
		assertEquals(ProductDetailActivity.class, product.getClass());
		assertTrue(AppRun.texts(product.getWindow().getDecorView()).contains("纯棉圆领T恤"));

		// Search and scan start their activities straight away; the component class of the
		// returned intent identifies each one.
		assertEquals(SearchHistoryActivity.class.getName(), click(R.id.searchButtonView).getComponent().getClassName());
		assertEquals(CaptureActivity.class.getName(), click(R.id.scanButtonView).getComponent().getClassName());
	}

	/** 轮播、导航、专题的链接按种类打开 */
	@Test
	public void linksOpenByKind() throws Exception {
		// tel:// 先问再拨
		assertNull(click(R.id.homeADImageView6));
		// The click itself started nothing. The dialog shows the number, and the call intent
		// appears once its positive button is clicked and the app settles.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("4000000000", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.settle();
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:4000000000", call.getAction() + " " + call.getData());

		// A shop-page link opens WebViewActivity, with ShopServer.BASE plus the path in the webUrl
		// extra.
		Intent web = click(R.id.homeADImageView1);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(ShopServer.BASE + "/AppShop/ProductList.aspx?categoryId=11", web.getStringExtra("webUrl"));

		// page:Category / ShoppingCart / OrderCenter 切换页签
		int[] navs = { R.id.homeNavgateImageView1, R.id.homeNavgateImageView2, R.id.homeNavgateImageView3 };
		// tabs is parallel to navs: navigation image i must switch main to tabs[i] without
		// starting an activity. index_nav_btn_01 then returns to home so the next navigation image
		// is on screen.
		Class<?>[] tabs = { TabCategoryFragMent.class, TabCertFragMent.class, TabUserCenterFragMent.class };
		for (int i = 0; i < 3; i++) {
			assertNull(click(navs[i]));
			assertEquals(tabs[i], MainActivityTest.shownTab(main));
			click(R.id.index_nav_btn_01);
		}

		// This banner is found by its link tag, not an id; its intent carries a title extra next
		// to the component.
		Intent groups = click(banner("page:FightGroupList"));
		assertEquals(GroupListProductActivity.class.getName() + " 拼团", groups.getComponent().getClassName() + " " + groups.getStringExtra("title"));
		Intent mine = click(R.id.homeADImageView4);
		assertEquals(MygroupListActivity.class.getName(), mine.getComponent().getClassName());
		AppRun.launch(mine); // 游客的"我的火拼团"：服务器的话
		assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());

		// 订单列表、摇一摇：游客先登录，会员打开
		int[] memberOnly = { R.id.homeADImageView7, R.id.homeNavgateImageView4 };
		// AppRun.toastGone runs first in each round, so the login toast checked next comes from
		// this click and not from the previous iteration.
		for (int id : memberOnly) {
			AppRun.toastGone();
			assertNull(click(id));
			assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		}
		// After AppRun.login the same two views start their activities, each with an extra equal
		// to the string 0.
		AppRun.login();
		Intent orders = click(R.id.homeADImageView7);
		assertEquals(ProductOrdersActivity.class.getName() + " 0", orders.getComponent().getClassName() + " " + orders.getStringExtra("status"));
		Intent shake = click(R.id.homeNavgateImageView4);
		assertEquals(LotteryActivity.class.getName() + " 0", shake.getComponent().getClassName() + " " + shake.getStringExtra("points"));
	}

	/** 客服（服务器说开着）：游客去登录，会员进美洽 */
	@Test
	public void chatAsksGuestToLogInAndOpensForMember() throws Exception {
		View chat = main.findViewById(R.id.img_mq_service);
		assertEquals(View.VISIBLE, chat.getVisibility());
		// As a guest the chat click starts UserLoginActivity and shows the login toast.
		assertEquals(UserLoginActivity.class.getName(), click(chat).getComponent().getClassName());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		AppRun.login();
		Intent mq = click(chat);
		// With a member logged in, the customizedId extra is 1. Once the member info is cleared
		// but the session is kept, getStringExtra returns null, and the concatenated string reads
		// "... null".
		assertEquals(MQConversationActivity.class.getName() + " 1", mq.getComponent().getClassName() + " " + mq.getStringExtra("customizedId"));
		Preferences.setMemberinfo(null); // 会话还在、会员资料没存下：进美洽，不带会员
		mq = click(chat);
		assertEquals(MQConversationActivity.class.getName() + " null", mq.getComponent().getClassName() + " " + mq.getStringExtra("customizedId"));
	}

	/** 每日签到：游客听服务器的，会员第一次得积分，第二次已签到 */
	@Test
	public void dailySignIn() throws Exception {
		// One toast is stored per click: index 0 as a guest, then AppRun.login runs when i is 1,
		// so indexes 1 and 2 are member clicks.
		String[] toasts = new String[3];
		for (int i = 0; i < 3; i++) {
			if (i == 1)
				AppRun.login();
			click(R.id.signButtonView);
			toasts[i] = ShadowToast.getTextOfLatestToast();
		}
		// The joined string fixes the order: the server's expiry message for the guest, a +5
		// reward on the first member sign-in, and already-signed on the second.
		assertEquals("登录已过期，请重新登录|签到成功！ +5分|你已签到！", String.join("|", toasts));
		// The reward is also checked on the server: getMember for the current session must report
		// 205 points, the seeded 200 plus 5.
		assertTrue(AppRun.post("getMember", "sessionid=" + Preferences.getAccessToken()).contains("\"Points\":\"205\""));
	}
}
