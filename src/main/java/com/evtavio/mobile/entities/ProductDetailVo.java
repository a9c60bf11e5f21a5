/*
 * Holds a product's detail data, including its standards, each with a list of values, and its
 * SKUs. Two helpers walk Standards and pick out the values whose hasImage is set: GetSkuImageCount
 * counts them once and caches the count in SkuImageCount, while GetSkuImages rebuilds the list on
 * every call. Nothing here resets the cache, so once Standards changes, the count and the list can
 * disagree unless SkuImageCount is set back to -1.
 */
package com.evtavio.mobile.entities;

import java.util.ArrayList;
import java.util.List;

public class ProductDetailVo {
	public String Id;

	public boolean IsFavorite = false; // 未收藏

	public String Name;

	public boolean HasPromotion = false; // 是否进行活动

	public String PromotionTitle;

	public String Price;

	public String MarketPrice;

	public String Desc;

	public String GiftContent;

	public String CouponContent;

	public String PromotionContent;

	public String PromotionType;

	public String DefaultSKUId;

	public List<String> Images = new ArrayList<String>();

	// 活动地址
	public String ActivityUrl;

	// 获取带图片的规格值数量
	public int GetSkuImageCount() {
		// A negative SkuImageCount means nothing has been counted yet, and only then does the scan
		// run. Example: standards with values [image, none, image] and [image] give 3, and later
		// calls return 3 without scanning again.
		if (this.SkuImageCount < 0) {
			this.SkuImageCount = 0;
			for (int i = 0; i < this.Standards.size(); ++i) {
				ProductStandardVo s = this.Standards.get(i);
				for (int j = 0; j < s.Values.size(); ++j) {
					// hasImage is a Boolean, so a value whose hasImage is null throws
					// NullPointerException on unboxing, here and in GetSkuImages.
					if (s.Values.get(j).hasImage) {
						this.SkuImageCount++;
					}
				}
			}
		}
		return this.SkuImageCount;
	}

	/**
	 * -1 is the not-yet-counted marker read by GetSkuImageCount; setting it back to -1 forces a
	 * recount.
	 */
	public int SkuImageCount = -1;

	public List<ProductStandardValueVo> GetSkuImages() {
		// Returns a new list in standard order, then value order, holding the same value objects,
		// so changing an entry changes the one in Standards.
		List<ProductStandardValueVo> result = new ArrayList<ProductStandardValueVo>();
		for (int i = 0; i < this.Standards.size(); ++i) {
			ProductStandardVo s = this.Standards.get(i);
			for (int j = 0; j < s.Values.size(); ++j) {
				if (s.Values.get(j).hasImage) {
					result.add(s.Values.get(j));
				}
			}
		}
		return result;
	}

	public List<ProductStandardVo> Standards = new ArrayList<ProductStandardVo>();

	public List<ProductSkuVo> SKUs = new ArrayList<ProductSkuVo>();

	public String SaleCount;

	public String ReviewCount;

	public String ConsultationCount;

	public boolean HasStore;

	public boolean IsUnSale;

	public double MobileExclusive;

	public String ProductReduce;

	public String Stock;

	// 运费
	public Double Freight;

	public int FightGroupActivityId;
	
	public boolean IsSupportPodrequest;
}
