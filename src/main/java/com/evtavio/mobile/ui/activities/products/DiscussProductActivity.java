/*
 * Shows the product discussion layout with back and menu buttons, and on data setup posts an
 * order-list request with the session id, a page size of 4 and an empty status. The reply is run
 * through the cancel-order parser. Only its exceptions lead to visible results: error code 107
 * prompts a login and opens the login screen, and other errors show their message. Timeouts and
 * failures close the progress dialog and show a toast.
 */
package com.evtavio.mobile.ui.activities.products;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.exceptions.HiDataException;
import com.evtavio.mobile.ui.activities.user.UserLoginActivity;
import com.evtavio.mobile.ui.comm.BaseActivityWithMenuAndNet;
import com.evtavio.ysc.i5cc.R;

import java.util.HashMap;
import java.util.Map;

public class DiscussProductActivity extends BaseActivityWithMenuAndNet {

    public static String INTENT_PARAM_STATUS = "status";

    private static final int REQUEST_GET_ORDER_LIST = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_discuss);
    }

    /**
     * Only the back and menu buttons are handled; other view ids fall through and do nothing.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.imgMore:
                showMenu(v);
                break;
        }
    }

    protected void initViews() {
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.imgMore).setOnClickListener(this);
    }

    protected void initData() {
        // Requests the list with an empty status string.
        getData("", true);
    }

    private void getData(String status, boolean isFirst) {
        // The session token and paging values go as POST parameters to the Orders action, tagged
        // REQUEST_GET_ORDER_LIST so the reply is routed in onHttpSuccess.
        String url = app.getAppConfig().RestfulServer + "/AppShop/AppShopHandler.ashx?action=Orders";
        Map<String, String> params = new HashMap<String, String>();
        params.put("SessionID", Preferences.getAccessToken());
        params.put("pageSize", "4");
        params.put("status", status);
        http.post(url, REQUEST_GET_ORDER_LIST, params);
        // The dialog opens after the request is queued, and each of the three HTTP callbacks
        // closes it.
        showProgressDlg();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onHttpSuccess(int RequestCode, String content) {
        closeProgressDlg();
        switch (RequestCode) {
            case REQUEST_GET_ORDER_LIST:
                try {
                    // A reply that parses without throwing changes nothing on screen; the catch
                    // blocks below handle error replies.
                    DataParser.getCancelOrderResult(content);

                } catch (HiDataException ex) {
                    // Code 107 means the session is no longer valid, so the user is sent to log in
                    // rather than shown the server message.
                    if (ex.ErrorCode == 107) {
                        showToast("用户信息失效，请先登录");
                        Intent intent = new Intent(this, UserLoginActivity.class);
                        startActivity(intent);
                    } else {
                        showToast(ex.Message);
                    }
                } catch (Exception e) {
                    showToast(e.getMessage());
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onHttpTimeout(int RequestCode) {
        closeProgressDlg();
        showToast(R.string.request_time_out);
    }

    @Override
    protected void onHttpFailed(int RequestCode, int ErrorCode, String ErrorMsg) {
        closeProgressDlg();
        showToast(ErrorMsg);
    }
}
