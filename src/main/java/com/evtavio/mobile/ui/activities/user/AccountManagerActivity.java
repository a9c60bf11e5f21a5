/*
 * Shows the signed-in account's bound phone and email, masked, and starts the flows that bind,
 * rebind or change them. initData clears both values and fetches them through getData, and
 * onHttpSuccess stores them and calls updateUI. Tapping a bind item opens the verify-old-account
 * screen when a value already exists, and AccountBindEmailActivity otherwise. A RESULT_OK from
 * either screen triggers getData again, so the display is refreshed. Logging out clears the stored
 * token, member info, cookies and certificate count, posts a login-status event, and closes the
 * screen.
 */
package com.evtavio.mobile.ui.activities.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.TextView;

import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.events.LoginStatusChangedEvent;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.mobile.ui.comm.BaseActivityWithMenuAndNet;
import com.evtavio.mobile.utils.AppUtils;
import com.evtavio.ysc.i5cc.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

// 用于显示账户相关的信息的页面
// 用来进行邮箱、电话的绑定操作
public class AccountManagerActivity extends BaseActivityWithMenuAndNet {
    //region 变量
    private final static int REQUEST_BIND_BACK = 1000;
    /**
     * REQUEST_BIND_BACK labels the bind and rebind screens started for a result. This code labels
     * the lookup sent through http.post.
     */
    private final static int REQUEST_GET_EMAIL_AND_MOBILE = 5000;

    /**
     * Set when the lookup reply reports failure or cannot be parsed. While it is true, bindMobile
     * and bindEmail show errorMsg and do not navigate.
     */
    private boolean hasError = false;
    private String errorMsg = "";

    /**
     * An empty string means not bound. It chooses between the first-bind and rebind flows, and
     * between the masked and unbound labels in updateUI.
     */
    private String accountEmail;
    private String accountMobile;

    private TextView mobileTextView;
    private TextView mobileHintTextView;

    private TextView emailTextView;
    private TextView emailHintTextView;
    //endregion

//-----------------------------函数---------------------------------

