/*
 * Confirms the phone number or email that is already bound before the user may rebind it. The
 * launching Intent carries the bind type and the current account, and initData shows them.
 * getVerifyCode asks for a code for that account and starts the same 120-second resend countdown
 * used on the bind screen. submit sends the typed code for checking. When the check succeeds,
 * AccountBindEmailActivity opens in rebind mode, and whatever result it returns is passed back to
 * the caller before this screen closes.
 */
package com.evtavio.mobile.ui.activities.user;

import android.content.Context;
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
import com.evtavio.mobile.ui.comm.BaseActivityWithMenuAndNet;
import com.evtavio.ysc.i5cc.R;

import java.util.HashMap;
import java.util.Map;

public class AccountReBindVerifyOldEmailAndPhoneActivity extends BaseActivityWithMenuAndNet {
    //region 变量
    public static final String INTENT_PARAM_TYPE = "bind_type";
    /**
     * Holds the current bound value given by AccountManagerActivity. It is shown on screen and
     * sent as "value" in both requests.
     */
    public static final String INTENT_PARAM_ACCOUNT = "account";

    /**
     * 1 changes the label to phone and any other value to email. The value is also passed on to
     * the bind screen.
     */
    private int bindType = 1; // 1, mobile; 2, email

    private String strAccount;

    /**
     * Used to start the bind screen. onActivityResult does not check this code.
     */
    private final static int REQUEST_BIND_BACK = 1000;

    private final static int REQUEST_GET_VERITY_CODE = 4000;    //获取验证码
    private final static int REQUEST_VERIFY_CODE = 4001;    //验证验证码

    /**
     * Has the same countdown as AccountBindEmailActivity: starting from 120, each tick takes one
     * and is scheduled again one second later, and the button is enabled again once the count
     * reaches 0.
     */
    private final static int MSG_TICK = 5000;
    private int tickCount = 120;
    private Button getVerifyCodeButton;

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
                        tickCount = 120;
                    }
                    break;
            }

            super.handleMessage(msg);
        }
    };
    //endregion

//--------------------------函数--------------------------------

    //region 系统函数
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_rebind_verify_account);
    }

    @Override
    protected void onDestroy() {
        // Drops queued ticks so the handler stops touching the button once the activity is
        // destroyed.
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

        getVerifyCodeButton = (Button)findViewById(R.id.getVerifyCodeButton);
        getVerifyCodeButton.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        Intent ownerIntent = getIntent();
        bindType = ownerIntent.getIntExtra(INTENT_PARAM_TYPE, 1);
        // Because the account comes from the Intent, getVerifyCode sends it without checking it
        // first.
        strAccount = ownerIntent.getStringExtra(INTENT_PARAM_ACCOUNT);

        TextView accountTextView = (TextView)findViewById(R.id.accountTextView);
        TextView accountLabelTextView = (TextView)findViewById(R.id.accountLabelTextView);
        EditText accountEditText = (EditText)findViewById(R.id.emailEditText);

        if(bindType == 1) {
            accountLabelTextView.setText("已绑定手机：");
        } else {
            accountLabelTextView.setText("已绑定邮箱：");
        }

        accountTextView.setText(strAccount);
    }

    /**
     * Any result from the bind screen, including a cancel, is copied to this activity's caller and
     * this screen closes. So AccountManagerActivity sees RESULT_OK only when the rebind itself
     * succeeded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode);
        finish();
    }

    @Override
    protected void onHttpSuccess(int RequestCode, String content) {
        closeProgressDlg();
        if (RequestCode == REQUEST_GET_VERITY_CODE) {
            try {
                OperationResultVo ret = DataParser.getOperationResultVo(content);
                if (ret.Success) {
                    // The button stays disabled until msgHandler finishes the countdown.
                    getVerifyCodeButton.setEnabled(false);
                    msgHandler.sendEmptyMessage(MSG_TICK);
                } else {
                    showToast(ret.Message);
                }
            } catch (HiDataException hiDataError) {
                showToast(hiDataError.Message);
            } catch (Exception error) {
                // Parse errors other than HiDataException are only logged here; no message is
                // shown.
                error.printStackTrace();
            }
        } else if (REQUEST_VERIFY_CODE == RequestCode) {
            try {
                OperationResultVo ret = DataParser.getOperationResultVo(content);
                if (ret.Success) {
                    Intent intent = new Intent(this, AccountBindEmailActivity.class);
                    // This activity's INTENT_PARAM_TYPE holds the same "bind_type" key as
                    // AccountBindEmailActivity's, so the bind screen reads this value.
                    intent.putExtra(INTENT_PARAM_TYPE, bindType);
                    // Operation type 2 makes the bind screen show the rebind title and hint.
                    intent.putExtra(AccountBindEmailActivity.INTENT_PARAM_OPERATION_TYPE, 2);

                    startActivityForResult(intent, REQUEST_BIND_BACK);
                } else {
                    showToast(ret.Message);
                }
            } catch (HiDataException hidataError) {
                showToast(hidataError.Message);
            } catch (Exception error) {
                error.printStackTrace();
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
     * 提交验证码
     */
    private void submit() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(((EditText)findViewById(R.id.etRegVerifyCode)).getWindowToken(), 0);

        EditText codeEditText = (EditText)findViewById(R.id.etRegVerifyCode);
        String strCode = codeEditText.getText().toString().trim();
        // An empty code, after trimming, stops here with an error on the field, and no request is
        // sent.
        if(strCode.isEmpty()) {
            codeEditText.setFocusable(true);
            codeEditText.setFocusableInTouchMode(true);
            codeEditText.requestFocus();
            codeEditText.requestFocusFromTouch();
            codeEditText.setError(getString(R.string.code_user_login_verify_code_error));
            return;
        }

        String url = app.getAppConfig().RestfulServer + "/AppShop/AppShopHandler.ashx?action=ValidVerfication";
        Map<String, String> params = new HashMap<>();
        // The server checks the code against the old account, not against any new value.
        params.put("value", strAccount);
        params.put("verifyCode", strCode);

        http.post(url, REQUEST_VERIFY_CODE, params);
        showProgressDlg();
    }

    /**
     * 获取验证码
     */
    private void getVerifyCode() {
        String url = app.getAppConfig().RestfulServer + "/AppShop/AppShopHandler.ashx?action=VerficationPhoneOrEmail";
        Map<String, String> params = new HashMap<>();
        params.put("value", strAccount);

        http.post(url, REQUEST_GET_VERITY_CODE, params);
        showProgressDlg();
    }
}
