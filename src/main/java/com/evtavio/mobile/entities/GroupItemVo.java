/*
 * Holds one open group in an activity. RemainTime is an int, while the other times are strings.
 */
package com.evtavio.mobile.entities;

public class GroupItemVo {

	public String FightGroupId;
	
	public String StartTime;
	
	public String EndTime;
	
	public String Status;
	
	public String HeadImage;
	
	public String NickName;
	
	public String NeedJoinNumber;
	
	public String JoinNumber;
	
	public String StatusText;
	
	public String CreateTime;
	
	public int RemainTime;
}
