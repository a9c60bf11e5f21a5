// Stand-in for the WeChat SDK's WXAPIFactory (old package): its IWXAPI registers nothing, answers false and counts the calls.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
	private static int sRegisterAppCalls;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return id -> {
			sRegisterAppCalls++;
			return false;
		};
	}

	/** registerApp 被调用的次数 */
	public static int getRegisterAppCalls() {
		return sRegisterAppCalls;
	}
}
