/*
 * Generic web page screen opened with the URL and title in intent extras. initData uses the
 * webView found in initViews, so initViews must run first. The back button steps through the page
 * history before it closes the screen.
 */
package com.evtavio.mobile.ui.activities.web;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.evtavio.mobile.ui.comm.BaseActivity;
import com.evtavio.ysc.i5cc.R;

/**
 * 网页：显示extra "webUrl"的页面，标题为extra "webTitle"
 */
public class WebViewActivity extends BaseActivity {
    private WebView webView;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
    }

    @Override
    protected void initViews() {
        findViewById(R.id.imgBack).setOnClickListener(this);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to an
        // external browser.
        webView.setWebViewClient(new WebViewClient());
    }

    @Override
    protected void initData() {
        String title = getIntent().getStringExtra("webTitle");
        ((TextView) findViewById(R.id.tvTitle)).setText(title == null ? "" : title);
        webView.loadUrl(getIntent().getStringExtra("webUrl"));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imgBack) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
        }
    }
}
