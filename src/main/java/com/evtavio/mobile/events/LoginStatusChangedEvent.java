/*
 * Holds a login flag that MainActivity receives to refresh push tags and its badge.
 */
package com.evtavio.mobile.events;

public class LoginStatusChangedEvent {
	private Boolean isLogined;
	
	public LoginStatusChangedEvent(Boolean _isLogined){
		isLogined = _isLogined;	
	}
	
	public Boolean IsLogined(){
		return isLogined;
	}
}
