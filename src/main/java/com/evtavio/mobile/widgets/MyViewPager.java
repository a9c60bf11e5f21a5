/*
 * ViewPager subclass that adds no behaviour; it only supplies the constructor used for layout
 * inflation.
 */
package com.evtavio.mobile.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 广告/图片轮播用的ViewPager（横向拖动时ViewPager自己请求父控件不拦截）
 */
public class MyViewPager extends ViewPager {

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
