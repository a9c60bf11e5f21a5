/*
 * Vertical list of tappable keyword rows. setData builds one padded TextView per keyword, and each
 * row's click passes its own keyword to whatever listener is set at that moment.
 */
package com.evtavio.mobile.widgets.product;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * 搜索历史：每个关键词一行，点击通知OnClick(关键词)
 */
public class SearchHistoryView extends LinearLayout {

	private OnHistoryClickEvent historyClickEvent;

	public SearchHistoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void SetOnHistoryClickEvent(OnHistoryClickEvent event) {
		historyClickEvent = event;
	}

	public void setData(List<String> keywords) {
		// Clearing first makes setData a full replace, so a second call does not duplicate rows.
		removeAllViews();
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		for (final String key : keywords) {
			TextView tv = new TextView(getContext());
			tv.setText(key);
			tv.setPadding(pad, pad, pad, pad);
			tv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is read at click time, so one set after setData still gets the
					// clicks.
					if (historyClickEvent != null) {
						historyClickEvent.OnClick(key);
					}
				}
			});
			addView(tv);
		}
	}
}
