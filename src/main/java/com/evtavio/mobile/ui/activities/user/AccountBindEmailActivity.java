/*
 * Runs the screen that binds a phone number or email address to the signed-in account, or rebinds
 * one after the old one was verified. initData reads the bind type and operation type from the
 * launching Intent and sets the title, label, hint and keyboard to match. getVerifyCode checks the
 * typed account and posts a code request. submit checks the account and the code and posts the
 * bind request. onHttpSuccess tells the two replies apart by request code: a code reply starts a
 * 120-second countdown on the code button through msgHandler, and a successful bind returns
 * RESULT_OK to the caller.
 */
package com.evtavio.mobile.ui.activities.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.OperationResultVo;
import com.evtavio.mobile.exceptions.HiDataException;
import com.evtavio.mobile.ui.comm.BaseActivityWithMenuAndNet;
import com.evtavio.mobile.utils.StringUtil;
import com.evtavio.ysc.i5cc.R;

import java.util.HashMap;
import java.util.Map;

public class AccountBindEmailActivity extends BaseActivityWithMenuAndNet {
    //region 变量
    public static final String INTENT_PARAM_TYPE = "bind_type";
    /**
     * Read in initData. Any value other than 1 picks the rebind title and hint. When the extra is
     * missing it defaults to 1, which picks the first-time bind text.
     */
    public static final String INTENT_PARAM_OPERATION_TYPE = "oper_type";

    /**
     * These request codes go to http.post and come back to onHttpSuccess, which uses them to tell
     * a code reply from a bind reply.
     */
    private final static int REQUEST_GET_VERITY_CODE = 1000;    //获取验证码
    private final static int REQUEST_BIND_EMAIL_OR_MOBILE = 1001; //重置绑定邮箱或手机

    /**
     * Only the value 1 is treated as a phone number; initData, submit and getVerifyCode treat
     * every other value as email.
     */
    private int bindType = 1; // 1：手机；2：邮箱...
    private int operaType = 1;

    /**
     * The message id and counter that drive the resend countdown. tickCount holds the seconds left
     * and is put back to 120 when the countdown ends.
     */
    private final static int MSG_TICK = 5000;
    private int tickCount = 120;
    private Button getVerifyCodeButton;

    /**
     * Each MSG_TICK takes one from tickCount, shows it on the button, and schedules the next tick
     * one second later. The first tick comes at once from onHttpSuccess and shows 119. About 120
     * seconds later tickCount reaches 0, so that tick clears the countdown text and enables the
     * button again.
     */
    private Handler msgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TICK:
                    if (tickCount > 0) {
                        tickCount--;
                        getVerifyCodeButton.setText("获取验证码(" + tickCount + "S)");
                        msgHandler.sendEmptyMessageDelayed(MSG_TICK, 1000);
                    } else {
                        getVerifyCodeButton.setText("获取验证码");
                        getVerifyCodeButton.setEnabled(true);
                        // Reset so that the next successful code request counts down from the full
                        // 120 seconds.
                        tickCount = 120;
                    }
                    break;
            }

            super.handleMessage(msg);
        }
    };
    //endregion

