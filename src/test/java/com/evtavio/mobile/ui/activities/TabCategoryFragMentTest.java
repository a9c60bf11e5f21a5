/*
 * Tests the category tab of the main screen and the sub-category screen it opens.
 * openCategoriesTab launches the app and stores it in main, which the tests later use to catch the
 * next started screen, so it must run before any AppRun.next(main). Both tests use the tap helper
 * to click a list row by its text, moving from top categories to children, to products or to a
 * deeper level.
 */
package com.evtavio.mobile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.evtavio.mobile.AppRun;
import com.evtavio.mobile.widgets.PullToRefreshTest;
import com.evtavio.ysc.i5cc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class TabCategoryFragMentTest {

	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
	}

	/** 打开应用，点第二个页签，返回分类列表 */
	private ListView openCategoriesTab() throws Exception {
		main = AppRun.launch(MainActivity.class);
		return categoriesTab(main);
	}

	static ListView categoriesTab(MainActivity main) {
		main.findViewById(R.id.index_nav_btn_02).performClick();
		AppRun.settle();
		// Finds the category fragment among those the manager holds after the tab switch. If there
		// is none, the test fails instead of returning null.
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof TabCategoryFragMent)
				return (ListView) f.getView().findViewById(R.id.lvData);
		throw new AssertionError("no category tab");
	}

	/** 点列表中显示这段文字的那一行 */
	static void tap(ListView list, String text) {
		View v = AppRun.byText(list, text);
		// Climbs from the matched text view to the row that is a direct child of the list, since
		// only that view has an adapter position.
		while (v.getParent() != list)
			v = (View) v.getParent();
		int pos = list.getPositionForView(v);
		list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
		AppRun.settle();
	}

	@Test
	public void tabListsTopCategoriesRefreshesAndOpensChildrenOrProducts() throws Exception {
		ListView list = openCategoriesTab();
		String shown = "服装\n男装 女装\n数码\n手机 耳机\n食品\n零食 礼盒\n";
		assertEquals(shown, AppRun.texts(list));
		// Starts at child 1 to skip the refresh header. Each category row must have its poster
		// image loaded.
		for (int i = 1; i < list.getChildCount(); i++)
			assertNotNull(((android.widget.ImageView) list.getChildAt(i).findViewById(R.id.imgPoster)).getDrawable());

		ShopServer.hold(true); // 应答压住，看得到刷新中
		PullToRefreshTest.drag(list, 10, 300); // 下拉刷新
		assertTrue(AppRun.texts(list).startsWith("正在刷新...\n"));
		ShopServer.hold(false);
		AppRun.settle();
		// Once the held answer is released and settled, the list shows the same three categories
		// and no refreshing text.
		assertEquals(shown, AppRun.texts(list));

		// 服装 opens the sub-category screen titled with its name and listing its children, while 食品
		// opens product results limited to that category.
		tap(list, "服装");
		SubCategoriesActivity sub = AppRun.next(main);
		assertEquals("服装", ((android.widget.TextView) sub.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("男装\n女装\n", AppRun.texts(sub.findViewById(R.id.parentCategoryListView)));

		tap(list, "食品");
		SearchProductActivity products = AppRun.next(main);
		String grid = AppRun.texts(products.findViewById(R.id.gvData));
		assertTrue(grid, grid.contains("坚果礼盒") && !grid.contains("智能手机"));
	}

	@Test
	public void subCategoriesShowChildrenOfSelectedParentAndOpenProductsOrDeeperLevel() throws Exception {
		ListView tab = openCategoriesTab();
		tap(tab, "服装");
		SubCategoriesActivity sub = AppRun.next(main);
		ListView parents = (ListView) sub.findViewById(R.id.parentCategoryListView);
		ListView children = (ListView) sub.findViewById(R.id.childCategoryListView);
		// The children of the first parent, 男装, are listed with an extra 全部 entry first.
		assertEquals("全部\n衬衫\nT恤\n", AppRun.texts(children));

		tap(children, "全部"); // 男装的全部商品
		String grid = AppRun.texts(AppRun.<SearchProductActivity>next(sub).findViewById(R.id.gvData));
		assertTrue(grid, grid.contains("商务长袖衬衫") && grid.contains("纯棉圆领T恤") && !grid.contains("碎花连衣裙"));

		// Choosing another parent replaces the children list in place.
		tap(parents, "女装");
		assertEquals("全部\n连衣裙\n", AppRun.texts(children));
		tap(children, "连衣裙");
		grid = AppRun.texts(AppRun.<SearchProductActivity>next(sub).findViewById(R.id.gvData));
		assertTrue(grid, grid.startsWith("碎花连衣裙\n") && !grid.contains("纯棉圆领T恤"));

		tap(parents, "男装");
		tap(children, "衬衫"); // 有下级：再开一个分类界面
		SubCategoriesActivity deeper = AppRun.next(sub);
		assertEquals("衬衫", ((android.widget.TextView) deeper.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals("长袖衬衫\n短袖衬衫\n", AppRun.texts(deeper.findViewById(R.id.parentCategoryListView)));
	}
}
