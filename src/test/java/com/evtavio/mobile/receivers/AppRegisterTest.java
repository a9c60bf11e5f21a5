/*
 * Checks that the manifest routes the WeChat refresh broadcast to AppRegister and that receiving
 * it registers the app once, as counted by WXAPIFactory.getRegisterAppCalls.
 */
package com.evtavio.mobile.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.List;

import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppRegisterTest {

	/** 微信的刷新广播经清单送到 AppRegister，它向微信替身注册应用 */
	@Test
	public void weChatRefreshBroadcastRegistersTheApp() {
		Intent refresh = new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
		// Querying the package manager shows that the receiver is declared in the manifest rather
		// than registered in code.
		List<ResolveInfo> declared = RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(refresh, 0);
		assertEquals(AppRegister.class.getName(), declared.get(0).activityInfo.name);
		// Only the increase is checked, so calls made before this test do not matter.
		int before = WXAPIFactory.getRegisterAppCalls();
		RuntimeEnvironment.getApplication().sendBroadcast(refresh);
		// Delivery happens on the main looper, so it is idled before counting.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before + 1, WXAPIFactory.getRegisterAppCalls());
	}
}
