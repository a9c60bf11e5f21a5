/*
 * Checks that LoginBroadcastReceiver, registered at runtime for ACTION_LOGIN, turns the
 * INTENT_LOGIN_RESULT extra into listener calls: RESULT_OK calls Login, and any other value,
 * including a missing extra, calls Cancel.
 */
package com.evtavio.mobile.broadcasts;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginBroadcastReceiverTest {

	@Test
	public void okCallsLoginAndAnyOtherResultCancel() {
		// Each callback appends one letter, so both the number and the order of calls can be
		// checked as a single string.
		final StringBuilder calls = new StringBuilder();
		Context context = RuntimeEnvironment.getApplication();
		context.registerReceiver(new LoginBroadcastReceiver(new LoginBroadcastReceiver.OnLoginListener() {
			public void Login() { calls.append("L"); }
			public void Cancel() { calls.append("C"); }
		}), new IntentFilter(LoginBroadcastReceiver.ACTION_LOGIN), Context.RECEIVER_NOT_EXPORTED);

		context.sendBroadcast(new Intent(LoginBroadcastReceiver.ACTION_LOGIN)
				.putExtra(LoginBroadcastReceiver.INTENT_LOGIN_RESULT, Activity.RESULT_OK));
		context.sendBroadcast(new Intent(LoginBroadcastReceiver.ACTION_LOGIN)
				.putExtra(LoginBroadcastReceiver.INTENT_LOGIN_RESULT, Activity.RESULT_CANCELED));
		// This broadcast carries no result extra at all and is expected to produce the third C.
		context.sendBroadcast(new Intent(LoginBroadcastReceiver.ACTION_LOGIN));
		// Broadcasts are delivered on the main looper, so it must be idled before the assertion,
		// or calls would still be empty.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("LCC", calls.toString());
	}
}
