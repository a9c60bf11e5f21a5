/*
 * Holds one attribute of a group-buy product with its list of values, which starts empty.
 */
package com.evtavio.mobile.entities;

import java.util.ArrayList;

public class GroupSkuItemVo {
	
	public String AttributeId;
	
	public String AttributeName;
	
	public ArrayList<GroupAttributeValueVo> attributeValue=new ArrayList<GroupAttributeValueVo>();
}
