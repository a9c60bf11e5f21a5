/*
 * Second step of password recovery: it shows where the code was sent, lets the user ask for a new
 * code, and submits the new password with its confirmation and the code. A 120-second resend
 * countdown starts as soon as the screen is set up, because the previous screen only opens it
 * after a code was sent. Both server calls share one listener and are told apart by request code.
 * finish() reports back to the previous screen. The value -200 in secondsCount marks a finished
 * reset and gives RESULT_OK. Any other value is returned with RESULT_CANCELED as the seconds left,
 * so the previous screen can continue the same countdown.
 */
package com.evtavio.mobile.ui.activities.user;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.OperationResultVo;
import com.evtavio.mobile.exceptions.HiDataException;
import com.evtavio.mobile.ui.comm.BaseActivity;
import com.evtavio.mobile.utils.HttpUtil;
import com.evtavio.ysc.i5cc.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 找回密码 – 重置密码
 */
public class ForgotPwdForResetPasswordActivity extends BaseActivity {

    /**
     * Intent extra holding the account to reset, read in initViews and sent with both requests.
     */
    public static final String INTENT_USER_ACCOUNT = "user_account";
    /**
     * Result extra carrying the countdown's remaining seconds back to the caller.
     */
    public static final String INTENT_RESET_SECONDS = "reset_seconds";
    /**
     * Seconds left before a new code may be requested; -200 is a marker meaning the password was
     * reset.
     */
    private int secondsCount = 120;
    /**
     * Request codes that let the shared listener tell a resend reply from a reset reply.
     */
    private static int REQUEST_IDENTIFY_ACCOUNT = 100;
    private static int REQUEST_RESET_PWD = 101;
    private HttpUtil http;
    private Button verifyCodeButton;
    private String strUserAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pwd_reset_password);
    }

    @Override
    protected void onDestroy() {
        // Drops queued ticks so the handler stops rescheduling itself after the activity is gone.
        timerHander.removeMessages(1000);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.getVerifyCodeButton:
                getVerifyCode();
                break;
            case R.id.btnSave:
                resetPwd();
                break;
        }
    }

    /**
     * 重置密码
     */
    private void resetPwd() {
        //隐藏软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.etRegPassWord)).getWindowToken(), 0);

        String strUserPwd = ((EditText) findViewById(R.id.etRegPassWord)).getText().toString().trim();
        String strUserPwdAgain = ((EditText) findViewById(R.id.etRegPassWordAgain)).getText().toString().trim();
        String strCode = ((EditText) findViewById(R.id.etRegVerifyCode)).getText().toString().trim();

        // Checks run in order: verification code, then password, then confirmation. The first
        // failure gets focus and an inline error, and the request is sent only when all three
        // pass.
        if (strCode.isEmpty()) {
            EditText sender = (EditText) findViewById(R.id.etRegVerifyCode);
            sender.setFocusable(true);
            sender.setFocusableInTouchMode(true);
            sender.requestFocus();
            sender.requestFocusFromTouch();
            sender.setError(getString(R.string.code_user_login_verify_code_error));
        } else if (strUserPwd.isEmpty()) {
            EditText sender = (EditText) findViewById(R.id.etRegPassWord);
            sender.setFocusable(true);
            sender.setFocusableInTouchMode(true);
            sender.requestFocus();
            sender.requestFocusFromTouch();
            sender.setError(getString(R.string.code_user_login_pwd_error));
        } else if (!strUserPwdAgain.equals(strUserPwd)) {
            EditText sender = (EditText) findViewById(R.id.etRegPassWordAgain);
            sender.setFocusable(true);
            sender.setFocusableInTouchMode(true);
            sender.requestFocus();
            sender.requestFocusFromTouch();
            sender.setError(getString(R.string.code_user_login_pwd_error1));
        } else {
            String url = app.getAppConfig().RestfulServer + "/AppShop/AppShopHandler.ashx?action=ChangePassword";
            Map<String, String> params = new HashMap<String, String>();
            // The account comes from the launching intent; it cannot be edited on this screen.
            params.put("userName", strUserAccount);
            params.put("password", strUserPwd);
            params.put("againPassword", strUserPwdAgain);
            params.put("verifyCode", strCode);
            http.post(url, REQUEST_RESET_PWD, params);
            showProgressDlg();
        }
    }

    /**
     * 获取验证码
     */
    private void getVerifyCode() {
        // Resending uses the same action the previous screen used to verify the account, with the
        // same account value.
        String url = app.getAppConfig().RestfulServer + "/AppShop/AppShopHandler.ashx?action=VerficationPhoneOrEmail";
        Map<String, String> params = new HashMap<String, String>();
        params.put("value", strUserAccount);
        http.post(url, REQUEST_IDENTIFY_ACCOUNT, params);
        showProgressDlg();
    }

    //使用特殊标记 -200 设置 resultCode == RESULT_OK   正常计算秒数，设置 resultCode  != RESULT_OK
    @Override
    public void finish() {
        // -200 is set only after a successful reset, so only that path reports RESULT_OK.
        if (secondsCount == -200) {
            setResult(RESULT_OK);
        } else {
            // Example: backing out while the button reads (87) returns 87, and the previous screen
            // counts on from there.
            Intent data = new Intent();
            data.putExtra(INTENT_RESET_SECONDS, secondsCount);
            setResult(RESULT_CANCELED, data);
        }
        super.finish();
    }

    @Override
    protected void initViews() {
        strUserAccount = getIntent().getStringExtra(INTENT_USER_ACCOUNT);
        ((TextView) findViewById(R.id.messageTextView)).setText("验证码已发送到 " + strUserAccount);
        findViewById(R.id.imgBack).setOnClickListener(this);
        verifyCodeButton = (Button) findViewById(R.id.getVerifyCodeButton);
        verifyCodeButton.setOnClickListener(this);
        findViewById(R.id.btnSave).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        http = new HttpUtil(mContext, new HttpUtil.HttpEventListener() {
            @Override
            public void OnTimeOut(int RequestCode) {
                showToast(R.string.oper_time_out);
                closeProgressDlg();
            }

            @Override
            public void OnSuccess(int RequestCode, String content) {
                closeProgressDlg();
                try {
                    if (RequestCode == REQUEST_RESET_PWD) {
                        OperationResultVo ret = DataParser.getOperationResultVo(content);
                        if (ret.Success) {
                            showToast(R.string.toast_reset_password_success);
                            // The marker must be set before finish() so finish reports success
                            // instead of remaining seconds.
                            secondsCount = -200;
                            finish();
                        } else {
                            showToast(ret.Message);
                        }
                    } else if (RequestCode == REQUEST_IDENTIFY_ACCOUNT) {
                        OperationResultVo ret = DataParser.getOperationResultVo(content);
                        if (ret.Success) {
                            showToast(R.string.toast_reg_send_verify_code_success);
                            // A fresh code restarts the full 120 seconds, and the button stays
                            // disabled until the count reaches zero.
                            secondsCount = 120;
                            timerHander.sendEmptyMessage(1000);
                            verifyCodeButton.setEnabled(false);
                        } else {
                            showToast(ret.Message);
                        }
                    }
                } catch (HiDataException e) {
                    showToast(e.Message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void OnError(int RequestCode, int ErrorCode, String ErrorMsg) {
                showToast(ErrorMsg);
                closeProgressDlg();
            }
        });
        //倒计时
        timerHander.sendEmptyMessage(1000);
        verifyCodeButton.setEnabled(false);
    }

    private Handler timerHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                // Counts down one per tick and reschedules itself; at zero it stops rescheduling
                // and enables resending.
                if (secondsCount > 0) {
                    verifyCodeButton.setText("重新发送(" + secondsCount + ")");
                    secondsCount--;
                    timerHander.sendEmptyMessageDelayed(1000, 1000);
                } else {
                    verifyCodeButton.setText("重新发送");
                    verifyCodeButton.setEnabled(true);
                }
            }
            super.handleMessage(msg);
        }
    };
}
