/*
 * Fills a ProductStandard row from group-buy attribute values. Each ValueId and Value goes to
 * addValue, which adds a button and selects it when its id is one of the parts of selectedSkuId.
 */
package com.evtavio.mobile.widgets.product;

import android.content.Context;

import com.evtavio.mobile.entities.GroupAttributeValueVo;

import java.util.ArrayList;

/**
 * 拼团商品的一行规格（规格值为GroupAttributeValueVo），规则同ProductStandard
 */
public class GroupProductStandard extends ProductStandard {

	public GroupProductStandard(Context context) {
		super(context);
	}

	public void setData(ArrayList<GroupAttributeValueVo> values, String selectedSkuId) {
		for (GroupAttributeValueVo v : values) {
			addValue(v.ValueId, v.Value, selectedSkuId);
		}
	}
}
