// Stand-in for Umeng social's UMServiceFactory: a service that records each share and signs in a stand-in account of the chosen platform.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.UMediaObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UMServiceFactory {
	private static List<UMediaObject> sLastShare = new ArrayList<>();
	private static String sAccountId;
	private static String sAccountName;
	private static boolean sAuthError;

	public static UMSocialService getUMSocialService(String descriptor) {
		return new Service();
	}

	/** 最近一次 openShare 时设置的分享内容 (每种一个) */
	public static List<UMediaObject> getLastShare() {
		return sLastShare;
	}

	/** 换一个第三方账号; 传 null 时 id 与昵称由平台名生成 */
	public static void setAccount(String id, String nickname) {
		sAccountId = id;
		sAccountName = nickname;
	}

	/** 测试用：下一次授权出错（onError），之后照常 */
	public static void failNextAuth() {
		sAuthError = true;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static class Service implements UMSocialService {
		private final SocializeConfig config = new SocializeConfig();
		private final Map<Class<?>, UMediaObject> media = new LinkedHashMap<>();

		public SocializeConfig getConfig() {
			return config;
		}

		public void setShareMedia(UMediaObject m) {
			media.put(m.getClass(), m);
		}

		/**
		 * Unlike Umeng, no share panel opens and nothing is sent; the set contents are only
		 * recorded.
		 */
		public void openShare(Activity activity, boolean forceLogin) {
			sLastShare = new ArrayList<>(media.values());
		}

		public void openShare(Activity activity, final SocializeListeners.SnsPostListener listener) {
			openShare(activity, false);
			listener.onStart();
			// Reports code 200 for the first configured platform, or null, instead of a platform
			// the user picked.
			final SHARE_MEDIA platform = config.getPlatforms().isEmpty() ? null : config.getPlatforms().get(0);
			post(() -> listener.onComplete(platform, 200, new SocializeEntity()));
		}

		/**
		 * No sign-in happens. Unless failNextAuth was called, it completes with an id made from
		 * setAccount or from the platform name.
		 */
		public void doOauthVerify(Context context, final SHARE_MEDIA platform, final SocializeListeners.UMAuthListener listener) {
			listener.onStart(platform);
			if (sAuthError) {
				sAuthError = false;
				post(() -> listener.onError(new SocializeException(), platform));
				return;
			}
			final Bundle value = new Bundle();
			value.putString("openid", id(platform));
			value.putString("uid", id(platform));
			post(() -> listener.onComplete(value, platform));
		}

		public void getPlatformInfo(Context context, SHARE_MEDIA platform, final SocializeListeners.UMDataListener listener) {
			listener.onStart();
			String id = id(platform);
			String name = sAccountName != null ? sAccountName : platform.name() + "用户";
			final Map<String, Object> info = new HashMap<>();
			info.put("screen_name", name);
			info.put("nickname", name);
			info.put("profile_image_url", "");
			info.put("headimgurl", "");
			info.put("openid", id);
			info.put("uid", id);
			info.put("unionid", id);
			post(() -> listener.onComplete(200, info));
		}

		private static String id(SHARE_MEDIA platform) {
			return sAccountId != null ? sAccountId : platform.name().toLowerCase(Locale.US) + "_openid";
		}
	}
}