//---------------------------------函数------------------------------

    //region 系统函数
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_bind_email);
    }

    @Override
    protected void onDestroy() {
        // Drops any tick still queued, so the handler does not update the button after the
        // activity is destroyed.
        msgHandler.removeMessages(MSG_TICK);
        super.onDestroy();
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
            case R.id.getVerifyCodeButton:/*获取验证码*/
                getVerifyCode();
                break;
            case R.id.submitButton:/*提交*/
                submit();
                break;
        }
    }

    @Override
    protected void initViews() {
        findViewById(R.id.imgBack).setOnClickListener(this); /*返回键*/
        findViewById(R.id.imgMore).setOnClickListener(this); /*设置按钮*/

        findViewById(R.id.submitButton).setOnClickListener(this);

        // Kept in a field because msgHandler and onHttpSuccess change its text and enabled state
        // later.
        getVerifyCodeButton = (Button)findViewById(R.id.getVerifyCodeButton);
        getVerifyCodeButton.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        Intent ownerIntent = getIntent();
        // With no extras both values default to 1, which gives a first-time phone binding.
        // AccountManagerActivity passes only the type; the rebind flow also passes operation type
        // 2.
        bindType = ownerIntent.getIntExtra(INTENT_PARAM_TYPE, 1);
        operaType = ownerIntent.getIntExtra(INTENT_PARAM_OPERATION_TYPE, 1);

        TextView titleTextView = (TextView)findViewById(R.id.tvTitle);
        TextView accountLabelTextView = (TextView)findViewById(R.id.accountLabelTextView);
        EditText accountEditText = (EditText)findViewById(R.id.emailEditText);

        if(bindType == 1) {
            accountLabelTextView.setText("　　手机：");

            if(operaType == 1) {
                titleTextView.setText(R.string.bind_mobile);
                accountEditText.setHint(R.string.hint_mobile);
            } else {
                titleTextView.setText(R.string.rebind_mobile);
                accountEditText.setHint(R.string.rehint_mobile);
            }

            // The phone keyboard for phone numbers; the email branch below switches to a text
            // keyboard for email addresses.
            accountEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        } else {
            accountLabelTextView.setText("　　邮箱：");

            if(operaType == 1) {
                titleTextView.setText(R.string.bind_email);
                accountEditText.setHint(R.string.hint_email);
            } else {
                titleTextView.setText(R.string.rebind_email);
                accountEditText.setHint(R.string.rehint_email);
            }

            accountEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
    }

    @Override
    protected void onHttpSuccess(int RequestCode, String content) {
        // Closed before the request code is checked, so every reply dismisses the dialog that
        // submit or getVerifyCode opened.
        closeProgressDlg();
        if(RequestCode == REQUEST_GET_VERITY_CODE) {
            try {
                OperationResultVo ret = DataParser.getOperationResultVo(content);
                if(ret.Success) {
                    // The button stays disabled until the countdown in msgHandler enables it
                    // again, which stops repeat requests during those 120 seconds.
                    getVerifyCodeButton.setEnabled(false);
                    msgHandler.sendEmptyMessage(MSG_TICK);
                } else {
                    showToast(ret.Message);
                }
            }
            catch(HiDataException hiDataError) {
                showToast(hiDataError.Message);
            }catch (Exception error) {
                error.printStackTrace();
                showToast(R.string.data_parser_error);
            }
        } else if(REQUEST_BIND_EMAIL_OR_MOBILE == RequestCode) {
            try {
                OperationResultVo ret = DataParser.getOperationResultVo(content);
                // The server message is shown whether the bind succeeded or not. Only a success
                // sets RESULT_OK, which is what the calling activity checks for.
                showToast(ret.Message);
                if(ret.Success) {
                    setResult(RESULT_OK);
                    finish();
                }
            } catch (HiDataException hidataError) {
                showToast(hidataError.Message);
            }catch (Exception error) {
                error.printStackTrace();
                showToast(R.string.data_parser_error);
            }
        }
    }

    @Override
    protected void onHttpTimeout(int RequestCode) {
        // Timeouts and failures also close the progress dialog, so no request leaves it open.
        showToast(R.string.oper_time_out);
        closeProgressDlg();
    }

    @Override
    protected void onHttpFailed(int RequestCode, int ErrorCode, String ErrorMsg) {
        showToast(ErrorMsg);
        closeProgressDlg();
    }
    //endregion

//---------------------------------其他函数----------------------------------

    /**
     * 提交绑定
     */
    private void submit() {
        // Hides the soft keyboard before the error markers or the progress dialog appear.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(((EditText)findViewById(R.id.emailEditText)).getWindowToken(), 0);

        EditText emailEditText = (EditText)findViewById(R.id.emailEditText);
        String strEmail = emailEditText.getText().toString().trim();
        // A failed check focuses the account field, shows the error on it, and returns before
        // anything is sent.
        if(bindType == 1) {
            if (!StringUtil.isMobileNo(strEmail)) {
                emailEditText.setFocusable(true);
                emailEditText.setFocusableInTouchMode(true);
                emailEditText.requestFocus();
                emailEditText.requestFocusFromTouch();

                emailEditText.setError(getString(R.string.code_user_login_phone_error));
                return;
            }
        } else {
            if (!StringUtil.isEmail(strEmail)) {
                emailEditText.setFocusable(true);
                emailEditText.setFocusableInTouchMode(true);
                emailEditText.requestFocus();
                emailEditText.requestFocusFromTouch();

                emailEditText.setError(getString(R.string.code_user_login_email_error));
                return;
            }
        }

        EditText verifyCodeEditText = (EditText)findViewById(R.id.etRegVerifyCode);
        String strVerifyCode = verifyCodeEditText.getText().toString().trim();
        // An empty code, after trimming, stops the submit with an inline error.
        if (strVerifyCode.isEmpty()) {
            verifyCodeEditText.setFocusable(true);
            verifyCodeEditText.setFocusableInTouchMode(true);
            verifyCodeEditText.requestFocus();
            verifyCodeEditText.requestFocusFromTouch();
            verifyCodeEditText.setError("验证码不能为空");
            return;
        }

        // The bind request sends the stored access token as SessionID, together with the account
        // value and the code.
        String url = app.getAppConfig().RestfulServer + "/AppShop/AppShopHandler.ashx?action=BindPhoneOrEmail";
        Map<String, String> params = new HashMap<>();
        params.put("SessionID", Preferences.getAccessToken());
        params.put("value", strEmail);
        params.put("verifyCode", strVerifyCode);

        http.post(url, REQUEST_BIND_EMAIL_OR_MOBILE, params);
        // The dialog stays up until one of the onHttp callbacks closes it.
        showProgressDlg();
    }

    /**
     * 获取验证码
     */
    private void getVerifyCode() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(((EditText)findViewById(R.id.emailEditText)).getWindowToken(), 0);

        EditText emailEditText = (EditText)findViewById(R.id.emailEditText);
        String strEmail = emailEditText.getText().toString().trim();
        // Uses the same per-type check as submit, so a code is only requested for an account in a
        // valid form.
        if(bindType == 1) {
            if (!StringUtil.isMobileNo(strEmail)) {
                emailEditText.setFocusable(true);
                emailEditText.setFocusableInTouchMode(true);
                emailEditText.requestFocus();
                emailEditText.requestFocusFromTouch();

                emailEditText.setError(getString(R.string.code_user_login_phone_error));
                return;
            }
        } else {
            if (!StringUtil.isEmail(strEmail)) {
                emailEditText.setFocusable(true);
                emailEditText.setFocusableInTouchMode(true);
                emailEditText.requestFocus();
                emailEditText.requestFocusFromTouch();

                emailEditText.setError(getString(R.string.code_user_login_email_error));
                return;
            }
        }

        String url = app.getAppConfig().RestfulServer + "/AppShop/AppShopHandler.ashx?action=VerficationPhoneOrEmailNoValid";
        Map<String, String> params = new HashMap<>();
        // Unlike the bind request, this one sends only the account value and no SessionID.
        params.put("value", strEmail);

        http.post(url, REQUEST_GET_VERITY_CODE, params);
        showProgressDlg();
    }

}
