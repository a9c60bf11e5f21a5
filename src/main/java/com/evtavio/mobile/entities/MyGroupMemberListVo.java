/*
 * Holds one member of the user's group; IsMaster is text, not a boolean.
 */
package com.evtavio.mobile.entities;

public class MyGroupMemberListVo {
	
	public String NickName;
	
	public String UserId;
	
	public String HeadImage;
	
	public String IsMaster;
}
