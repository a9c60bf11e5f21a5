// Stand-in for JPush's JPushInterface: keeps the alias and tags, and broadcasts a handed message to the app as JPush does.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

public class JPushInterface {
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

	private static String sAlias;
	private static Set<String> sTags;

	/**
	 * Keeps the values only in memory and always reports code 0 on the main thread. JPush sends
	 * them to its service, which can return errors.
	 */
	public static void setAliasAndTags(Context context, final String alias, final Set<String> tags, final TagAliasCallback callback) {
		sAlias = alias;
		sTags = tags;
		new Handler(Looper.getMainLooper()).post(() -> callback.gotResult(0, alias, tags));
	}

	public static String getAlias() {
		return sAlias;
	}

	public static Set<String> getTags() {
		return sTags;
	}

	/** 投递一条自定义消息给应用 (extra 为 JSON 字符串) */
	public static void deliverMessage(Context context, String title, String message, String extra) {
		context.sendBroadcast(new Intent(ACTION_MESSAGE_RECEIVED).setPackage(context.getPackageName())
				.putExtra(EXTRA_TITLE, title).putExtra(EXTRA_MESSAGE, message).putExtra(EXTRA_EXTRA, extra));
	}
}
