// Stand-in for Umeng social's QZoneShareContent: the content shared to QZone.
package com.umeng.socialize.media;

public class QZoneShareContent extends UMediaObject {
}
