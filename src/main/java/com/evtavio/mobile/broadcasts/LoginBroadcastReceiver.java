/*
 * Receives login broadcasts and forwards the outcome to its listener: a RESULT_OK result calls
 * Login, anything else calls Cancel.
 */
package com.evtavio.mobile.broadcasts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LoginBroadcastReceiver extends BroadcastReceiver {

	public static final String ACTION_LOGIN = "com.evtavio.mobile.login";
	public static final String INTENT_LOGIN_RESULT = "result";
	public static final String INTENT_LOGIN_TOKEN = "token";

	private OnLoginListener onLoginListener;

	public LoginBroadcastReceiver(OnLoginListener listener) {
		onLoginListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing result extra defaults to 0, which is not RESULT_OK (-1), so it counts as a
		// cancel.
		int ret = intent.getIntExtra(INTENT_LOGIN_RESULT, 0);
		if (ret == Activity.RESULT_OK) {
			onLoginListener.Login();
		} else {
			onLoginListener.Cancel();
		}
	}

	public interface OnLoginListener {
		public void Login();

		public void Cancel();
	}
}
