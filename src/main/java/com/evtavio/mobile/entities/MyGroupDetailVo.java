/*
 * Holds one group the user joined: activity, group, product and order ids, prices, timing, status
 * texts and members. RemainTime is the only int field, IsGroupMaster is text, and members starts
 * as an empty list.
 */
package com.evtavio.mobile.entities;

import java.util.ArrayList;

public class MyGroupDetailVo {

	public String ActivityId;
	
	public String GroupId;
	
	public String ProductId;
	
	public String ProductName;
	
	public String ProductImage;
	
	public String FightPrice;
	
	public String SalePrice;
	
	public String StartTime;
	
	public String EndTime;
	
	public String CreateTime;
	
	public String LimitedHour;
	
	public String Status;
	
	public String StatusText;
	
	public int RemainTime;
	
	public String GroupStatus;
	
	public String GroupStatusText;
	
	public String IsGroupMaster;
	
	public String MaxJoinCount;
	
	public String ActivityImage;
	
	public String OrderId;
	
	public ArrayList<MyGroupMemberListVo> members=new ArrayList<MyGroupMemberListVo>();
}
