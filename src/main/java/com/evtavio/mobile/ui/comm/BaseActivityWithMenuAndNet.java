/*
 * Adds an HTTP helper to the menu activity and routes its three outcomes (success, error, timeout)
 * to abstract hooks that subclasses implement. http is created in onCreate, so requests can be
 * made only after super.onCreate has run. The listener forwards the request code it receives to
 * each hook.
 */
package com.evtavio.mobile.ui.comm;

import android.os.Bundle;
import android.view.View;

import com.evtavio.mobile.utils.HttpUtil;

import de.greenrobot.event.EventBus;

public abstract class BaseActivityWithMenuAndNet extends BaseActivityWithMenu {
    protected HttpUtil http;
    /**
     * Default EventBus instance, exposed to subclasses; this class itself does not use it.
     */
    protected EventBus eventBus = EventBus.getDefault();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        http = new HttpUtil(mContext, httpEventListener);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {

    }

    private HttpUtil.HttpEventListener httpEventListener = new HttpUtil.HttpEventListener() {
        @Override
        public void OnTimeOut(int RequestCode) {
            onHttpTimeout(RequestCode);
        }

        @Override
        public void OnSuccess(int RequestCode, String content) {
            onHttpSuccess(RequestCode, content);
        }

        @Override
        public void OnError(int RequestCode, int ErrorCode, String ErrorMsg) {
            onHttpFailed(RequestCode, ErrorCode, ErrorMsg);
        }
    };

    protected abstract void onHttpFailed(int RequestCode, int ErrorCode, String ErrorMsg);

    protected abstract void onHttpSuccess(int RequestCode, String content);

    protected abstract void onHttpTimeout(int RequestCode);
}
