/*
 * Holds a group-buy activity's product, timing, price and status fields. productInfo and
 * groupItems start as empty objects, so they are non-null until overwritten.
 */
package com.evtavio.mobile.entities;

import java.util.ArrayList;

public class GroupDetailVo {
	
	public String StartTime;
	
	public String ProductId;
	
	public String ProductName;
	
	public String EndTime;
	
	public String Status;
	
	public String MaxCount;
	
	public String ActivityImage;
	
	public String FightPrice;
	
	public String SalePrice;
	
	public String GroupCounts;
	
	public String LimitedHour;
	
	public String MaxJoinCount;
	
	public String ActivityId;
	
	public String RemainTime;
	
	public String StatusText;
	
	public GroupProductInfoVo productInfo=new GroupProductInfoVo();
	
	public ArrayList<GroupItemVo> groupItems=new ArrayList<GroupItemVo>();
}
