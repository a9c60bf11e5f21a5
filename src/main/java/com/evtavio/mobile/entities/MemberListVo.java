/*
 * Holds one group member's user id, head image, nickname and join time.
 */
package com.evtavio.mobile.entities;

public class MemberListVo {

	public String UserId;
	
	public String HeadImage;
	
	public String NickName;
	
	public String JoinTime;
}
