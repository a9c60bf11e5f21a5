/*
 * Holds a product's list data and derives its picture sizes from Picture.
 */
package com.evtavio.mobile.entities;

public class ProductVo {

	public String Id;

	public String Name;

	public String Desc;

	public String Price;

	public String SaleCount;

	/**
	 * 图片的前缀 ../thumbs180/180_
	 */
	public String Picture;

	public String Url;

	/**
	 * 小图
	 */
	public String getSmallPicture() {
		return this.Picture;
	}

	/**
	 * 普通图
	 */
	public String getNormalPicture() {
		// Rewrites each thumbs180/180 to thumbs410/410, so ../thumbs180/180_a.jpg becomes
		// ../thumbs410/410_a.jpg. A null Picture throws NullPointerException.
		return this.Picture.replace("thumbs180/180", "thumbs410/410");
	}

	/**
	 * 大图
	 */
	public String getBigPicture() {
		return this.Picture;
	}
}
