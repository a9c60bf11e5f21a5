/*
 * Holds one points record: name, time, point amount and mark.
 */
package com.evtavio.mobile.entities;

public class PointVo {

	public String Name;

	public String HappendAt;

	public int Point;

	public String Mark;
}
