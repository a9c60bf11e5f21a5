// Stand-in for Umeng social's SocializeEntity: the share entity handed to SnsPostListener (the app reads nothing from it).
package com.umeng.socialize.bean;

public class SocializeEntity {
}
