/*
 * Holds one advert's name, picture and target URL as plain public fields.
 */
package com.evtavio.mobile.entities;

public class AdVo {
	
	public String Name;
	
	public String Picture;
	
	public String Url;
}
