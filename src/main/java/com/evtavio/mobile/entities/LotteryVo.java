/*
 * Holds one lottery record: name, content, times, integral and type code.
 */
package com.evtavio.mobile.entities;

public class LotteryVo {

	public String Name;
	public String Content;
	public String Times;
	public String Integral;
	public int Type;
}
