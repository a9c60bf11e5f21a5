/*
 * Holds a sign-in result's status, points and integral as ints.
 */
package com.evtavio.mobile.entities;

public class SignInVo {

	public int Status;
	
	public int Points;
	
	public int Integral;

}