    //region 系统函数
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_manager);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:/*返回键*/
                finish();
                break;
            case R.id.imgMore:/*更多按钮*/
                showMenu(v);
                break;
            case R.id.bindMobileItem:/*绑定手机*/
                bindMobile();
                break;
            case R.id.bindEmailItem:/*绑定邮箱*/
                bindEmail();
                break;
            case R.id.modifyPwdItem: {/*修改密码*/
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("webUrl", app.getAppConfig().getModifyPwd());
                startActivity(intent);
                break;
            }
            case R.id.logoutButton:/*退出登录*/
                logout();
                break;
        }
    }

    @Override
    protected void initViews() {
        findViewById(R.id.imgBack).setOnClickListener(this); /*返回键*/
        findViewById(R.id.imgMore).setOnClickListener(this); /*设置按钮*/

        findViewById(R.id.logoutButton).setOnClickListener(this);
        findViewById(R.id.bindMobileItem).setOnClickListener(this);
        findViewById(R.id.bindEmailItem).setOnClickListener(this);
        findViewById(R.id.modifyPwdItem).setOnClickListener(this);

        mobileTextView = (TextView) findViewById(R.id.mobileTextView);
        mobileHintTextView = (TextView) findViewById(R.id.mobileHintTextView);

        emailTextView = (TextView) findViewById(R.id.emailTextView);
        emailHintTextView = (TextView) findViewById(R.id.emailHintTextView);
    }

    @Override
    protected void initData() {
        // Cleared before the lookup, so a tap made before the reply arrives goes to the first-bind
        // screen.
        accountEmail = "";
        accountMobile = "";

        getData();
    }

    @Override
    protected void onHttpSuccess(int RequestCode, String content) {
        closeProgressDlg();
        if (RequestCode == REQUEST_GET_EMAIL_AND_MOBILE) {
            JSONTokener parser = new JSONTokener(content);
            try {
                JSONObject json = (JSONObject) parser.nextValue();
                // A Status of "false", compared after trimming and ignoring case, counts as
                // failure. The message is read from the top-level Msg, not from inside Result.
                if (json.getJSONObject("Result").optString("Status").trim().equalsIgnoreCase("false")) {
                    hasError = true;
                    errorMsg = json.optString("Msg");
                } else {
                    // optString returns an empty string for missing keys, so an absent field shows
                    // as unbound.
                    accountEmail = json.getJSONObject("Result").optString("email");
                    accountMobile = json.getJSONObject("Result").optString("cellphone");
                    updateUI();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                hasError = true;
                // A reply that cannot be parsed also blocks the bind items, with the generic
                // parser message.
                errorMsg = getString(R.string.data_parser_error);
            }
        }
    }

    @Override
    protected void onHttpTimeout(int RequestCode) {
        showToast(R.string.oper_time_out);
        closeProgressDlg();
    }

    @Override
    protected void onHttpFailed(int RequestCode, int ErrorCode, String ErrorMsg) {
        showToast(ErrorMsg);
        closeProgressDlg();
    }
    //endregion

    /**
     * 退出登录
     */
    private void logout() {
        // The confirm button wipes the login state in order: token back to the default, member
        // info, WebView cookies through the sync manager, then the certificate count.
        Dialog logoutDialog = new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(getString(R.string.dialog_content_sign_out)).setPositiveButton(R.string.button_title_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Preferences.setAccessToken(AppUtils.DEFAULT_ACCESS_TOKEN);
                Preferences.setMemberinfo(null);
                CookieSyncManager.createInstance(AccountManagerActivity.this.getApplicationContext());
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeSessionCookie();
                cookieManager.removeAllCookie();
                CookieSyncManager.getInstance().sync();

                Preferences.setCertCount(0);

                // Lets other subscribers react to the logout before this screen finishes.
                eventBus.post(new LoginStatusChangedEvent(false));

                finish();
            }
        }).setNegativeButton(getString(R.string.button_title_cancel), null).create();
        // Back and outside touches do not dismiss the dialog, so one of its two buttons has to be
        // chosen.
        logoutDialog.setCancelable(false);

        logoutDialog.show();
    }

    /**
     * 绑定手机
     */
    private void bindMobile() {
        if(hasError) {
            showToast(errorMsg);
        } else {
            if(accountMobile != null && !accountMobile.isEmpty()) {
                // A phone number is already bound, so the old number must be verified first. Type
                // 1 and the current number go to the verify screen.
                Intent intent = new Intent(this, AccountReBindVerifyOldEmailAndPhoneActivity.class);
                intent.putExtra(AccountReBindVerifyOldEmailAndPhoneActivity.INTENT_PARAM_TYPE, 1);
                intent.putExtra(AccountReBindVerifyOldEmailAndPhoneActivity.INTENT_PARAM_ACCOUNT, accountMobile);
                startActivityForResult(intent, REQUEST_BIND_BACK);
            } else {
                Intent intent = new Intent(this, AccountBindEmailActivity.class);
                // No operation type is passed, so AccountBindEmailActivity uses its default of 1
                // and shows the first-time bind text.
                intent.putExtra(AccountBindEmailActivity.INTENT_PARAM_TYPE, 1);
                startActivityForResult(intent, REQUEST_BIND_BACK);
            }
        }
    }

    /**
     * 绑定邮箱
     */
    private void bindEmail() {
        if(hasError) {
            showToast(errorMsg);
        } else {
            if(accountEmail != null && !accountEmail.isEmpty()) {
                Intent intent = new Intent(this, AccountReBindVerifyOldEmailAndPhoneActivity.class);
                intent.putExtra(AccountReBindVerifyOldEmailAndPhoneActivity.INTENT_PARAM_TYPE, 2);
                intent.putExtra(AccountReBindVerifyOldEmailAndPhoneActivity.INTENT_PARAM_ACCOUNT, accountEmail);
                startActivityForResult(intent, REQUEST_BIND_BACK);
            } else {
                Intent intent = new Intent(this, AccountBindEmailActivity.class);
                intent.putExtra(AccountBindEmailActivity.INTENT_PARAM_TYPE, 2);
                startActivityForResult(intent, REQUEST_BIND_BACK);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful bind or rebind reloads the values; a cancel leaves the current display
        // as it is.
        if(resultCode == RESULT_OK && requestCode == REQUEST_BIND_BACK) {
            getData();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 更新UI
     */
    private void updateUI() {
        if(accountEmail.isEmpty()) {
            emailHintTextView.setText(R.string.lbl_unbind_email);
        } else {
            String strEmail = accountEmail.substring(0, accountEmail.indexOf("@"));
            if(strEmail.length() > 4) {
                emailTextView.setText(strEmail.substring(0, strEmail.length()-4)+ "****" + accountEmail.substring(strEmail.length()));
            } else {
                emailTextView.setText("****".substring(0, strEmail.length()) + accountEmail.substring(strEmail.length()));
            }
            emailHintTextView.setText(R.string.lbl_bind_email);
        }

        if(accountMobile.isEmpty()) {
            mobileHintTextView.setText(R.string.lbl_unbind_mbile);
        } else {
            // Keeps the first three characters and everything from index 7 on. For example,
            // "13812345678" becomes "138****5678".
            mobileTextView.setText(accountMobile.substring(0, 3) + "****" + accountMobile.substring(7));
            mobileHintTextView.setText(R.string.lbl_bind_mbile);
        }
    }

    /**
     * 获取用户手机、邮箱信息
     */
    private void getData() {
        String url = app.getAppConfig().RestfulServer + "/AppShop/AppShopHandler.ashx?action=GetCellPhoneAndEmail";
        Map<String, String> params = new HashMap<>();
        // The only parameter is the stored access token, which identifies whose phone and email
        // are returned.
        params.put("SessionID", Preferences.getAccessToken());

        http.post(url, REQUEST_GET_EMAIL_AND_MOBILE, params);
        showProgressDlg();
    }
}
