/*
 * Holds one product question with its answer, product id and URL.
 */
package com.evtavio.mobile.entities;

public class ConsultationVo {

	public String Name;
	
	public String Question;
	
	public String ProductId;
	
	public String Url;
	
	public String Answer;
}
