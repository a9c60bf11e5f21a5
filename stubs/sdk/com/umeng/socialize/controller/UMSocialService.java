// Stand-in for Umeng social's UMSocialService: the share and third-party sign-in service the app calls.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMediaObject;

/**
 * Declares only the few methods the app calls; Umeng's interface has many more.
 */
public interface UMSocialService {
	SocializeConfig getConfig();

	void setShareMedia(UMediaObject media);

	void openShare(Activity activity, boolean forceLogin);

	void openShare(Activity activity, SocializeListeners.SnsPostListener listener);

	void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener);

	void getPlatformInfo(Context context, SHARE_MEDIA platform, SocializeListeners.UMDataListener listener);
}
