/*
 * Exercises the shake-to-draw lottery under Robolectric, where setUp installs an accelerometer and
 * a playable sound before each test. The shake helper sends one accelerometer reading to every
 * registered listener. The main test repeats a cycle of shaking, waiting for the result screen,
 * checking it and returning, until the server reports no chances left; it then resets the server
 * to expire the session. Shown points are compared with the server's own member record. The second
 * test launches the result screen directly to check how each prize type is laid out.
 */
package com.evtavio.mobile.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.evtavio.mobile.AppRun;
import com.evtavio.mobile.ui.activities.more.LotteryActivity;
import com.evtavio.mobile.ui.activities.more.LotteryResultActivity;
import com.evtavio.ysc.i5cc.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class MemberLotteryTest {

	@Before
	public void setUp() throws Exception {
		AppRun.freshShop();
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)); // 手机的加速度传感器
		// Each sound reports an 800 ms duration and no preparation delay, so playback can proceed
		// in the test.
		ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(800, 0)); // 手机能播放提示音
	}

	/** 摇动手机：加速度超过阈值 */
	static void shake(LotteryActivity lottery) {
		SensorManager sensors = (SensorManager) lottery.getSystemService(Context.SENSOR_SERVICE);
		// The reading (3, 16, 9) has a magnitude of about 18.6, roughly twice gravity. It goes to
		// the default accelerometer, which is the one setUp added.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 3, 16, 9 }).build());
	}

	static String text(LotteryActivity lottery, int id) {
		return ((TextView) lottery.findViewById(id)).getText().toString();
	}

	/** 会员中心的礼物图标进摇一摇：每摇一次抽奖，显示奖品、积分与剩余机会；机会用完显示服务器的话；会话失效后被要求登录 */
	@Test
	public void memberShakesAndDrawsUntilNoChanceIsLeft() throws Exception {
		String token = AppRun.login().SessionToken;
		MainActivity main = MemberCentreTest.memberCentre();
		main.findViewById(R.id.giftImageView).performClick();
		final LotteryActivity lottery = AppRun.next(main);
		assertEquals("当前可用积分：200", text(lottery, R.id.pointsTextView));
		// Three draws, with left counting the chances that remain after each one: 2, 1, then 0.
		for (int left = 2; left >= 0; left--) {
			shake(lottery);
			AppRun.until(() -> shadowOf(lottery).peekNextStartedActivity() != null);
			// Peeking leaves the intent in place for AppRun.next. The intent is kept so the result
			// can later be delivered back against the same request.
			Intent prize = shadowOf(lottery).peekNextStartedActivity();
			LotteryResultActivity result = AppRun.next(lottery);
			String shown = AppRun.texts(result.getWindow().getDecorView());
			assertTrue(shown, shown.contains(prize.getStringExtra(LotteryResultActivity.INTENT_VALUE) + "\n确定\n"));
			// The expected points come from the server's member JSON, read through a regex on the
			// Points field, so the check holds whatever the draw cost or awarded.
			Matcher points = Pattern.compile("\"Points\":\"(\\d+)\"").matcher(AppRun.post("getMember", "sessionid=" + token));
			assertTrue(points.find());
			assertEquals("当前可用积分：" + points.group(1), text(lottery, R.id.pointsTextView));
			assertEquals("您还有 " + left + " 次机会", text(lottery, R.id.msgTextView));
			result.findViewById(R.id.retryTextView).performClick();
			// Delivering the result screen's result code back to the lottery screen closes this
			// round before the next shake.
			shadowOf(lottery).receiveResult(prize, shadowOf(result).getResultCode(), null);
		}
		shake(lottery);
		// A fourth shake gets the server's refusal as a toast and opens no result screen.
		AppRun.until(() -> "您的抽奖机会已用完".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(lottery).getNextStartedActivity());

		lottery.findViewById(R.id.historyTextView).performClick();
		MemberCentreTest.assertPage(AppRun.next(lottery), "/AppShop/DrawingBox.aspx?SessionId=" + token, "中奖记录");

		ShopServer.reset(); // 会话失效：抽奖时服务器答107，应用回到游客
		shake(lottery);
		AppRun.until(() -> "登录已过期，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
		// The session is now gone in the app as well, so this shake is refused at once, with no
		// wait.
		shake(lottery);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		AppRun.settle();
		assertNull(shadowOf(lottery).getNextStartedActivity());
	}

	/** 奖品按类型显示：2 为中奖（名称与内容），其他只显示内容 */
	@Test
	public void prizeShowsByItsType() throws Exception {
		Intent won = new Intent(RuntimeEnvironment.getApplication(), LotteryResultActivity.class).putExtra(LotteryResultActivity.INTENT_TYPE, 2)
				.putExtra(LotteryResultActivity.INTENT_NAME, "积分大奖").putExtra(LotteryResultActivity.INTENT_VALUE, "50积分");
		assertEquals("恭喜您获得\n积分大奖\n50积分\n确定\n", AppRun.texts(AppRun.launch(won).getWindow().getDecorView()));
		// The copy of won keeps its name extra, yet type 1 shows only the value, so the name must
		// not appear.
		Intent lost = new Intent(won).putExtra(LotteryResultActivity.INTENT_TYPE, 1).putExtra(LotteryResultActivity.INTENT_VALUE, "很遗憾，没有中奖");
		assertEquals("很遗憾，没有中奖\n确定\n", AppRun.texts(AppRun.launch(lost).getWindow().getDecorView()));
	}
}
