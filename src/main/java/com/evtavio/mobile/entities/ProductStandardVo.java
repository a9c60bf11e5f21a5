package com.evtavio.mobile.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one product standard with its values, a list that starts empty.
 */
public class ProductStandardVo {

	public String Id;

	public String Name;

	public List<ProductStandardValueVo> Values = new ArrayList<ProductStandardValueVo>();
}
