/*
 * Opens the consultation list screen directly and checks its six data rows. It then checks that
 * the more button's menu can go to the member centre on the main screen and that the back button
 * closes the screen.
 */
package com.evtavio.mobile.ui.activities.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.evtavio.mobile.AppRun;
import com.evtavio.mobile.ui.activities.MainActivity;
import com.evtavio.ysc.i5cc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyConsultationActivityTest {

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
	}

	/** 由 intent 打开：6 行占位咨询加页脚；更多按钮弹出导航菜单，返回键关闭 */
	@Test
	public void opensWithListAndBackAndMenuButtons() throws Exception {
		MyConsultationActivity a = AppRun.launch(MyConsultationActivity.class);
		ListView list = (ListView) a.findViewById(R.id.dataListView);
		// Header and footer rows are subtracted, so exactly six data rows are left.
		assertEquals(6, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		// More than six child views are laid out, so at least one row that is not data is on
		// screen as well.
		assertTrue(list.getChildCount() > 6);

		a.findViewById(R.id.imgMore).performClick();
		Application app = RuntimeEnvironment.getApplication();
		// The popup is found through the application's shadow, which records the latest popup
		// shown.
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		AppRun.byText(menu.getContentView(), "会员中心").performClick();
		// The 会员中心 entry starts MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		a.findViewById(R.id.imgBack).performClick();
		assertTrue(a.isFinishing());
	}
}
