// Stand-in for Umeng social's UMSsoHandler: a platform's sign-in handler; keeps its app id and key, connects nowhere.
package com.umeng.socialize.sso;

import android.content.Intent;

public abstract class UMSsoHandler {
	public final String appId;
	public final String appKey;

	protected UMSsoHandler(String appId, String appKey) {
		this.appId = appId;
		this.appKey = appKey;
	}

	public void addToSocialSDK() {
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
