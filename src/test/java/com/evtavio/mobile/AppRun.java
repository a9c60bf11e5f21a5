/*
 * Test helpers that drive the app under Robolectric against the local ShopServer. freshShop resets
 * server data, the EventBus and toast state; launch and next open screens while holding server
 * replies until first layout; tick, settle and until move the paused main looper forward together
 * with real time so HTTP threads can finish and post back; login and post talk to the server
 * directly, and texts and byText read what is on screen.
 */
package com.evtavio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.UserInfoVo;
import com.evtavio.mobile.ui.comm.BaseActivity;
import com.evtavio.mobile.ui.comm.BaseFragMent;
import com.evtavio.ysc.i5cc.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import shopserver.ShopServer;

/**
 * 测试辅助：启动服务器替身，等待应答，像用户一样在界面上找字和点击
 */
public final class AppRun {

	/** 启动（或复用）服务器替身，恢复种子数据；EventBus 换新，上个测试的界面不再收到事件；上个测试的提示已消失 */
	public static void freshShop() throws Exception {
		ShopServer.start();
		ShopServer.reset();
		// With the EventBus singleton cleared, the next getDefault builds a fresh bus, dropping
		// subscribers from earlier tests' screens.
		java.lang.reflect.Field f = EventBus.class.getDeclaredField("defaultInstance");
		f.setAccessible(true);
		f.set(null, null);
		toastGone();
	}

	/** 提示已消失（真机上约 2 秒后）：ShadowToast 清空，界面再提示同一句话时重新显示 */
	public static void toastGone() throws Exception {
		ShadowToast.reset();
		// BaseActivity and BaseFragMent keep the last toast text in a static oldMsg and skip
		// repeats of it; clearing it lets the same message show again.
		for (Class<?> c : new Class<?>[] { BaseActivity.class, BaseFragMent.class }) {
			java.lang.reflect.Field f = c.getDeclaredField("oldMsg");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/**
	 * 像手机一样打开界面，等请求都应答完。真机上界面首次布局总在网络应答之前，
	 * 这里打开时先压住服务器的应答，界面布局过后再放行
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) throws Exception {
		// The intent must name an explicit component, as launcher and started-activity intents do.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// Replies stay held while the activity is created and ticked once, so its first layout
		// comes before any reply; finally releases them even if setup throws.
		ShopServer.hold(true);
		T activity;
		try {
			activity = Robolectric.buildActivity(type, intent).setup().get();
			tick();
		} finally {
			ShopServer.hold(false);
		}
		settle();
		return activity;
	}

	/** 打开这个界面 */
	public static <T extends Activity> T launch(Class<T> type) throws Exception {
		return launch(new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** 打开 from 刚启动的界面 */
	public static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null)
			throw new AssertionError("no activity started");
		return launch(intent);
	}

	/** 让主线程走过 20ms（时钟与界面刷新一起前进，如同真机） */
	public static void tick() {
		// idleFor moves the paused looper's clock, and the real sleep gives HTTP threads, which
		// run on wall-clock time, the same 20 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		sleep(20);
	}

	/** 主线程一直走下去，直到没有进行中的请求、应答都已贴回主线程 */
	public static void settle() {
		long end = System.currentTimeMillis() + 15000;
		// Stops after three ticks in a row (about 60 ms) with no thread inside HttpUtil, or after
		// 15 s without failing; idle then runs replies already posted.
		for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end;) {
			tick();
			quiet = requestsInFlight() ? 0 : quiet + 1;
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 主线程一直走下去，直到条件成立 */
	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			// Unlike settle, running out of the 15 s fails the test.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			tick();
		}
	}

	private static boolean requestsInFlight() {
		// A thread counts as busy while any frame on its stack belongs to a class whose name
		// starts with HttpUtil's, nested classes included.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement e : stack)
				if (e.getClassName().startsWith("com.evtavio.mobile.utils.HttpUtil"))
					return true;
		return false;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** 以会员身份登录（同 UserLoginActivity：login 应答存入 Preferences） */
	public static UserInfoVo login(String userName, String password) throws Exception {
		// getUserInfo throws HiDataException if the server rejects the login, so bad credentials
		// fail here.
		UserInfoVo user = DataParser.getUserInfo(post("login", "userName=" + URLEncoder.encode(userName, "UTF-8")
				+ "&password=" + URLEncoder.encode(password, "UTF-8")));
		Preferences.setMemberinfo(user);
		Preferences.setAccessToken(user.SessionToken);
		return user;
	}

	/** 种子会员 zhangsan 登录 */
	public static UserInfoVo login() throws Exception {
		return login("zhangsan", "123456");
	}

	/** 在登录界面输入种子会员 zhangsan 的账号密码，点登录，等应答 */
	public static void signIn(Activity login) {
		((EditText) login.findViewById(R.id.etUserName)).setText("zhangsan");
		((EditText) login.findViewById(R.id.etPassWord)).setText("123456");
		login.findViewById(R.id.btnLogin).performClick();
		settle();
	}

	/** 直接向服务器替身发一个表单请求，返回应答原文 */
	public static String post(String action, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(ShopServer.BASE
				+ "/AppShop/AppShopHandler.ashx?action=" + action).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The \A delimiter makes next() return the whole body; an empty body gives empty text.
			return s.useDelimiter("\\A").hasNext() ? s.next() : "";
		}
	}

	/** 界面上所有可见文字，一行一个 */
	public static String texts(View root) {
		StringBuilder sb = new StringBuilder();
		collect(root, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// Invisible and gone views are skipped with all their children; EditText is a TextView, so
		// typed text is included.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	/** 找到显示这段文字的可见视图 */
	public static View byText(View root, String text) {
		if (root.getVisibility() != View.VISIBLE)
			return null;
		// Whole text must match exactly; the first hit in depth-first order wins.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = byText(((ViewGroup) root).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
