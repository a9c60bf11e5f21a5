/*
 * Checks the coupon and promotion screens reached from product pages. Product 1 lists two coupons;
 * the first can be taken once, and a second take is refused by the server. Its promotion line
 * opens an info screen showing only the first promotion. Product 4 has no coupons, so tapping the
 * coupon link shows a toast and starts nothing. The member's coupon count is read back from the
 * shop server using the login's session token.
 */
package com.evtavio.mobile.ui.activities.products;

import static com.evtavio.mobile.ui.activities.products.ProductDetailActivityTest.open;
import static com.evtavio.mobile.ui.activities.products.ProductDetailActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.evtavio.mobile.AppRun;
import com.evtavio.ysc.i5cc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProductCouponActivityTest {

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
	}

	/** 领取优惠券：列出商品的券，领一张成功，再领被服务器拒绝；没有券的商品提示；促销/赠品说明 */
	@Test
	public void listsAndTakesCouponsOnceAndShowsPromotion() throws Exception {
		String token = AppRun.login().SessionToken;
		ProductDetailActivity page = open("1");
		page.findViewById(R.id.getCouponTextView).performClick();
		ProductCouponActivity c = AppRun.next(page);
		RecyclerView list = (RecyclerView) c.findViewById(R.id.dataListView);
		String shown = AppRun.texts(list);
		// There are two laid-out rows, one per coupon; the text checks fix the amount, the
		// spending threshold and the validity range.
		assertEquals(2, list.getChildCount());
		assertTrue(shown, shown.contains("¥10.00\n满100元可用\n2024-01-01至2099-12-31") && shown.contains("¥5.00\n满50元可用"));
		View take = list.getChildAt(0).findViewById(R.id.takeTextView);
		take.performClick();
		AppRun.settle();
		assertEquals("领取成功!", ShadowToast.getTextOfLatestToast());
		// After the take, the member record from the server reports a coupon count of 2.
		assertTrue(AppRun.post("getMember", "sessionId=" + token).contains("\"couponsCount\":\"2\""));
		// Tapping the same row again must bring the server's already-taken message, not a second
		// success.
		take.performClick();
		AppRun.settle();
		assertEquals("您已领取过该优惠券", ShadowToast.getTextOfLatestToast());

		page.findViewById(R.id.preferential1TextView).performClick();
		ProductPreferentialInfoActivity info = AppRun.next(page);
		assertEquals("全场满200元减20元", text(info, R.id.promotionTextView));
		assertEquals(View.GONE, info.findViewById(R.id.preferential2View).getVisibility());

		page = open("4");
		page.findViewById(R.id.getCouponTextView).performClick();
		assertEquals("没有可领取的优惠券", ShadowToast.getTextOfLatestToast());
		// With no coupons, no activity is started at all.
		assertNull(shadowOf(page).getNextStartedActivity());
	}
}
