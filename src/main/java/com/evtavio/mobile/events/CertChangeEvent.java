/*
 * Carries a positive or zero product count to subscribers such as MainActivity's badge.
 */
package com.evtavio.mobile.events;

public class CertChangeEvent {
	private int productCount;
	
	public CertChangeEvent(int _count){
		productCount=_count;
	}
	
	public int getCount(){
		return productCount;
	}
}
