/*
 * Delivers push messages through JPushInterface.deliverMessage to the app and checks two effects.
 * Each message is stored as a tMessage row. A MESSAGE_RECEIVED_ACTION broadcast is forwarded to
 * MainActivity only while that activity is resumed. The first message arrives while the main
 * screen is paused and no one is logged in; the second arrives after resume and login. Because of
 * this, both the forwarding and the stored user id differ between the two messages.
 */
package com.evtavio.mobile.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.activeandroid.query.Select;
import com.evtavio.mobile.AppRun;
import com.evtavio.mobile.database.tMessage;
import com.evtavio.mobile.ui.activities.MainActivity;
import com.evtavio.mobile.ui.activities.MainActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JPushReceiverTest {

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
	}

	/**
	 * Counts every broadcast the app has sent with MainActivity's action over the whole test, so
	 * the count is cumulative.
	 */
	private int forwarded(Application app) {
		int n = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (MainActivity.MESSAGE_RECEIVED_ACTION.equals(i.getAction()))
				n++;
		return n;
	}

	/** 推送的消息存下来（会员的或给所有人），主界面在前台时转给它 */
	@Test
	public void pushMessageIsKeptAndForwardedWhileMainIsInFront() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MainActivity main = MainActivityTest.launchApp();
		Instrumentation phone = ShadowInstrumentation.getInstrumentation();
		phone.callActivityOnPause(main); // 主界面退到后台，没有登录
		JPushInterface.deliverMessage(app, "上新", "春装上新", "{\"type\":\"1\",\"url\":\"www.shop.cn\"}");
		AppRun.settle();
		// With the main screen paused, nothing is forwarded.
		assertEquals(0, forwarded(app));

		phone.callActivityOnResume(main);
		AppRun.login();
		JPushInterface.deliverMessage(app, "降价", "手机降价", "{\"type\":\"4\",\"productid\":\"5\"}");
		AppRun.settle();
		// The count is 1, not 2: the first message is not forwarded later on resume.
		assertEquals(1, forwarded(app));
		// The last broadcast sent is taken as the forward; it carries the message text and the
		// extras JSON unchanged.
		Intent forward = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("手机降价 {\"type\":\"4\",\"productid\":\"5\"}",
				forward.getStringExtra(MainActivity.KEY_MESSAGE) + " " + forward.getStringExtra(MainActivity.KEY_EXTRAS));

		// Rows in Id order, which is arrival order: the guest message has userId 0 and the one
		// after login has userId 1, both unread (status 0) with a creation time set.
		List<tMessage> rows = new Select().from(tMessage.class).orderBy("Id").execute();
		StringBuilder got = new StringBuilder();
		for (tMessage m : rows)
			got.append(m.userId).append(' ').append(m.status).append(' ').append(m.title).append(' ').append(m.content).append(' ')
					.append(m.extraData).append(' ').append(m.createdAt != null).append('|');
		assertEquals("0 0 上新 春装上新 {\"type\":\"1\",\"url\":\"www.shop.cn\"} true|1 0 降价 手机降价 {\"type\":\"4\",\"productid\":\"5\"} true|",
				got.toString());
	}
}
