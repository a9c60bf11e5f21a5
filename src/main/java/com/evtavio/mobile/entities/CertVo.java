/*
 * Holds one cart line with its SKU, price, stock and validity flags. Selected starts true and Type
 * starts at 0 until set.
 */
package com.evtavio.mobile.entities;

public class CertVo {
	
	public boolean Selected = true;

	public String SkuId;

	public String Name;

	public int Quantity;
	
	public int Stock;

	public String SkuContent;

	public String Price;

	public String Point;

	public String SubPointTotal;

	public String Total;

	public String Image;

	public boolean HasStore;

	public boolean IsMobileExclusive;

	public int Type = 0; 

	public String ProductId;
	
	public boolean HasEnoughStock;
	
	public boolean IsValid;
}
