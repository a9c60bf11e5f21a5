/*
 * Callback that SearchHistoryView calls with the tapped row's keyword.
 */
package com.evtavio.mobile.widgets.product;

/**
 * 点击了一条搜索历史
 */
public interface OnHistoryClickEvent {
	void OnClick(String key);
}
