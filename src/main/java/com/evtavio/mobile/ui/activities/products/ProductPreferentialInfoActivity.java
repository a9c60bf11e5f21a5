/*
 * Shows promotion and gift text passed in the launching intent, in a window stretched to full
 * width and anchored to the bottom of the screen. initData hides each section and its divider when
 * its text is empty and otherwise fills its TextView; the back button finishes the activity. No
 * requests are made here, so the HTTP callbacks are empty.
 */
package com.evtavio.mobile.ui.activities.products;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.evtavio.mobile.ui.comm.BaseActivityWithMenuAndNet;
import com.evtavio.ysc.i5cc.R;

public class ProductPreferentialInfoActivity extends
        BaseActivityWithMenuAndNet {

    /**
     * Extra keys read in initData; both extras must be present, since isEmpty is called on them
     * directly.
     */
    public static String INTENT_PARAM_PROMOTION_CONTENT = "promotion_content";
    public static String INTENT_PARAM_GIFT_CONTENT = "gift_content";

    private TextView promotionTextView;
    private TextView giftTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_preferential);

        // Applied after setContentView, widening the window to match the parent and setting its
        // gravity to the bottom.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void initViews() {
        this.findViewById(R.id.imgBack).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        String strPromotionContent = getIntent().getStringExtra(INTENT_PARAM_PROMOTION_CONTENT);
        // An empty promotion text hides both the section and its divider line; the gift section
        // below follows the same rule.
        if (strPromotionContent.isEmpty()) {
            findViewById(R.id.preferential1View).setVisibility(View.GONE);
            findViewById(R.id.preferential1LineView).setVisibility(View.GONE);
        } else {
            TextView promotionTextView = (TextView) this.findViewById(R.id.promotionTextView);
            promotionTextView.setText(strPromotionContent);
        }

        String strGiftContent = getIntent().getStringExtra(INTENT_PARAM_GIFT_CONTENT);
        if (strGiftContent.isEmpty()) {
            findViewById(R.id.preferential2View).setVisibility(View.GONE);
            findViewById(R.id.preferential2LineView).setVisibility(View.GONE);
        } else {
            TextView giftTextView = (TextView) this.findViewById(R.id.giftTextView);
            giftTextView.setText(strGiftContent);
        }
    }

    @Override
    protected void onHttpSuccess(int RequestCode, String content) {

    }

    @Override
    protected void onHttpTimeout(int RequestCode) {

    }

    @Override
    protected void onHttpFailed(int RequestCode, int ErrorCode, String ErrorMsg) {

    }
}
