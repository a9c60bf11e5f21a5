// Stand-in for Umeng social's SinaSsoHandler: the Sina Weibo handler.
package com.umeng.socialize.sso;

public class SinaSsoHandler extends UMSsoHandler {
	public SinaSsoHandler() {
		super(null, null);
	}
}
