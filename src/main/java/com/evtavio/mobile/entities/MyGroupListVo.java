/*
 * Holds a list of the user's groups, which starts empty, with the total count as text.
 */
package com.evtavio.mobile.entities;

import java.util.ArrayList;

public class MyGroupListVo {
	
	public ArrayList<MyGroupDetailVo> detailList=new ArrayList<MyGroupDetailVo>();
	
	public String RecordTotal;
}
