/*
 * Lets the user enter a mobile number or email address and posts it to the server for
 * verification. When the server reports success, it opens the reset-password screen for a result,
 * passing the trimmed account text. If that screen returns RESULT_OK the reset is done and this
 * screen closes as well. Otherwise it reads the seconds left on that screen's resend countdown and
 * keeps the next button disabled while the timer handler counts those seconds down here. The
 * handler ticks once a second by sending itself a delayed message.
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

import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.OperationResultVo;
import com.evtavio.mobile.exceptions.HiDataException;
import com.evtavio.mobile.ui.comm.BaseActivity;
import com.evtavio.mobile.utils.HttpUtil;
import com.evtavio.mobile.utils.StringUtil;
import com.evtavio.ysc.i5cc.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 找回密码 – 输入账号
 */
public class ForgotPwdForIdentifyAccountActivity extends BaseActivity {
    /**
     * Request code for the verification POST, matched in OnSuccess to recognise that response.
     */
    private static int REQUEST_IDENTIFY_ACCOUNT = 100;
    /**
     * Request code for launching the reset screen, checked in onActivityResult.
     */
    private static int REQUEST_ACTIVITY_BACK_RESET_PWD = 101;
    /**
     * Seconds left before the next button is enabled again; replaced with the value returned by
     * the reset screen.
     */
    private int resetCount = 120;
    private HttpUtil http;
    private Button nextButton;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The reset screen sets RESULT_OK only after a successful password change, so finishing
        // here closes the whole flow at once.
        if (requestCode == REQUEST_ACTIVITY_BACK_RESET_PWD) {
            if (resultCode == RESULT_OK) {
                finish();
            } else {
                //直接获取取消的秒数
                resetCount = data.getIntExtra(ForgotPwdForResetPasswordActivity.INTENT_RESET_SECONDS, 120);
                // The button is disabled before the first tick so it cannot be pressed while the
                // countdown runs; the tick with what 1000 starts at once.
                nextButton.setEnabled(false);
                timerHander.sendEmptyMessage(1000);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_pwd_identify_account);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.nextButton:
                identifyAccount();
                break;
        }
    }

    /**
     * 验证账号
     */
    private void identifyAccount() {
        //隐藏软键盘
        InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
        // Hides the keyboard first so the error or progress dialog is not covered by it.
        imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.etUserName)).getWindowToken(), 0);

        EditText sender = (EditText) findViewById(R.id.etUserName);
        String strUserName = sender.getText().toString().trim();

        // Input must look like either a mobile number or an email; otherwise the field gets focus
        // and an inline error, and no request is sent.
        if (!StringUtil.isMobileNo(strUserName) && !StringUtil.isEmail(strUserName)) {
            sender.setFocusable(true);
            sender.setFocusableInTouchMode(true);
            sender.requestFocus();
            sender.requestFocusFromTouch();
            sender.setError(getString(R.string.code_forgot_pwd_emailandphone_error));
        } else {
            String url = app.getAppConfig().RestfulServer + "/AppShop/AppShopHandler.ashx?action=VerficationPhoneOrEmail";
            Map<String, String> params = new HashMap<String, String>();
            params.put("value", strUserName);
            // The reply comes back through the listener built in initData, tagged with this
            // request code.
            http.post(url, REQUEST_IDENTIFY_ACCOUNT, params);
            showProgressDlg();
        }
    }

    @Override
    protected void initViews() {
        nextButton = (Button) findViewById(R.id.nextButton);
        nextButton.setOnClickListener(this);
        findViewById(R.id.imgBack).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // Each callback closes the progress dialog opened when the request was sent.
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
                    if (RequestCode == REQUEST_IDENTIFY_ACCOUNT) {
                        OperationResultVo ret = DataParser.getOperationResultVo(content);
                        // The server's message is shown whether the check succeeded or failed.
                        showToast(ret.Message);
                        if (ret.Success) {
                            Intent intent = new Intent(ForgotPwdForIdentifyAccountActivity.this, ForgotPwdForResetPasswordActivity.class);
                            // The account is read again from the field when the reply arrives, not
                            // taken from the request that was sent.
                            intent.putExtra(ForgotPwdForResetPasswordActivity.INTENT_USER_ACCOUNT, ((EditText) findViewById(R.id.etUserName)).getText().toString().trim());
                            startActivityForResult(intent, REQUEST_ACTIVITY_BACK_RESET_PWD);
                        }
                    }
                } catch (HiDataException e) {
                    // HiDataException carries a message for the user; any other exception is only
                    // printed.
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
    }

    private Handler timerHander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                // Example: with resetCount 3 the button shows (3), (2), (1) one second apart, and
                // the fourth tick restores the plain text and enables it.
                if (resetCount > 0) {
                    nextButton.setText("下一步(" + resetCount + ")");
                    resetCount--;
                    timerHander.sendEmptyMessageDelayed(1000, 1000);
                } else {
                    nextButton.setText("下一步");
                    nextButton.setEnabled(true);
                }
            }
            super.handleMessage(msg);
        }
    };
}
