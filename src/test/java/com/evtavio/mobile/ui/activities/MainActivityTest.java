/*
 * Tests MainActivity as started from the launcher intent. It covers the home tab showing server
 * products and switching among the four tabs, with their icons changing. It also covers the
 * back-key exit dialog, which finishes every open screen, and the cart badge and push alias and
 * tags, which follow cart events and login state. launchApp and shownTab are public static, so
 * other test classes can reuse them.
 */
package com.evtavio.mobile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.evtavio.mobile.AppRun;
import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.events.CertChangeEvent;
import com.evtavio.ysc.i5cc.R;

import de.greenrobot.event.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Bottom navigation buttons in tab order; index i matches the tab class and icons at the same
	 * index in the tests.
	 */
	private static final int[] BUTTONS = { R.id.index_nav_btn_01, R.id.index_nav_btn_02, R.id.index_nav_btn_03, R.id.index_nav_btn_04 };

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
	}

	public static MainActivity launchApp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		return AppRun.launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	/** 当前显示的页签 */
	public static Class<?> shownTab(MainActivity main) {
		// Asserts that at most one fragment is visible at a time; a null result means none is
		// visible.
		Class<?> shown = null;
		for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments())
			if (f != null && f.isVisible()) {
				assertEquals(null, shown);
				shown = f.getClass();
			}
		return shown;
	}

	static int tabImage(MainActivity main, int i) {
		// The drawable's source resource id tells which icon, normal or selected, is currently
		// set.
		return shadowOf(((ImageView) main.findViewById(BUTTONS[i])).getDrawable()).getCreatedFromResId();
	}

	/** 从清单启动应用：首页显示服务器的商品，四个页签切换，图标跟着变，再次显示的页签刷新 */
	@Test
	public void launchShowsHomeFromServerAndTabsSwitch() throws Exception {
		MainActivity main = launchApp();

		String home = AppRun.texts(main.findViewById(R.id.fragments));
		ListView list = (ListView) main.findViewById(R.id.lvData);
		// Selecting the last row scrolls the list so that the products further down get bound.
		list.setSelection(list.getCount() - 1); // 向下滑到商品
		AppRun.settle();
		home += AppRun.texts(list);
		assertTrue(home, home.contains("摇一摇") && home.contains("智能手机") && home.contains("坚果礼盒"));

		Class<?>[] tabs = { TabHomeFragMent.class, TabCategoryFragMent.class, TabCertFragMent.class, TabUserCenterFragMent.class };
		int[] selected = { R.drawable.btn_index_01_d, R.drawable.btn_index_02_d, R.drawable.btn_index_03_d, R.drawable.btn_index_04_d };
		int[] normal = { R.drawable.btn_index_01, R.drawable.btn_index_02, R.drawable.btn_index_03, R.drawable.btn_index_04 };
		int prev = 0;
		// The order 1, 2, 3, 0 ends back on home; prev tracks the tab just left, so its icon can
		// be checked as reset to normal.
		for (int i : new int[] { 1, 2, 3, 0 }) {
			main.findViewById(BUTTONS[i]).performClick();
			AppRun.settle();
			assertEquals(tabs[i], shownTab(main));
			assertEquals(selected[i], tabImage(main, i));
			assertEquals(normal[prev], tabImage(main, prev));
			prev = i;
		}
		// Back on the home tab, the products show again.
		assertTrue(AppRun.texts(main.findViewById(R.id.fragments)).contains("坚果礼盒"));

		// 会员中心以游客显示过；登录后再显示它，它重新取会员资料
		assertFalse(AppRun.texts(main.findViewById(R.id.fragments)).contains("张三"));
		AppRun.login();
		main.findViewById(BUTTONS[3]).performClick();
		AppRun.settle();
		assertTrue(AppRun.texts(main.findViewById(R.id.fragments)).contains("张三"));
	}

	/** 返回键先问，确定后退出，关掉应用其余打开的界面，不再打开新的 */
	@Test
	public void backAsksThenQuitClosesOpenScreens() throws Exception {
		MainActivity main = launchApp();
		((ListView) main.findViewById(R.id.lvData)).setSelection(2); // 滑到商品，打开一个
		AppRun.settle();
		main.findViewById(R.id.ly_left).performClick();
		Activity product = AppRun.next(main); // 商品页关闭时，主界面不在才打开主界面

		// A single back key press only shows the dialog; nothing finishes yet.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出吗？", shadowOf(dialog).getMessage().toString());
		assertFalse(main.isFinishing() || product.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.settle();
		// Confirming finishes both the main screen and the product screen opened from it.
		assertTrue(main.isFinishing() && product.isFinishing());
		// The product screen, as it closes, must start nothing, including MainActivity.
		assertEquals(null, shadowOf(product).getNextStartedActivity());
	}

	/** 购物车角标随购物车和登录/退出变化；登录/退出时推送别名和标签随会员变 */
	@Test
	public void cartBadgeAndPushAliasFollowLoginAndCart() throws Exception {
		MainActivity main = launchApp();
		View badge = main.findViewById(R.id.certProductCountTextView);
		// Before login, the alias is empty and there are no tags.
		assertEquals("", JPushInterface.getAlias());
		assertTrue(JPushInterface.getTags().isEmpty());
		// A CertChangeEvent posted on the default EventBus updates the badge at once, with no
		// settling needed.
		EventBus.getDefault().post(new CertChangeEvent(3));
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("3", ((TextView) badge).getText().toString());
		EventBus.getDefault().post(new CertChangeEvent(0));
		// A count of 0 hides the badge with INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, badge.getVisibility());

		// 会员中心点名字登录
		main.findViewById(BUTTONS[3]).performClick();
		AppRun.settle();
		main.findViewById(R.id.nameTextView).performClick();
		Activity login = AppRun.next(main);
		AppRun.signIn(login);
		assertTrue(login.isFinishing());
		// After login, the alias and the single tag are both the member id 1.
		assertEquals("1", JPushInterface.getAlias());
		assertEquals(Collections.singleton("1"), JPushInterface.getTags());

		// 看购物车：角标显示件数
		main.findViewById(BUTTONS[2]).performClick();
		AppRun.settle();
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertTrue(Preferences.getCertCount() > 0);
		// The badge shows the cart count stored in Preferences.
		assertEquals("" + Preferences.getCertCount(), ((TextView) badge).getText().toString());

		// 会员中心退出登录
		main.findViewById(BUTTONS[3]).performClick();
		AppRun.settle();
		main.findViewById(R.id.btnExitApp).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.settle();
		// Logging out hides the badge and clears the alias and tags.
		assertEquals(View.INVISIBLE, badge.getVisibility());
		assertEquals("", JPushInterface.getAlias());
		assertTrue(JPushInterface.getTags().isEmpty());
	}
}
