// Stand-in for Umeng social's UMediaObject: share content that keeps the title, text, image and link it is given.
package com.umeng.socialize.media;

public abstract class UMediaObject {
	public String title;
	public String shareContent;
	public UMImage shareImage;
	public String targetUrl;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public void setShareImage(UMImage shareImage) {
		this.shareImage = shareImage;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}
}
