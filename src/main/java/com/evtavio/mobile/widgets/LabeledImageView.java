/*
 * Image view that draws its content description as centred text over the image.
 */
package com.evtavio.mobile.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 只有图片的按钮：在图片上居中写出它的 contentDescription（替身图片只是色块，有字才认得出是什么按钮）
 */
public class LabeledImageView extends ImageView {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LabeledImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0xff333333);
		// 12 sp, so it follows the user's font size setting.
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		CharSequence word = getContentDescription();
		// Ascent is negative, so this baseline centres the text box vertically: height 100, ascent
		// -11, descent 3 give (100 + 11 - 3) / 2 = 54.
		if (word != null)
			canvas.drawText(word.toString(), getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
	}
}
