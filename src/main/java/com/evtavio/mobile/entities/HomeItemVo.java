/*
 * Holds one home-page category with its products, a list that starts empty.
 */
package com.evtavio.mobile.entities;

import java.util.ArrayList;
import java.util.List;

public class HomeItemVo {
	
	public String Cid;
	
	public String Name;
	
	public List<ProductVo> Products=new ArrayList<ProductVo>();
}
