/*
 * Holds the product side of a group-buy activity: pictures, prices, stock, attribute groups with
 * their values, per-SKU activity prices and a default SKU. productpics, skuItems, skus and
 * defaultSku start as empty objects, so they are non-null until overwritten.
 */
package com.evtavio.mobile.entities;

import java.util.ArrayList;
import java.util.List;

public class GroupProductInfoVo {

	
	public String ProductId;
	
	public List<String> productpics=new ArrayList<String>();
	
	public String SalePrice;
	
	public String CostPrice;
	
	public ArrayList<GroupSkuItemVo> skuItems=new ArrayList<GroupSkuItemVo>();
	
	public ArrayList<GroupSkus> skus=new ArrayList<GroupSkus>();
	
	public String ActivityStock;
	
	public String Stock;
	
	public GroupSkuVo defaultSku=new GroupSkuVo();
	
	public String PromotionInfo;
	
	public String ProductImages;
	
	public String ConsultationCount;
	
	public String ReviewCount;
	
	public String DefaultImage;
	
	public boolean IsSupportPodrequest;
	
	public boolean IsSupportTakeOnStore;
}
