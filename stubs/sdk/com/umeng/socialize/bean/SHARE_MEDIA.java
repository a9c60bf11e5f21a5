// Stand-in for Umeng social's SHARE_MEDIA: the share and sign-in platforms the app names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	QQ, WEIXIN, WEIXIN_CIRCLE, QZONE, SINA, TENCENT
}
