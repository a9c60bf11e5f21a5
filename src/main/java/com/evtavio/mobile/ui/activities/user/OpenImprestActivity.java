/*
 * Lets a user open a prepaid account by choosing a password. The submit button calls setPwd, which
 * checks the two password fields locally and only then posts the AdvanceOpen request.
 * onHttpSuccess opens MyImprestActivity and closes this screen when the server confirms; error
 * code 107 sends the user to the login screen instead.
 */
package com.evtavio.mobile.ui.activities.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.exceptions.HiDataException;
import com.evtavio.mobile.ui.comm.BaseActivityWithMenuAndNet;
import com.evtavio.ysc.i5cc.R;

import java.util.HashMap;
import java.util.Map;

public class OpenImprestActivity extends BaseActivityWithMenuAndNet {
    /**
     * Request code for the AdvanceOpen post; the callbacks do not inspect it.
     */
    private static int REQUEST_SET_PWD = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_open_imprest);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.imgMore:
                showMenu(v);
                break;
            case R.id.btnLogin:
                setPwd();
                break;
            default:
                break;
        }
    }

    private void setPwd() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard first, whatever the outcome of validation.
        imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.passWordEditText)).getWindowToken(), 0);

        String strPwd = ((EditText) findViewById(R.id.passWordEditText)).getText().toString().trim();
        String strPwdAgain = ((EditText) findViewById(R.id.passWordAgainEditText)).getText().toString().trim();
        // The checks run in order and stop at the first failure, marking only that field: empty,
        // shorter than 6 characters (so exactly 6 is accepted), then a mismatch with the
        // confirmation. Both inputs are trimmed, so " abc123 " counts as 6 characters.
        if (strPwd.isEmpty()) {
            ((EditText) findViewById(R.id.passWordEditText)).setError(getString(R.string.code_user_login_pwd_error));
        } else if (strPwd.length() < 6) {
            ((EditText) findViewById(R.id.passWordEditText)).setError("密码长度必须大于6位");
        } else if (!strPwd.equals(strPwdAgain)) {
            ((EditText) findViewById(R.id.passWordAgainEditText)).setError(getString(R.string.code_user_login_pwd_error1));
        } else {
            // Sends the trimmed password together with the session token.
            String url = app.getAppConfig().RestfulServer + "/AppShop/AppShopHandler.ashx?action=AdvanceOpen";
            Map<String, String> params = new HashMap<String, String>();
            params.put("SessionID", Preferences.getAccessToken());
            params.put("password", strPwd);
            http.post(url, REQUEST_SET_PWD, params);
            showProgressDlg();
        }
    }

    @Override
    protected void initViews() {
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.imgMore).setOnClickListener(this);
        findViewById(R.id.btnLogin).setOnClickListener(this);
    }

    @Override
    protected void initData() {

    }

    /**
     * Posts AdvanceOpen with only the session token, using the same request code as setPwd.
     */
    private void getData() {
        String url = app.getAppConfig().RestfulServer + "/AppShop/AppShopHandler.ashx?action=AdvanceOpen";
        Map<String, String> params = new HashMap<String, String>();
        params.put("SessionID", Preferences.getAccessToken());
        http.post(url, REQUEST_SET_PWD, params);
        showProgressDlg();
    }

    @Override
    protected void onHttpSuccess(int RequestCode, String content) {
        try {
            closeProgressDlg();
            // A false result leaves the user on this screen with no message.
            if (DataParser.getAdvanceOpenResult(content)) {
                Intent intent = new Intent(OpenImprestActivity.this, MyImprestActivity.class);
                startActivity(intent);
                OpenImprestActivity.this.finish();
            }
        } catch (HiDataException ex) {
            // 107: not logged in
            if (ex.ErrorCode == 107) {
                Intent intent = new Intent(OpenImprestActivity.this, UserLoginActivity.class);
                startActivity(intent);
            } else {
                showToast(ex.Message);
            }
        } catch (Exception ex) {
            // Any other error, including a parse failure, shows the exception's own message.
            showToast(ex.getMessage());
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
