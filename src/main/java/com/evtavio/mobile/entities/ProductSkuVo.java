/*
 * Holds one SKU's id, sale and cost prices as text, and its stock as an int.
 */
package com.evtavio.mobile.entities;

public class ProductSkuVo {

	public String Id;

	public String SalePrice;

	public String CostPrice;

	public int Stock;
}
