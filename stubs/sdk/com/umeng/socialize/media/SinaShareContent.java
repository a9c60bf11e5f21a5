// Stand-in for Umeng social's SinaShareContent: the content shared to Sina.
package com.umeng.socialize.media;

public class SinaShareContent extends UMediaObject {
}
