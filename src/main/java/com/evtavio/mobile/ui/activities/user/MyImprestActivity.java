/*
 * Shows the user's prepaid balance and links to related pages. initData posts one AdvanceInfo
 * request, and onHttpSuccess parses the reply into total, usable and frozen amounts, each
 * formatted to two decimals. The withdraw and recharge buttons open WebViewActivity on server
 * pages, passing the session token as a query parameter, but only when the access token check
 * passes. The detail button opens ImprestDetailActivity.
 */
package com.evtavio.mobile.ui.activities.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.BalanceVo;
import com.evtavio.mobile.exceptions.HiDataException;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.mobile.ui.comm.BaseActivityWithMenuAndNet;
import com.evtavio.mobile.utils.AppUtils;
import com.evtavio.ysc.i5cc.R;

import java.util.HashMap;
import java.util.Map;

public class MyImprestActivity extends BaseActivityWithMenuAndNet
{
    //request code
    private static int REQUEST_GET_DATA = 100;

    //控件定义
    private TextView totalBalanceTextView, balanceTextView, frozenFundTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_my_imprest);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack: //点击返回键
                this.finish();
                break;
            case R.id.imgMore:
                showMenu(v);
                break;
            case R.id.balanceDetailTextView://查看明细
                showDetail();
                break;
            case R.id.withdrawTextView://申请提现
                goWebType(0);
                break;
            case R.id.depositTextView://申请充值
                goWebType(1);
                break;
        }
    }

    /**
     * 跳转充值或提现的webview
     * @param type 0=提现，1=充值
     */
    private void goWebType(int type)
    {
        // When the check fails, no page opens and a login prompt toast is shown instead.
        if (AppUtils.IsValidAccessToken() == true) {
            //跳转至webview
            String webTitle = "";
            String webUrl = "";
            Intent intent = new Intent(this, WebViewActivity.class);
            // Any type other than 0 or 1 leaves both the title and the URL empty.
            switch (type)
            {
                case 0: //提现
                    webTitle = "预付款提现";
                    // The session token travels in the page URL, because the web page cannot read
                    // the app's request parameters.
                    webUrl = app.getAppConfig().RestfulServer + "/AppShop/RequestBalanceDraw.aspx?sessionid=" + Preferences.getAccessToken();
                    break;
                case 1: //充值
                    webTitle = "预付款充值";
                    webUrl = app.getAppConfig().RestfulServer + "/AppShop/RechargeRequest.aspx?sessionid=" + Preferences.getAccessToken();
                    break;
            }
            intent.putExtra("webTitle", webTitle);
            intent.putExtra("webUrl", webUrl);
            startActivity(intent);
        } else {
            showToast(R.string.toast_login_prompts);
        }
    }

    /**
     * 获取充值明细
     */
    private void showDetail()
    {
        Intent intent = new Intent(this, ImprestDetailActivity.class);
        startActivity(intent);
    }
    @Override
    protected void initViews() {
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.imgMore).setOnClickListener(this);
        findViewById(R.id.balanceDetailTextView).setOnClickListener(this);
        findViewById(R.id.withdrawTextView).setOnClickListener(this);
        findViewById(R.id.depositTextView).setOnClickListener(this);

        totalBalanceTextView = (TextView)findViewById(R.id.totalBalanceTextView);
        balanceTextView = (TextView)findViewById(R.id.balanceTextView);
        frozenFundTextView = (TextView)findViewById(R.id.frozenFundTextView);
    }

    @Override
    protected void initData() {
        getData();
    }

    private void getData()
    {
        String url = app.getAppConfig().RestfulServer + "/AppShop/AppShopHandler.ashx?action=AdvanceInfo";
        Map<String, String> params = new HashMap<String, String>();
        params.put("SessionID", Preferences.getAccessToken());
        // This is the only request the screen sends, so onHttpSuccess does not check the request
        // code.
        http.post(url, REQUEST_GET_DATA, params);
        showProgressDlg();
    }

    @Override
    protected void onHttpSuccess(int RequestCode, String content) {
        try{
            // Closed first inside the try, so the dialog also closes when parsing fails.
            closeProgressDlg();
            BalanceVo data = DataParser.getUserBalance(content);

            // The balance arrives as a string. For example, "1234.5" is shown as "¥1234.50".
            double amount = Double.parseDouble(data.Balance);
            totalBalanceTextView.setText("¥" + String.format("%.2f", amount));

            amount = Double.parseDouble(data.UsableBalance());
            // The usable balance is shown without the yen sign that the other two amounts get.
            balanceTextView.setText(String.format("%.2f", amount));

            amount = Double.parseDouble(data.RequestBalance);
            frozenFundTextView.setText("¥" + String.format("%.2f", amount));
        }
        catch (HiDataException ex)
        {
            showToast(ex.Message);
        }
        catch (Exception ex)
        {
            // Any other failure, such as a non-numeric amount from parseDouble, shows the generic
            // parse-error message.
            showToast(R.string.data_parser_error);
        }
    }

    @Override
    protected void onHttpTimeout(int RequestCode) {
        closeProgressDlg();
        // Only the dialog is closed, so the amount fields keep whatever they showed before.
        showToast(R.string.request_time_out);
    }

    @Override
    protected void onHttpFailed(int RequestCode, int ErrorCode, String ErrorMsg) {
        closeProgressDlg();
        showToast(ErrorMsg);
    }
}
