// Stand-in for Umeng social's UMWXHandler: the WeChat handler (friends, or Moments when set to the circle).
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {
	public boolean toCircle;

	public UMWXHandler(Context context, String appId, String appSecret) {
		super(appId, appSecret);
	}

	public void setToCircle(boolean toCircle) {
		this.toCircle = toCircle;
	}
}
