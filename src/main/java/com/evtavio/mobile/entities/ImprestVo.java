/*
 * Holds one prepaid-balance record: name, time, type code, type name and amount.
 */
package com.evtavio.mobile.entities;

public class ImprestVo {

	public String Name;

	public String HappendAt;

	public int Type;

	public String TypeName;

	public Double Money;
}
