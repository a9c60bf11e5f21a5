/*
 * Lists every non-empty combination of the given values, joined with '_' in their original order.
 */
package com.evtavio.mobile.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 已选规格值的全部组合（非空子集），每个组合的值以"_"连接，与SKU的Id格式相同
 */
public class Combination {

	private String[] values;

	public Combination(String[] values) {
		this.values = values;
	}

	public List<String> getList() {
		List<String> list = new ArrayList<String>();
		// Bit i of the mask picks values[i]. For {a,b,c}, masks 1 to 7 give a, b, a_b, c, a_c,
		// b_c, a_b_c. An empty array gives an empty list.
		for (int mask = 1; mask < (1 << values.length); mask++) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < values.length; i++) {
				if ((mask & (1 << i)) != 0)
					sb.append(sb.length() > 0 ? "_" : "").append(values[i]);
			}
			list.add(sb.toString());
		}
		return list;
	}
}
