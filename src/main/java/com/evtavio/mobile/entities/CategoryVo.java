/*
 * Holds one category's id, name, description, picture and child information.
 */
package com.evtavio.mobile.entities;

public class CategoryVo {
	
	public String Cid;
	
	public String Desc;
	
	public boolean HasChildren;
	
	public String Name;
	
	public String Picture;
	
	public String subCategories;
}
