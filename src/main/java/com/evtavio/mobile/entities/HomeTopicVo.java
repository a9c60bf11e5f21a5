/*
 * Holds one home-page topic's id, name, picture and URL.
 */
package com.evtavio.mobile.entities;

public class HomeTopicVo {
	
	public String Id;
	
	public String Name;
	
	public String Picture;
	
	public String Url;
}
