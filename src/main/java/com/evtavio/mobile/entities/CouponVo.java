/*
 * Holds one coupon's id, condition text, price, order limit and time text.
 */
package com.evtavio.mobile.entities;

public class CouponVo {
	
	public int Id;

	public String Condition;

	public double Price;

	public double OrderUseLimit;

	public String Time;
}
