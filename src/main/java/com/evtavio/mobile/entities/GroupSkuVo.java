/*
 * Holds one group-buy SKU's weight, prices, stock figures, thumbnails and member prices. Every
 * field is a string, so callers must parse any numbers they need.
 */
package com.evtavio.mobile.entities;

public class GroupSkuVo {
	
	public String Weight;
	
	public String SalePrice;
	
	public String CostPrice;
	
	public String SKU;
	
	public String Stock;
	
	public String MaxStock;
	
	public String ProductId;
	
	public String WarningStock;
	
	public String FreezeStock;
	
	public String StoreStock;
	
	public String ThumbnailUrl40;
	
	public String ThumbnailUrl410;
	
	public String SkuId;
	
	public String ImageUrl;
	
	public String MemberPrices;
}
