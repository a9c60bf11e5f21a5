/*
 * Tests the member's favourites screen against ShopServer. It covers paging, including a failed
 * load that can be retried, and opening a product from a row. It also covers edit mode, where
 * selected rows are deleted and the deletion is then verified on the server through a direct
 * Favorites request.
 */
package com.evtavio.mobile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.evtavio.mobile.AppRun;
import com.evtavio.mobile.ui.activities.products.ProductDetailActivity;
import com.evtavio.mobile.ui.activities.user.MyFavoritesActivity;
import com.evtavio.mobile.widgets.PullToRefreshTest;
import com.evtavio.mobile.widgets.TouchCheckBox;
import com.evtavio.ysc.i5cc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class MemberFavoritesTest {

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
	}

	/** 收藏分页列出，点行打开商品；编辑时勾选删除，服务器上随之删除 */
	@Test
	public void favouritesPageOpenAndDeleteTheSelected() throws Exception {
		String token = AppRun.login().SessionToken;
		for (String id : new String[] { "2", "4", "5", "6" }) // 共6个收藏，每页5个
			AppRun.post("AddProductToFavorite", "sessionid=" + token + "&productId=" + id);
		MainActivity main = MemberCentreTest.memberCentre();
		main.findViewById(R.id.myFavoriteView).performClick();
		MyFavoritesActivity favorites = AppRun.next(main);
		ListView list = (ListView) favorites.findViewById(R.id.dataListView);
		assertTrue(AppRun.texts(list).startsWith("坚果礼盒\n¥98.0\n智能手机\n¥1999.0\n"));
		// The adapter count is one more than the favourites shown, here the first page of five.
		assertEquals(1 + 5, list.getAdapter().getCount());
		ShopServer.fail("favorites"); // 下一页请求失败：提示，恢复后滑到底仍能加载
		MemberCentreTest.scrollDown(list);
		// The failed request shows the server-busy toast with status 500 and adds no rows.
		assertEquals("服务器繁忙，请稍后再试（500）", ShadowToast.getTextOfLatestToast());
		assertEquals(1 + 5, list.getAdapter().getCount());
		ShopServer.fail(null);
		// One more upward drag after the failure is needed before scrolling on loads page two.
		PullToRefreshTest.drag(list, list.getHeight() - 10, 10);
		AppRun.settle();
		MemberCentreTest.scrollDown(list);
		// All six favourites are now loaded.
		assertEquals(1 + 6, list.getAdapter().getCount());
		assertTrue(AppRun.texts(list).contains("碎花连衣裙"));

		list.setSelection(0);
		AppRun.settle();
		// The row view sits two parents above the view holding the name text.
		View nuts = (View) AppRun.byText(list, "坚果礼盒").getParent().getParent(); // 坚果礼盒这一行
		// Clicking through the list's item click gives the listener the row's own position and id.
		list.performItemClick(nuts, list.getPositionForView(nuts), list.getItemIdAtPosition(list.getPositionForView(nuts)));
		Intent product = shadowOf(favorites).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
		// The nut gift box row opens product 6.
		assertEquals("6", product.getStringExtra(ProductDetailActivity.INTENT_PARAM_ID));

		TextView edit = (TextView) favorites.findViewById(R.id.editTextView);
		edit.performClick();
		AppRun.settle();
		// Edit mode changes the button text and shows the footer holding the delete button.
		assertEquals("完成", edit.getText().toString());
		assertTrue(favorites.findViewById(R.id.favoriteFooterView).isShown());
		favorites.findViewById(R.id.deleteButtonView).performClick();
		// Delete with nothing selected only shows a toast.
		assertEquals("请先选择要删除的商品", ShadowToast.getTextOfLatestToast());
		CheckBox all = (CheckBox) favorites.findViewById(R.id.selectAllCheckBox);
		all.performClick();
		AppRun.settle();
		// The row is looked up again, since the list rebinds after select all.
		nuts = (View) AppRun.byText(list, "坚果礼盒").getParent().getParent();
		TouchCheckBox first = (TouchCheckBox) nuts.findViewById(R.id.selectedCheckBox);
		assertTrue(first.isShown() && first.isChecked());
		first.performClick(); // 留下坚果礼盒
		// Unchecking any one row also unchecks select all.
		assertFalse(all.isChecked());
		favorites.findViewById(R.id.deleteButtonView).performClick();
		AppRun.settle();
		assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
		// Only the nut gift box remains in the list.
		assertEquals("坚果礼盒\n¥98.0\n", AppRun.texts(list));
		// The server's own favourites list now totals 1, holding product 6.
		assertTrue(AppRun.post("Favorites", "sessionid=" + token).matches(".*\"TotalCount\":1,.*\"ProductId\":\"6\".*"));
	}
}
