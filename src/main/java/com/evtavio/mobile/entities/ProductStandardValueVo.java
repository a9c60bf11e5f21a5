/*
 * Holds one standard value with its stock and image flags, image URL and index.
 */
package com.evtavio.mobile.entities;

public class ProductStandardValueVo {

	public String Id;

	public String Name;

	public Boolean hasStock;

	public Boolean hasImage;

	public String ImageUrl;

	public int Index;
}
