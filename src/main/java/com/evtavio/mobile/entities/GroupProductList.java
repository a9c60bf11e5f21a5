/*
 * Holds one group-buy activity in a list and derives its picture sizes from ActivityImage.
 */
package com.evtavio.mobile.entities;

public class GroupProductList {

	public String ProductId;

	public String ActivityId;

	public String StartTime;

	public String EndTime;

	public String ActivityImage;

	public String FightPrice;

	public String SalePrice;

	public String ProductName;

	public String LimitedHour;

	public String MaxJoinCount;

	public String Status;

	public String StatusText;

	public String MaxCount;

	public String getSmallPicture() {
		// The small and big getters both return ActivityImage unchanged; only the normal size
		// rewrites it.
		return this.ActivityImage;
	}

	public String getNormalPicture() {
		// Replaces each thumbs180/180 with thumbs410/410, so ../thumbs180/180_a.jpg becomes
		// ../thumbs410/410_a.jpg. A null ActivityImage throws NullPointerException.
		return this.ActivityImage.replace("thumbs180/180", "thumbs410/410");
	}

	public String getBigPicture() {
		return this.ActivityImage;
	}
}
