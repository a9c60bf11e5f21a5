/*
 * Robolectric tests that drive the spec-picker screen from the product detail page, against a shop
 * reset before each test with a member logged in. The first test picks spec values and checks that
 * price, stock and picture follow each choice and that quantity stays within range. It then hands
 * the picker's result intent back to the detail page and reopens the picker to see the choice
 * preselected. The second test launches the picker directly with absent or unparsable content and
 * expects it to close. value finds a spec value by its label inside the standards container, and
 * picture reads the URI the image loader holds for the poster view.
 */
package com.evtavio.mobile.ui.activities.products;

import static com.evtavio.mobile.ui.activities.products.ProductDetailActivityTest.open;
import static com.evtavio.mobile.ui.activities.products.ProductDetailActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.evtavio.mobile.AppRun;
import com.evtavio.ysc.i5cc.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class ProductStandardsActivityTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each one starts from the same shop data and then logs in.
		AppRun.freshShop();
		AppRun.login();
	}

	private static View value(Activity a, String name) {
		return AppRun.byText(a.findViewById(R.id.standardsContainerView), name);
	}

	private static String picture(Activity a) {
		// Tests compare only the start of this URI, so anything the loader appends after the image
		// path does not matter.
		return ImageLoader.getInstance().getLoadingUriForView(new ImageViewAware((android.widget.ImageView) a.findViewById(R.id.poterImageView)));
	}

	/** 已选规格 → 选规格：无货的值不可选，价格、库存、图片跟随选择，数量在1与库存之间，选全才能确定；结果回到商品页，再打开时预选 */
	@Test
	public void choosesSpecAndQuantityAndHandsTheSkuBack() throws Exception {
		ProductDetailActivity page = open("1");
		page.findViewById(R.id.standardTextView).performClick();
		ProductStandardsActivity s = AppRun.next(page);
		// When the picker is opened from the spec row, the submit button is hidden and buy-now is
		// used instead.
		assertEquals(View.GONE, s.findViewById(R.id.submitTextView).getVisibility());
		assertEquals("¥53.00", text(s, R.id.priceTextView));
		assertEquals("库存：18", text(s, R.id.stockTextView));

		// Choosing red alone shows red's stock of 10, and it disables L, which has no stock in
		// red.
		value(s, "红色").performClick();
		assertFalse(value(s, "L").isEnabled());
		assertEquals("库存：10", text(s, R.id.stockTextView));
		assertTrue(picture(s).startsWith(ShopServer.BASE + "/Storage/product/1red.jpg"));
		// Switching to white enables L again and shows white's stock of 8.
		value(s, "白色").performClick();
		assertTrue(value(s, "L").isEnabled());
		assertEquals("库存：8", text(s, R.id.stockTextView));
		// Only the colour has been chosen, so buy-now is refused with a toast and the screen stays
		// open.
		s.findViewById(R.id.buyNowTextView).performClick();
		assertEquals("请选择商品规格", ShadowToast.getTextOfLatestToast());
		assertFalse(s.isFinishing());

		value(s, "L").performClick();
		assertEquals("¥53.00", text(s, R.id.priceTextView));
		assertEquals("库存：3", text(s, R.id.stockTextView));
		EditText qty = (EditText) s.findViewById(R.id.stockEditText);
		// From 1, four raises would reach 5, but the quantity stops at the stock of 3.
		for (int i = 0; i < 4; i++)
			s.findViewById(R.id.raiseStockButton).performClick();
		assertEquals("3", qty.getText().toString());
		// A typed value of 9 is above the stock, so the field falls back to 3.
		qty.setText("9");
		assertEquals("3", qty.getText().toString());
		// Four reductions from 3 stop at 1, the lower bound.
		for (int i = 0; i < 4; i++)
			s.findViewById(R.id.reduceStockButton).performClick();
		assertEquals("1", qty.getText().toString());
		// One raise takes the quantity from 1 to 2, which is the amount checked on the detail page
		// below.
		s.findViewById(R.id.raiseStockButton).performClick();
		s.findViewById(R.id.buyNowTextView).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());

		// Robolectric does not route a finished activity's result back, so the request intent and
		// the picker's result are delivered by hand.
		shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(s).getResultIntent());
		assertEquals("已选：白色 L  × 2", text(page, R.id.standardTextView));
		assertEquals("2", text(page, R.id.stockEditText));
		// Handling the result also starts the order page, whose URL must carry the chosen SKU id
		// and an amount of 2.
		Intent order = shadowOf(page).getNextStartedActivity();
		assertTrue(order.getStringExtra("webUrl"), order.getStringExtra("webUrl").contains("SubmmitOrder.aspx?from=signBuy&productSku=1_12_22&")
				&& order.getStringExtra("webUrl").endsWith("&buyAmount=2"));

		// When the picker is reopened, the earlier choice comes back: white L with stock 3 and
		// quantity 2.
		page.findViewById(R.id.standardTextView).performClick();
		s = AppRun.next(page);
		assertEquals("库存：3", text(s, R.id.stockTextView));
		assertEquals("2", ((EditText) s.findViewById(R.id.stockEditText)).getText().toString());

		// Product 4 has no specs and no stock, so the value controls are hidden and submitting
		// reports the lack of stock.
		page = open("4"); // 无规格、无库存
		page.findViewById(R.id.buyNowTextView).performClick();
		s = AppRun.next(page);
		assertEquals(View.GONE, s.findViewById(R.id.operationView).getVisibility());
		s.findViewById(R.id.submitTextView).performClick();
		assertEquals("库存不足", ShadowToast.getTextOfLatestToast());
	}

	/** 商品内容缺失，或建界面时出错：提示后关闭 */
	@Test
	public void missingOrBadContentClosesTheScreen() throws Exception {
		// Two kinds of bad content are tried: no content at all, and content whose Price is an
		// empty string. Both must end in the same parse-error toast.
		for (String content : new String[] { null, "{\"Result\":{\"Price\":\"\"}}" }) {
			// Clears the previous toast so the assertion below sees the toast from this round
			// only.
			AppRun.toastGone();
			ProductStandardsActivity s = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), ProductStandardsActivity.class)
					.putExtra(ProductStandardsActivity.INTENT_PARAM_CONTENT, content).putExtra(ProductStandardsActivity.INTENT_PARAM_SKU_ID, "")
					.putExtra(ProductStandardsActivity.INTENT_PARAM_TYPE, 1));
			assertTrue(content, s.isFinishing());
			assertEquals("数据解析错误", ShadowToast.getTextOfLatestToast());
		}
	}
}
