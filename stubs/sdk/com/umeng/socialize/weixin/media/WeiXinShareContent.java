// Stand-in for Umeng social's WeiXinShareContent: the content shared to WeChat friends.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.UMediaObject;

public class WeiXinShareContent extends UMediaObject {
}
