/*
 * Holds one navigation entry's name, picture and URL.
 */
package com.evtavio.mobile.entities;

public class NavigateVo {

	public String Name;

	public String Picture;

	public String Url;
}
