/*
 * Static store for the session token, the logged-in member and two settings. Values are cached in
 * fields and written through to SharedPreferences on every set. init must run before any setter,
 * since setters use sp; until then the getters return the field defaults. The member object is
 * stored as Java serialization encoded in Base64.
 */
package com.evtavio.mobile.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.evtavio.mobile.entities.UserInfoVo;
import com.evtavio.mobile.utils.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 登录会话和设置，保存在SharedPreferences中，重启后仍然有效
 */
public class Preferences {

	private static final String KEY_TOKEN = "accessToken";
	private static final String KEY_MEMBER = "memberinfo";
	private static final String KEY_CERT_COUNT = "certCount";
	private static final String KEY_MQ = "supportMQService";

	private static SharedPreferences sp;
	/**
	 * Holds this value until init reads the stored one; the default token means not logged in.
	 */
	private static String accessToken = AppUtils.DEFAULT_ACCESS_TOKEN;
	private static UserInfoVo memberinfo;
	private static int certCount;
	private static boolean supportMQService;

	/** 应用启动时调用（HiApplication.onCreate），读出上次保存的值 */
	public static void init(Context context) {
		sp = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		accessToken = sp.getString(KEY_TOKEN, AppUtils.DEFAULT_ACCESS_TOKEN);
		memberinfo = readMember(sp.getString(KEY_MEMBER, null));
		certCount = sp.getInt(KEY_CERT_COUNT, 0);
		supportMQService = sp.getBoolean(KEY_MQ, false);
	}

	public static String getAccessToken() {
		return accessToken;
	}

	public static void setAccessToken(String token) {
		// Passing null logs out by storing the default token rather than null.
		accessToken = token == null ? AppUtils.DEFAULT_ACCESS_TOKEN : token;
		sp.edit().putString(KEY_TOKEN, accessToken).apply();
	}

	/** 已登录的会员，未登录时为null */
	public static UserInfoVo getMemberinfo() {
		return memberinfo;
	}

	public static void setMemberinfo(UserInfoVo user) {
		memberinfo = user;
		// apply writes in the background, but the field is already updated, so reads see the new
		// value at once. A null user makes writeMember return null, and putString with null
		// removes the key.
		sp.edit().putString(KEY_MEMBER, writeMember(user)).apply();
	}

	public static int getCertCount() {
		return certCount;
	}

	public static void setCertCount(int count) {
		certCount = count;
		sp.edit().putInt(KEY_CERT_COUNT, count).apply();
	}

	/** 是否启用美洽客服 */
	public static boolean isSupportMQServcie() {
		return supportMQService;
	}

	public static void setIsSupportMqService(boolean support) {
		supportMQService = support;
		sp.edit().putBoolean(KEY_MQ, support).apply();
	}

	/**
	 * Returns null for null input or when serialization fails, so a failure clears the stored
	 * member.
	 */
	private static String writeMember(UserInfoVo user) {
		if (user == null)
			return null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(user);
			out.close();
			return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Any decoding or class failure yields null, so a bad stored value reads as no member.
	 */
	private static UserInfoVo readMember(String text) {
		if (text == null)
			return null;
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
			return (UserInfoVo) in.readObject();
		} catch (Exception e) {
			return null;
		}
	}
}
