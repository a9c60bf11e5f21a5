/*
 * Collects a product question in a full-width window pinned to the bottom of the screen. Submit
 * checks the contact field, then the question field, and stops at the first empty one, focusing it
 * and showing an error on it. When both are filled it shows a progress dialog and posts the
 * product id, contact, text and, only for a logged-in user, the session id. A true parse result
 * shows a success toast and closes the window; errors and timeouts close the dialog and show a
 * toast.
 */
package com.evtavio.mobile.ui.activities.products;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.exceptions.HiDataException;
import com.evtavio.mobile.ui.comm.BaseActivityWithMenuAndNet;
import com.evtavio.mobile.utils.AppUtils;
import com.evtavio.ysc.i5cc.R;

import java.util.HashMap;
import java.util.Map;

public class ProductConsultationActivity extends BaseActivityWithMenuAndNet {
    /**
     * Intent extra key for the product id; initData reads it and submitConsultation sends it as
     * ProductId.
     */
    public static String INTENT_PARAM_ID = "product_id";

    private static final int REQUEST_SUBMIT_CONSULTATION = 100;

    private String productId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_consultation);
        // Widening the window and anchoring it to the bottom edge makes this activity appear as a
        // panel across the bottom of the screen.
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.width = WindowManager.LayoutParams.MATCH_PARENT;
        p.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(p);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.submitTextView:
                submitConsultation();
                break;
        }
    }

    protected void initViews() {
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.submitTextView).setOnClickListener(this);
    }

    protected void initData() {
        productId = getIntent().getStringExtra(INTENT_PARAM_ID);
    }

    private void submitConsultation() {
        EditText inputEditText = (EditText) findViewById(R.id.userNameEditText);
        String userName = inputEditText.getText().toString();
        // Only a zero-length string counts as empty here; text that is all spaces passes.
        if (userName.isEmpty()) {
            // The field is made focusable before requesting focus so the focus request and the
            // error popup land on it.
            inputEditText.setFocusable(true);
            inputEditText.setFocusableInTouchMode(true);
            inputEditText.requestFocus();
            inputEditText.requestFocusFromTouch();
            inputEditText.setError("请输入您联系方式");
        } else {
            // The variable is reused for the second field; the contact text has already been
            // copied into userName.
            inputEditText = (EditText) findViewById(R.id.contentEditText);
            String content = inputEditText.getText().toString();
            if (content.isEmpty()) {
                inputEditText.setFocusable(true);
                inputEditText.setFocusableInTouchMode(true);
                inputEditText.requestFocus();
                inputEditText.requestFocusFromTouch();
                inputEditText.setError("请输入您要咨询的内容");
            } else {
                // The dialog is shown before the request and each HTTP callback closes it.
                showProgressDlg();
                String url = app.getAppConfig().RestfulServer + "/AppShop/AppShopHandler.ashx?action=ProductConsultations";
                Map<String, String> params = new HashMap<String, String>();
                params.put("ProductId", productId);
                params.put("userName", userName);
                params.put("consultationText", content);
                // Guests can submit too: the session id is added only when the stored token is
                // valid.
                if (AppUtils.IsValidAccessToken()) {
                    params.put("SessionId", Preferences.getAccessToken());
                }
                http.post(url, REQUEST_SUBMIT_CONSULTATION, params);
            }
        }
    }

    @Override
    protected void onHttpSuccess(int RequestCode, String content) {
        closeProgressDlg();
        try {
            // A false result just closes the dialog and leaves the form open with no message.
            if (DataParser.getOperationResult(content)) {
                showToast("咨询成功!");
                finish();
            }
        } catch (HiDataException ex) {
            showToast(ex.Message);
        } catch (Exception e) {
            // Any other failure while reading the reply shows the generic parse-error text.
            e.printStackTrace();
            showToast(R.string.data_parser_error);
        }
    }

    @Override
    protected void onHttpTimeout(int RequestCode) {
        showToast("操作超时");
        closeProgressDlg();
    }

    @Override
    protected void onHttpFailed(int RequestCode, int ErrorCode, String ErrorMsg) {
        showToast(ErrorMsg);
        closeProgressDlg();
    }
}
