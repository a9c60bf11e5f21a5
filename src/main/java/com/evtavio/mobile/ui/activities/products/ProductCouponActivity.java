/*
 * Lists the coupons of a promotion in a full-width window pinned to the bottom of the screen, and
 * lets the user claim one. The list is parsed locally from the promotion content passed in the
 * intent, and no request is made to show it. Each row's take button calls takeCoupon with that
 * row's coupon id, which posts it with the session token. The reply shows a success toast, sends
 * the user to login on error code 107, or shows the error text.
 */
package com.evtavio.mobile.ui.activities.products;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.CouponVo;
import com.evtavio.mobile.exceptions.HiDataException;
import com.evtavio.mobile.ui.activities.user.UserLoginActivity;
import com.evtavio.mobile.ui.comm.BaseActivityWithMenuAndNet;
import com.evtavio.ysc.i5cc.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductCouponActivity extends BaseActivityWithMenuAndNet {
    /**
     * Intent extra key for the raw promotion content that DataParser.getProductCoupons turns into
     * the coupon list.
     */
    public static String INTENT_PARAM_COUPON_CONTENT = "promotion_content";

    private static final int REQUEST_TAKE_COUPON = 100;

    private RecyclerView dataListView;
    private DataAdapter adapter;
    /**
     * Shared by the adapter's count and binding and by each row's click handler; it is filled once
     * in initData before the adapter is attached.
     */
    private List<CouponVo> data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_coupon);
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
        }
    }

    protected void initViews() {
        findViewById(R.id.imgBack).setOnClickListener(this);
    }

    protected void initData() {
        String strPromotionContent = getIntent().getStringExtra(INTENT_PARAM_COUPON_CONTENT);
        // The adapter calls data.size(), so this parse must return a list, which may be empty,
        // before the adapter is set.
        data = DataParser.getProductCoupons(strPromotionContent);
        dataListView = (RecyclerView) findViewById(R.id.dataListView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        dataListView.setLayoutManager(linearLayoutManager);
        adapter = new DataAdapter(this);
        dataListView.setAdapter(adapter);
    }

    /**
     * The id is sent as text ("" + 42 gives "42"), and the session token is sent even for guests;
     * an expired session comes back as error 107.
     */
    private void takeCoupon(int couponId) {
        showProgressDlg();
        String url = app.getAppConfig().RestfulServer + "/AppShop/AppShopHandler.ashx?action=GetCoupon";
        Map<String, String> params = new HashMap<String, String>();
        params.put("CouponId", "" + couponId);
        params.put("SessionId", Preferences.getAccessToken());
        http.post(url, REQUEST_TAKE_COUPON, params);
    }

    @Override
    protected void onHttpSuccess(int RequestCode, String content) {
        closeProgressDlg();
        try {
            // A false result closes the dialog without any message.
            if (DataParser.getTakeCouponResult(content)) {
                showToast("领取成功!");
            }
        } catch (HiDataException ex) {
            // Code 107 sends the user to the login screen instead of showing the server text.
            if (ex.ErrorCode == 107) {
                showToast("登录信息已失效，请重新登录");
                Intent intent = new Intent(this, UserLoginActivity.class);
                startActivity(intent);
            } else {
                showToast(ex.Message);
            }
        } catch (Exception e) {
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

    /**
     * An inner class, so it reads the activity's data list directly and its rows can call
     * takeCoupon.
     */
    public class DataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater mInflater;

        public DataAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row is inflated against the parent for layout params but not attached, since
            // RecyclerView attaches it itself.
            View couponItem = mInflater.inflate(R.layout.ly_products_coupon_item, parent, false);
            ItemViewHolder couponItemViewHolder = new ItemViewHolder(couponItem);
            // The price is written into the row's titleTextView.
            couponItemViewHolder.moneyTextView = (TextView) couponItem.findViewById(R.id.titleTextView);
            couponItemViewHolder.timeTextView = (TextView) couponItem.findViewById(R.id.timeTextView);
            couponItemViewHolder.contentTextView = (TextView) couponItem.findViewById(R.id.contentTextView);
            // The holder itself handles the take button, so a click can look up which row it
            // belongs to.
            couponItem.findViewById(R.id.takeTextView).setOnClickListener(couponItemViewHolder);
            return couponItemViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder item = (ItemViewHolder) holder;
            CouponVo coupon = data.get(position);
            // Prints the price with two decimals after a yuan sign, e.g. 5.5 becomes "¥5.50".
            item.moneyTextView.setText(String.format("¥%.2f", coupon.Price));
            item.timeTextView.setText(coupon.Time);
            item.contentTextView.setText(coupon.Condition);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView moneyTextView;
            TextView timeTextView;
            TextView contentTextView;
            TextView takeTextView;

            public ItemViewHolder(View v) {
                super(v);
            }

            @Override
            public void onClick(View v) {
                // The position is read at click time, so the coupon claimed is the one the row
                // currently shows, even after the holder has been reused.
                int pos = getAdapterPosition();
                switch (v.getId()) {
                    case R.id.takeTextView:
                        takeCoupon(data.get(pos).Id);
                        break;
                }
            }
        }

    }
}
