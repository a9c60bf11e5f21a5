package com.evtavio.mobile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.evtavio.mobile.AppRun;
import com.evtavio.ysc.i5cc.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
	}

	/** 从清单启动应用：首页显示服务器的商品，四个页签切换 */
	@Test
	public void launchShowsHomeFromServerAndTabsSwitch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		MainActivity main = AppRun.launch(launch);

		String home = AppRun.texts(main.findViewById(R.id.fragments));
		ListView list = (ListView) main.findViewById(R.id.lvData);
		list.setSelection(list.getCount() - 1); // 向下滑到商品
		AppRun.settle();
		home += AppRun.texts(list);
		assertTrue(home, home.contains("摇一摇") && home.contains("智能手机") && home.contains("坚果礼盒"));

		Class<?>[] tabs = { TabHomeFragMent.class, TabCategoryFragMent.class, TabCertFragMent.class, TabUserCenterFragMent.class };
		int[] buttons = { R.id.index_nav_btn_01, R.id.index_nav_btn_02, R.id.index_nav_btn_03, R.id.index_nav_btn_04 };
		for (int i : new int[] { 1, 2, 3, 0 }) {
			main.findViewById(buttons[i]).performClick();
			AppRun.settle();
			int shown = 0;
			for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments())
				if (f != null && f.isVisible()) {
					assertEquals(tabs[i], f.getClass());
					shown++;
				}
			assertEquals(1, shown);
		}
		assertTrue(AppRun.texts(main.findViewById(R.id.fragments)).contains("坚果礼盒"));
	}
}
