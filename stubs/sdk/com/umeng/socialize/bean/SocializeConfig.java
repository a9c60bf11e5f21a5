// Stand-in for Umeng social's SocializeConfig: keeps the platforms offered for sharing and the SSO handler.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SocializeConfig {
	private final List<SHARE_MEDIA> platforms = new ArrayList<>(Arrays.asList(SHARE_MEDIA.values()));
	private UMSsoHandler ssoHandler;

	public void removePlatform(SHARE_MEDIA... media) {
		platforms.removeAll(Arrays.asList(media));
	}

	public void setPlatforms(SHARE_MEDIA... media) {
		platforms.clear();
		platforms.addAll(Arrays.asList(media));
	}

	public List<SHARE_MEDIA> getPlatforms() {
		return platforms;
	}

	public void setSsoHandler(UMSsoHandler handler) {
		ssoHandler = handler;
	}

	/**
	 * requestCode is ignored, and only the last handler set is kept, unlike Umeng's handlers keyed
	 * per request code.
	 */
	public UMSsoHandler getSsoHandler(int requestCode) {
		return ssoHandler;
	}
}
