/*
 * Walks UpdateManager through its dialogs on a real MainActivity and records each OnUpdateResult
 * callback as a word in results. A local HttpServer on a free port serves the download; its
 * handler records the requested path and then blocks on a latch, so the forced update can be
 * cancelled while the download still waits for its reply.
 */
package com.evtavio.mobile.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.Button;

import com.evtavio.mobile.AppRun;
import com.evtavio.mobile.ui.activities.MainActivity;
import com.evtavio.ysc.i5cc.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

	/**
	 * Callbacks append in order, so each assert checks both which callbacks fired and their
	 * sequence.
	 */
	private final List<String> results = new ArrayList<String>();

	/** 主界面调用：可选更新“以后再说”，强制更新“立即更新”下载、“取消”关闭界面；无网络时报告 */
	@Test
	public void dialogsReportAndUpdateDownloadsFromTheAddress() throws Exception {
		final List<String> got = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch held = new CountDownLatch(1);
		// Port 0 lets the system pick a free port, read back below to build the apk address.
		HttpServer apk = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		apk.createContext("/", ex -> {
			got.add(ex.getRequestURI().getPath());
			try {
				held.await(); // 下载中途（应答之前）取消
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Reached only once the latch is released in finally; the body is 4096 zero bytes.
			byte[] b = new byte[4096];
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		apk.start();
		AppRun.freshShop();
		MainActivity main = AppRun.launch(MainActivity.class);
		UpdateManager um = new UpdateManager(main);
		um.setOnUpdateResult(new UpdateManager.OnUpdateResult() {
			public void onUpdateCancel() { results.add("cancel"); }
			public void onLateUpdate() { results.add("later"); }
			public void onDownSuccess() { results.add("done"); }
			public void onTeminate() { results.add("stop"); }
			public void onNetworkError() { results.add("network"); }
		});
		um.setTitleMsg("发现新版本");
		um.setUpdateMsg("修复若干问题");
		um.setApkUrl("http://127.0.0.1:" + apk.getAddress().getPort() + "/app.apk");
		try {
			um.setCanUpdate(true);
			um.checkUpdate();
			assertEquals("以后再说", click(DialogInterface.BUTTON_NEGATIVE, "发现新版本"));
			assertEquals("[later]", results.toString());

			um.setCanUpdate(false);
			um.setNeedFocusUpdate(true);
			um.checkUpdate();
			assertEquals("立即更新", click(DialogInterface.BUTTON_POSITIVE, "发现新版本"));
			assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.updateProgress) != null);
			// Waits until the server has the request, so the cancel below hits a download in
			// progress.
			AppRun.until(() -> got.contains("/app.apk"));
			assertEquals("取消", click(DialogInterface.BUTTON_NEGATIVE, "正在下载新版本"));
			assertEquals("[later, stop]", results.toString());

			um.checkUpdate();
			assertEquals("取消", click(DialogInterface.BUTTON_NEGATIVE, "发现新版本"));
			// Cancelling the first dialog of a forced update finishes the main screen.
			assertTrue(main.isFinishing());
			assertEquals("[later, stop, cancel]", results.toString());

			// With no active network, checkUpdate reports a network error and opens no dialog,
			// shown by the unchanged dialog count.
			shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
			int dialogs = ShadowAlertDialog.getShownDialogs().size();
			um.checkUpdate();
			assertEquals("[later, stop, cancel, network]", results.toString());
			assertEquals(dialogs, ShadowAlertDialog.getShownDialogs().size());
		} finally {
			// Releasing the latch lets the blocked handler thread finish before the server stops.
			held.countDown();
			apk.stop(0);
		}
	}

	/** 点最新对话框（标题为 title）的按钮，返回按钮文字 */
	private static String click(int which, String title) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		// The title check makes sure the button belongs to the expected dialog, not an older one.
		assertEquals(title, shadowOf(d).getTitle().toString());
		Button b = d.getButton(which);
		b.performClick();
		// settle lets callbacks posted by the click run before the caller reads results.
		AppRun.settle();
		return b.getText().toString();
	}
}
