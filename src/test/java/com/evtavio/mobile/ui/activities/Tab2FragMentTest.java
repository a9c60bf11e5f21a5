/*
 * Hosts Tab2FragMent alone in a bare FragmentActivity and checks that the card flips between its
 * front and back with a 3D rotation.
 */
package com.evtavio.mobile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.evtavio.mobile.AppRun;
import com.evtavio.mobile.animations.Rotate3dAnimation;
import com.evtavio.ysc.i5cc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Tab2FragMentTest {

	/** 加到界面里：点信息图标，卡片以 3D 翻转换到背面；点背面再翻回正面 */
	@Test
	public void cardFlipsOnTap() throws Exception {
		FragmentActivity host = AppRun.launch(FragmentActivity.class);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Tab2FragMent()).commit();
		// Runs the commit immediately so the fragment's views can be found right after.
		host.getSupportFragmentManager().executePendingTransactions();
		AppRun.tick();
		final View front = host.findViewById(R.id.vip_box_right_rlView), back = host.findViewById(R.id.vip_box_black_rlView);
		View card = host.findViewById(R.id.container_flView);

		host.findViewById(R.id.info_imgView).performClick();
		// The animation is attached at once on click, but the faces swap only later, so the test
		// waits until the back becomes visible.
		assertTrue(card.getAnimation() instanceof Rotate3dAnimation);
		AppRun.until(() -> back.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, front.getVisibility());

		back.performClick();
		AppRun.until(() -> front.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, back.getVisibility());
	}
}
