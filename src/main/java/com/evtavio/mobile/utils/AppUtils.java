/*
 * Small static helpers for the login check, the app version name, the screen size and the network
 * state.
 */
package com.evtavio.mobile.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evtavio.mobile.app.Preferences;

public class AppUtils {

	/** 未登录时的会话标识 */
	public static final String DEFAULT_ACCESS_TOKEN = "";

	/** 是否已登录 */
	public static boolean IsValidAccessToken() {
		// Logged in means the stored token differs from the default;
		// Preferences.setAccessToken(null) restores the default.
		return !DEFAULT_ACCESS_TOKEN.equals(Preferences.getAccessToken());
	}

	public static String GetVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Returns an empty name if the package lookup fails.
			return "";
		}
	}

	/** 屏幕尺寸（像素），x为宽度 */
	public static Point getScreenWidth(Activity activity) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network, info is null and the result is false.
		return info != null && info.isConnected();
	}
}
