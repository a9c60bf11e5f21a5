/*
 * Exercises the product detail screen against the reset shop. It covers product content and
 * recommendations, the pull-up switch to the web detail page, unknown products, expired sessions,
 * cart and buy-now through the standards screen, the page's own quantity buttons, favourites,
 * Umeng sharing, and the links to web pages, chat and the main screen's cart tab. Every page is
 * opened through open, and text reads a TextView's current text. Login and standards results are
 * fed back to the page by hand with receiveResult. Server state is checked with AppRun.post and
 * the member's session token.
 */
package com.evtavio.mobile.ui.activities.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evtavio.mobile.AppRun;
import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.ui.activities.MainActivity;
import com.evtavio.mobile.ui.activities.TabCertFragMent;
import com.evtavio.mobile.ui.activities.user.UserLoginActivity;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.mobile.widgets.PullToRefreshTest;
import com.evtavio.ysc.i5cc.R;
import com.meiqia.meiqiasdk.activity.MQConversationActivity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.media.UMediaObject;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailActivityTest {

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
	}

	/**
	 * The consultation and coupon tests import this helper too. The product id travels as a string
	 * in the pId extra, e.g. "99" for a product the shop does not have.
	 */
	static ProductDetailActivity open(String pId) throws Exception {
		return AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class).putExtra("pId", pId));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** 会员打开商品页：商品信息、收藏状态、推荐商品；上拉看图文详情，顶部按钮回来 */
	@Test
	public void showsProductRecommendsAndPullsUpToDetail() throws Exception {
		AppRun.login();
		ProductDetailActivity a = open("1");
		String shown = AppRun.texts(a.findViewById(R.id.layout_all));
		// Each expected fragment is checked on its own, with the full rendered text in the failure
		// message.
		for (String s : new String[] { "纯棉圆领T恤", "100%纯棉，透气舒适", "¥53.00", "¥99.00", "销量：120", "运费：¥10.00", "比PC端省2元",
				"推广佣金：¥3.00", "满200减20", "全场满200元减20元", "支持门店自提" })
			assertTrue(s + " in " + shown, shown.contains(s));
		assertEquals("12", text(a, R.id.commentCountTextView));
		assertEquals("0", text(a, R.id.consultationCountTextView));
		// Product 1 has one promotion, so the second promotion line is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.preferential2TextView).getVisibility());
		assertEquals(2, ((ViewPager) a.findViewById(R.id.productImageViewPager)).getAdapter().getCount());
		assertEquals("2", text(a, R.id.totalImageTextView));
		// For the logged-in member, product 1 is already a favourite, so the heart starts
		// selected.
		assertTrue(a.findViewById(R.id.favoriteButtonView).isSelected());

		RecyclerView rv = (RecyclerView) a.findViewById(R.id.recommendedProductsRecyclerView);
		assertEquals(4, rv.getAdapter().getItemCount());
		assertTrue(AppRun.texts(rv).contains("碎花连衣裙"));
		// Tapping the second recommendation opens the dress as a new detail page on top.
		rv.getChildAt(1).performClick();
		ProductDetailActivity other = AppRun.next(a);
		assertEquals("碎花连衣裙", text(other, R.id.titleTextView));

		ScrollView one = (ScrollView) a.findViewById(R.id.scroll_view_one);
		// The first page is scrolled to its end before the drag; the web view must then have
		// loaded product 1's detail page from the shop server.
		one.scrollTo(0, one.getChildAt(0).getHeight());
		final View ops = a.findViewById(R.id.webOperationView);
		PullToRefreshTest.drag(a.findViewById(R.id.scrollViewContainer1), 300, 20);
		AppRun.until(() -> ops.getVisibility() == View.VISIBLE);
		assertEquals(ShopServer.BASE + "/AppShop/ProductDetails.aspx?productId=1",
				shadowOf((WebView) a.findViewById(R.id.detailWebView)).getLastLoadedUrl());
		// The top button goes back to the first page, hiding the detail toolbar again.
		a.findViewById(R.id.toTopImageView).performClick();
		AppRun.until(() -> ops.getVisibility() == View.GONE);
	}

	/** 不存在的商品打开"商品已删除"页；会话过期时先登录，登录后重新加载 */
	@Test
	public void unknownProductAndExpiredSession() throws Exception {
		ProductDetailActivity a = open("99");
		// An unknown id finishes the page and starts MainActivity, and the web page that
		// AppRun.next yields after it shows the deleted-product page.
		assertTrue(a.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		WebViewActivity web = AppRun.next(a);
		assertEquals("商品详情", text(web, R.id.tvTitle));
		assertEquals(ShopServer.BASE + "/Appshop/ProductDelete.aspx", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

		// An access token the fixture server does not know forces the login path with a toast.
		Preferences.setAccessToken("expired-token");
		a = open("3");
		Intent login = shadowOf(a).getNextStartedActivity();
		assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		// No product data has loaded yet, so the title is empty and the promotion and standards
		// taps start nothing.
		assertEquals("", text(a, R.id.titleTextView));
		a.findViewById(R.id.preferential1TextView).performClick(); // 商品未载入：优惠、规格都不打开
		a.findViewById(R.id.standardTextView).performClick();
		assertNull(shadowOf(a).getNextStartedActivity());
		AppRun.login();
		// Feeding the login result back with RESULT_OK makes the page load again, now showing
		// product 3 and its gift promotion.
		shadowOf(a).receiveResult(login, Activity.RESULT_OK, new Intent());
		AppRun.settle();
		assertEquals("碎花连衣裙", text(a, R.id.titleTextView));
		assertTrue(AppRun.texts(a.findViewById(R.id.layout_all)).contains("赠送腰带一条"));
	}

	/** 加入购物车：先选规格，服务器购物车多一行，主界面购物车角标显示行数，提示成功；已选规格时立即购买打开订单页 */
	@Test
	public void addToCartThenBuyNow() throws Exception {
		String token = AppRun.login().SessionToken;
		MainActivity main = AppRun.launch(MainActivity.class);
		ProductDetailActivity a = open("1");
		a.findViewById(R.id.addToCertButton).performClick();
		ProductStandardsActivity s = AppRun.next(a);
		// Colour and size are picked and submitted, then the standards screen's result is replayed
		// into the product page to trigger the add.
		AppRun.byText(s.getWindow().getDecorView(), "白色").performClick();
		AppRun.byText(s.getWindow().getDecorView(), "M").performClick();
		s.findViewById(R.id.submitTextView).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		AppRun.settle();
		assertEquals("成功加入购物车", ShadowToast.getTextOfLatestToast());
		// The server cart now holds the selected SKU.
		assertTrue(AppRun.post("getShoppingCart", "sessionId=" + token).contains("\"SkuId\":\"1_12_21\""));
		assertEquals(View.VISIBLE, main.findViewById(R.id.certProductCountTextView).getVisibility());
		// The badge on the main screen shows the number of cart rows, 3 after this add.
		assertEquals("3", text(main, R.id.certProductCountTextView));

		// With a SKU already chosen, buy-now goes straight to the order page, and its URL carries
		// the SKU, the session and an amount of 1.
		a.findViewById(R.id.buyNowTextView).performClick();
		WebViewActivity web = AppRun.next(a);
		assertEquals("确认订单", text(web, R.id.tvTitle));
		assertEquals(ShopServer.BASE + "/appshop/SubmmitOrder.aspx?from=signBuy&productSku=1_12_21&SessionId=" + token + "&buyAmount=1",
				shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	/** 商品页自己的数量按钮：选的数量带到规格页，不少于1 */
	@Test
	public void quantityButtonsChangeTheNumber() throws Exception {
		ProductDetailActivity a = open("3");
		// Starting from 1, two raises and one reduce give 2, which is passed to the standards
		// screen as its stock extra. Three more reduces stop at 1.
		a.findViewById(R.id.raiseStockButton).performClick();
		a.findViewById(R.id.raiseStockButton).performClick();
		a.findViewById(R.id.reduceStockButton).performClick();
		assertEquals("2", text(a, R.id.stockEditText));
		a.findViewById(R.id.buyNowTextView).performClick();
		assertEquals("2", shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra(ProductStandardsActivity.INTENT_PARAM_STOCK));
		for (int i = 0; i < 3; i++)
			a.findViewById(R.id.reduceStockButton).performClick();
		assertEquals("1", text(a, R.id.stockEditText));
	}

	/** 收藏：游客点心形先去登录，登录后页面重新加载；会员点一下收藏、再点取消，各有提示 */
	@Test
	public void favouriteOnAndOff() throws Exception {
		ProductDetailActivity a = open("6");
		RecyclerView rv = (RecyclerView) a.findViewById(R.id.recommendedProductsRecyclerView);
		// Recommendations are counted before the reload that login triggers, which must not append
		// a second copy of them.
		int recommended = rv.getAdapter().getItemCount();
		View heart = a.findViewById(R.id.favoriteButtonView);
		heart.performClick();
		AppRun.settle();
		Intent login = shadowOf(a).getNextStartedActivity();
		assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		// The session token from this login builds the favourites query used below.
		String favorites = "pageIndex=1&sessionId=" + AppRun.login().SessionToken;
		shadowOf(a).receiveResult(login, Activity.RESULT_OK, new Intent());
		AppRun.settle();
		assertTrue(recommended > 0);
		assertEquals(recommended, rv.getAdapter().getItemCount()); // 重新加载后推荐商品不重复

		heart.performClick();
		AppRun.settle();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertTrue(heart.isSelected());
		// Favourites page 1 on the server lists product 6 after the first tap and no longer lists
		// it after the second.
		assertTrue(AppRun.post("Favorites", favorites).contains("\"ProductId\":\"6\""));
		heart.performClick();
		AppRun.settle();
		assertEquals("取消收藏成功", ShadowToast.getTextOfLatestToast());
		assertFalse(heart.isSelected());
		assertFalse(AppRun.post("Favorites", favorites).contains("\"ProductId\":\"6\""));
	}

	/** 分享：名称、描述、首图和商品地址交给友盟；会员分享的地址带推荐人编号 */
	@Test
	public void shareHandsProductToUmeng() throws Exception {
		ProductDetailActivity a = open("3");
		String url = ShopServer.BASE + "/WapShop/ProductDetails.aspx?productId=3";
		// The first pass runs as a guest and the second after login; the login at the end of each
		// pass makes the second target carry ReferralUserId=1.
		for (String target : new String[] { url, url + "&ReferralUserId=1" }) {
			a.findViewById(R.id.shareButtonView).performClick();
			// The first share entry is the WeChat one. Its description is the product text
			// followed by the target URL, and every entry shares that same target.
			UMediaObject wx = UMServiceFactory.getLastShare().get(0);
			assertTrue(wx instanceof WeiXinShareContent);
			assertEquals("碎花连衣裙", wx.title);
			assertEquals("夏季新款" + target, wx.shareContent);
			assertEquals(ShopServer.BASE + "/Storage/product/3a.jpg", wx.shareImage.url);
			for (UMediaObject m : UMServiceFactory.getLastShare())
				assertEquals(target, m.targetUrl);
			AppRun.login();
		}
	}

	/** 商品页的链接：门店、评价、咨询打开网页；客服：游客去登录，会员打开美洽；购物车按钮回到主界面的购物车页签 */
	@Test
	public void linksOpenWebPagesChatAndCartTab() throws Exception {
		MainActivity main = AppRun.launch(MainActivity.class);
		ProductDetailActivity a = open("1");
		// The consult link ends in an empty SessionId= because no member is logged in yet; the
		// store link passes no title extra.
		String consult = ShopServer.BASE + "/appshop/ProductConsultations.aspx?ProductId=1&SessionId=";
		String[][] expected = { { null, ShopServer.BASE + "/AppShop/StoreList.aspx?productId=1" }, { "商品评论", ShopServer.BASE + "/AppShop/ProductReview.aspx?productId=1" },
				{ "商品咨询", consult } };
		int[] links = { R.id.viewStoreTextView, R.id.commentTextView, R.id.consultTextView };
		for (int i = 0; i < links.length; i++) {
			a.findViewById(links[i]).performClick();
			Intent web = shadowOf(a).getNextStartedActivity();
			assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
			assertEquals(expected[i][0], web.getStringExtra("webTitle"));
			assertEquals(expected[i][1], web.getStringExtra("webUrl"));
		}

		// Chat needs a login: a guest is sent to the login screen with a toast, while a member
		// gets the chat screen showing the member's name.
		View chat = a.findViewById(R.id.img_console);
		assertEquals(View.VISIBLE, chat.getVisibility());
		chat.performClick();
		assertEquals(UserLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		AppRun.login();
		chat.performClick();
		Activity mq = AppRun.next(a);
		assertEquals(MQConversationActivity.class, mq.getClass());
		assertTrue(AppRun.texts(mq.getWindow().getDecorView()).contains("张三"));

		a.findViewById(R.id.goCertButtonView).performClick();
		Intent home = shadowOf(a).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		Instrumentation ins = new Instrumentation(); // 系统把 intent 交给已在运行的主界面
		// Pause, new intent and resume mimic the running main screen receiving the intent, so its
		// new-intent handling can switch tabs.
		ins.callActivityOnPause(main);
		ins.callActivityOnNewIntent(main, home);
		ins.callActivityOnResume(main);
		AppRun.settle();
		// The cart tab is the fragment tagged page3 and must be visible, with the home fragment
		// page1 hidden.
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("page3") instanceof TabCertFragMent);
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("page3").isVisible());
		assertFalse(main.getSupportFragmentManager().findFragmentByTag("page1").isVisible());
	}
}
