/*
 * Holds one attribute value in a group-buy product, with its image and stock flag.
 */
package com.evtavio.mobile.entities;

public class GroupAttributeValueVo {
	
	public String ValueId;
	
	public String Value;
	
	public String ImageUrl;
	
	public Boolean hasStock;
	
	public String UseAttributeImage;
}
