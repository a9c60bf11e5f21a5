/*
 * WebView that turns on JavaScript and installs a default client in its constructor, so every
 * instance inflated from a layout comes configured.
 */
package com.evtavio.mobile.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 商品详情页内嵌网页：启用JavaScript，页面内的链接仍在本控件中打开
 */
public class HiWebView extends WebView {

	@SuppressLint("SetJavaScriptEnabled")
	public HiWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient());
	}
}
