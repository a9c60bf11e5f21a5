// Stand-in for Umeng social's CircleShareContent: the content shared to WeChat Moments.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.UMediaObject;

public class CircleShareContent extends UMediaObject {
}
