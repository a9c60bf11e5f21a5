/*
 * Holds one SKU's activity price and stock, next to its normal price, stock and bought count.
 */
package com.evtavio.mobile.entities;

public class GroupSkus {

	public String ActivityPrice;
	
	public String ActivityStock;
	
	public String SKU;
	
	public String Weight;
	
	public String Stock;
	
	public String WarningStock;
	
	public String ImageUrl;
	
	public String SkuId;
	
	public String SalePrice;
	
	public String BoughtCount;
}
