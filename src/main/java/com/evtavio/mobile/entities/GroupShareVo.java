/*
 * Holds the id, name, description, image and share URL used to share a group.
 */
package com.evtavio.mobile.entities;

public class GroupShareVo {
	
	public String Id;
	
	public String Name;
	
	public String Desc;
	
	public String Image;
	
	public String ShareUrl;
}
