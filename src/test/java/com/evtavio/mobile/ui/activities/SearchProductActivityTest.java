/*
 * Tests the product results screen, which lays products out two to a row in a list with a
 * pull-to-refresh header and a footer. The first test reaches the screen from the food category,
 * cycles through the four sort tabs, pages to the end with a failed request in between, and opens
 * a product. The second test shows the empty view for a keyword with no match.
 */
package com.evtavio.mobile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evtavio.mobile.AppRun;
import com.evtavio.mobile.ui.activities.products.ProductDetailActivity;
import com.evtavio.mobile.widgets.PullToRefreshTest;
import com.evtavio.ysc.i5cc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class SearchProductActivityTest {

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
	}

	/** 第 row 行（第 0 行是下拉刷新头）左边商品的名称 */
	private static String left(ListView grid, int row) {
		return ((TextView) grid.getChildAt(row).findViewById(R.id.tvTitleLeft)).getText().toString();
	}

	/** 滑到底，再向上推一下 */
	private static void scrollToEnd(ListView grid) {
		grid.setSelection(grid.getCount() - 1);
		AppRun.settle();
		PullToRefreshTest.drag(grid, 300, 100);
	}

	@Test
	public void categoryResultsInTwoColumnsSortPageAndOpenAProduct() throws Exception {
		MainActivity main = AppRun.launch(MainActivity.class);
		TabCategoryFragMentTest.tap(TabCategoryFragMentTest.categoriesTab(main), "食品");
		SearchProductActivity r = AppRun.next(main);
		ListView grid = (ListView) r.findViewById(R.id.gvData);
		assertEquals(5 + 2, grid.getCount()); // 10 件商品 5 行，加刷新头和页脚
		assertEquals("坚果礼盒\n￥98.00\n已售500件\n牛肉干\n¥45.00\n已售80件\n", AppRun.texts(grid.getChildAt(1)));

		int[] tabs = { R.id.tvOrderTime, R.id.tvOrderViews, R.id.tvOrderSales, R.id.tvOrderPrice };
		String[] firsts = { "牛肉干", "土蜂蜜", "海苔脆片", "咖啡豆", "坚果礼盒", "水果果冻", "茶叶礼盒", "芒果干" };
		// i / 2 picks the tab, so each tab is clicked twice. For example, i = 5 is the second
		// click on sales, whose first product is 水果果冻. The loop ends on ascending price, the order
		// the paging below runs in.
		for (int i = 0; i < 8; i++) { // 每个排序：先降序，再点一次升序
			r.findViewById(tabs[i / 2]).performClick();
			AppRun.settle();
			assertEquals(firsts[i], left(grid, 1));
		}

		ShopServer.fail("getProducts"); // 下一页请求失败，再滑到底时重新请求同一页
		scrollToEnd(grid);
		AppRun.settle();
		assertEquals("服务器繁忙，请稍后再试（500）", ShadowToast.getTextOfLatestToast());
		// The failed page leaves the grid at five rows plus header and footer.
		assertEquals(5 + 2, grid.getCount());
		ShopServer.fail(null);
		scrollToEnd(grid); // 价格升序第 2 页只有最贵的一件
		// The loading notice shows before settling, while the request is still outstanding.
		assertEquals("正在加载下一页", ShadowToast.getTextOfLatestToast());
		AppRun.settle();
		assertEquals(6 + 2, grid.getCount());
		grid.setSelection(grid.getCount() - 1);
		AppRun.settle();
		// With the last row on screen, the child before the footer is the new row; its left cell
		// holds the single second-page product.
		assertEquals("茶叶礼盒", left(grid, grid.getChildCount() - 2));
		scrollToEnd(grid);
		assertEquals("已经全部加载完毕", ShadowToast.getTextOfLatestToast());
		assertEquals(6 + 2, grid.getCount());

		grid.setSelection(0);
		AppRun.settle();
		((View) AppRun.byText(grid, "原味薯片").getParent()).performClick(); // 点商品
		Intent product = shadowOf(r).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
		assertEquals("16", product.getStringExtra(ProductDetailActivity.INTENT_PARAM_ID));
	}

	@Test
	public void noResultShowsTheEmptyView() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchProductActivity.class);
		SearchProductActivity r = AppRun.launch(intent.putExtra(SearchProductActivity.INTENT_PARAM_KEYWORD, "没有这种商品"));
		assertEquals(View.VISIBLE, r.findViewById(R.id.layout_empty).getVisibility());
		assertEquals(View.GONE, r.findViewById(R.id.gvData).getVisibility());
	}
}
