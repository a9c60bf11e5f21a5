/*
 * Opens the product-review activity first as a guest and then as a logged-in member, checking the
 * request made on open, the more-menu toggle and the back button. The guest launch must show the
 * session-invalid toast and start the login screen. ShadowToast is reset between the two launches
 * so the member's null check only sees toasts from its own launch.
 */
package com.evtavio.mobile.ui.activities.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.PopupWindow;

import com.evtavio.mobile.AppRun;
import com.evtavio.mobile.ui.activities.user.UserLoginActivity;
import com.evtavio.ysc.i5cc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DiscussProductActivityTest {

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
	}

	/** 打开即请求会员订单：会员无提示；游客得 107 提示并打开登录页；返回与更多按钮 */
	@Test
	public void requestsOrdersOnOpenAndBackAndMenuWork() throws Exception {
		DiscussProductActivity guest = AppRun.launch(DiscussProductActivity.class);
		assertEquals("用户信息失效，请先登录", ShadowToast.getTextOfLatestToast());
		assertEquals(UserLoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
		ShadowToast.reset();

		AppRun.login();
		DiscussProductActivity a = AppRun.launch(DiscussProductActivity.class);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(AppRun.texts(a.getWindow().getDecorView()).contains("商品评价"));

		a.findViewById(R.id.imgMore).performClick();
		Application app = RuntimeEnvironment.getApplication();
		// The menu is the latest PopupWindow recorded by the application shadow; a second tap on
		// the same button must dismiss it.
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		a.findViewById(R.id.imgMore).performClick();
		assertTrue(!menu.isShowing());

		a.findViewById(R.id.imgBack).performClick();
		// Back only has to finish the activity.
		assertTrue(a.isFinishing());
	}
}
