/*
 * Holds one group-buy group as the current user sees it: activity and product details, prices,
 * timing, status texts, whether the user joined or leads it, and its members. productPics and
 * GroupMembers start as empty lists, so they can be read before they are filled, unless null is
 * assigned over them.
 */
package com.evtavio.mobile.entities;

import java.util.ArrayList;
import java.util.List;

public class GroupMemberVo {
	
	public String GroupId;//拼团id
	
	public String ActivityId;//活动id
	
	public String StartTime;
	
	public String ProductId;
	
	public String ProductImage;
	
	public String CreateTime;
	
	public String EndTime;
	
	public String Status;
	
	public String ActivityImage;
	
	public List<String> productPics=new ArrayList<String>();//拼团图片
	
	public String FightPrice;
	
	public String SalePrice;
	
	public ArrayList<MemberListVo> GroupMembers=new ArrayList<MemberListVo>();
	
	public String LimitedHour;
	
	public String MaxJoinCount;
	
	public String GroupStatus;
	
	public String GroupStatusText;
	
	public String StatusText;
	
	public boolean UserIsJoinGroup;//参团
	
	public String ProductName;
	
	public boolean IsGroupMaster;
	
	/**
	 * RemainTime is an int, unlike the string time fields beside it.
	 */
	public int RemainTime;
	
	public String ConsultationCount;
	
	public String ReviewCount;
}
