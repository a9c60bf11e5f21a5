/*
 * Carries a WeChat Pay order result as a return code and a message, both set at construction.
 */
package com.evtavio.mobile.events;

/**
 * 微信支付交易结果事件
 * 
 */
public class WxPayOrderResultEvent {
	private int iRet;
	private String message;
	
	
	public WxPayOrderResultEvent(int _iret,String _message){
		iRet = _iret; 
		message = _message;
	}

	public int GetRetCode(){
		return iRet;
	}
	
	public String GetMessage(){
		return message;
	}

	
}
