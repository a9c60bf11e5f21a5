/*
 * ImageView whose size can be fixed in pixels from code. Each setter requests a new layout so the
 * size applies at once.
 */
package com.evtavio.mobile.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 按给定宽高测量自身的图片控件（未给定时同ImageView）
 */
public class ScaleImageView extends ImageView {

	private int imageWidth, imageHeight;

	public ScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageWidth(int w) {
		imageWidth = w;
		requestLayout();
	}

	public void setImageHeight(int h) {
		imageHeight = h;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both values must be positive. If either is 0, ImageView's own measuring decides. A fixed
		// size ignores the parent's measure specs.
		if (imageWidth > 0 && imageHeight > 0) {
			setMeasuredDimension(imageWidth, imageHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
