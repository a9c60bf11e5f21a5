/*
 * Holds one favourite product with its prices. IsSelected starts false, though as a Boolean it can
 * be set to null.
 */
package com.evtavio.mobile.entities;

public class FavoriteVo {

	public String FavoriteId;

	public String ProductId;

	public String ProductName;

	public String ProductImage;

	public Double RankPrice;

	public Double MarketPrice;
	
	public Boolean IsSelected=false;
}
