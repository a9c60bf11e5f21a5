/*
 * Carries the site and app version details, with the Forcible flag. It is Serializable with a
 * fixed serialVersionUID of 1.
 */
package com.evtavio.mobile.entities;

import java.io.Serializable;

public class AppInformationVo implements Serializable{

	private static final long serialVersionUID = 1L;
	
	public String Title;
	
	public String Version;

	public String SiteCode;

	public String AppUrl;
	
	public String Description;
	
	public String splashImage;
	
	public boolean Forcible;
	
}
