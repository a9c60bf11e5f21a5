/*
 * Shows a group-buy product detail screen built from two snap pages, a product page on top and a
 * comment page below. The top page loads the product from the id in the launch intent and reports
 * the product, its id, content, status, group stock and activity id back through callbacks, which
 * this class keeps in fields. The bottom page loads its comments once, on the first downward snap
 * after the product is known. Buy buttons need a valid access token; buyNow then opens the order
 * web page if a SKU is chosen, or first opens the spec picker, whose result calls buyNow again.
 * onButtonChange relies on onGetProductStatus having already set Status.
 */
package com.evtavio.mobile.ui.activities.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.entities.GroupProductInfoVo;
import com.evtavio.mobile.entities.UserInfoVo;
import com.evtavio.mobile.ui.activities.user.UserLoginActivity;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.mobile.ui.comm.BaseActivityWithMenu;
import com.evtavio.mobile.utils.AppUtils;
import com.evtavio.mobile.widgets.group.CompatibleTwoPageView;
import com.evtavio.ysc.i5cc.R;
import com.meiqia.meiqiasdk.util.MQIntentBuilder;

import java.util.HashMap;

public class GroupListDetailActivity extends BaseActivityWithMenu implements GroupListDetailPageOne.onCallbackListener,
                                                                             CompatibleTwoPageView.PageSnapedListener {

    /**
     * Request code for the spec picker; its result supplies the SKU and quantity and then resumes
     * buying.
     */
    private static final int SKU_SELECTED_ACTIVITY_CALL_BACK = 2001;

    private String productId;                   //商品ID

    /**
     * Extra key whose value is read in initViews and handed to the top page to load the product.
     */
    public static final String INTENT_PARAM_ID    = "hgid";
    /**
     * Request code for login; onActivityResult takes no further step for it, so the user must tap
     * buy again after logging in.
     */
    private static final int   LOGIN_ACTIVITY_CALL_BACK = 2000;


    /**
     * One-shot flag: it is cleared only when the comment load actually starts.
     */
    private boolean isLoadDown = true;

    private CompatibleTwoPageView mCompatibleTwoPageView;

    private GroupListDetailPageOne topView;               //上拉商品信息
    private GroupPageTwo bottomView;               //下拉商品评价

    private LinearLayout layoutOpen;
    private Button       btnBuyOld;
    private Button       btnBuyNew;
    //商品规格及活动库存信息
    private String Stock = "1";
    /**
     * Group stock starts at "1" until upGroupProductStockGroup replaces it, and is passed to the
     * spec picker.
     */
    private String StockGroup = "1";
    /**
     * Empty until the spec picker returns; while empty, buyNow opens the picker instead of the
     * order page.
     */
    private String SKUID = "";

    private LinearLayout layoutClose;
    private Button btnBuyClos;                   //原价买
    private Button btnMoreGroup;                 //更多拼团
    private Button btnMoreGroupWithNoActivity;   //更多拼团（此拼团不可用）

    private RelativeLayout layoutMoreGroup;

    private ImageView imgMQService;           //客服

    //商品基本信息
    private GroupProductInfoVo product = null;

    //是否是拼团类型：拼团（true）单独购买（false）
    private boolean IsGroup = false;
    /**
     * Type echoed back by the spec picker; both known values lead to buyNow with the IsGroup saved
     * at tap time.
     */
    private int groupBuyType;

    //拼团状态：1：正常   2：单抢    3：结束
    private String Status;

    /**
     * Spec content passed to the picker, set by upContent; selectSKU does nothing while it is
     * empty.
     */
    private String strProductContent = null;

    /**
     * Set through onChange and inserted into the group-buy order URL.
     */
    private String FightGroupActivityId = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_list_detail);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initViews() {
        findViewById(R.id.imgBack).setOnClickListener(this);  //返回
        findViewById(R.id.imgMore).setOnClickListener(this);  //更多弹出菜单

        mCompatibleTwoPageView = (CompatibleTwoPageView) findViewById(R.id.compatible_page);
        // Both pages get layouts inflated without a parent, then become the two snap pages.
        topView = new GroupListDetailPageOne(this, inflate(R.layout.page_group_list_one), app);
        bottomView = new GroupPageTwo(this, inflate(R.layout.page_group_two), app);
        mCompatibleTwoPageView.setSnapPages(topView, bottomView);

        topView.setOnCallbackListener(this);
        mCompatibleTwoPageView.setPageSnapListener(this);

        // Starts the product load; the callbacks below fill in product, id, status and stock
        // afterwards.
        topView.getData(getIntent().getStringExtra(INTENT_PARAM_ID));

        layoutOpen = (LinearLayout) findViewById(R.id.layout_open);
        btnBuyOld = (Button)findViewById(R.id.btn_buy_old);
        btnBuyNew = (Button)findViewById(R.id.btn_buy_group);
        
        layoutClose = (LinearLayout) findViewById(R.id.layout_close);
        btnBuyClos = (Button)findViewById(R.id.btn_buy_close);
        btnMoreGroup = (Button)findViewById(R.id.btn_more_group);

        imgMQService = (ImageView)findViewById(R.id.img_mq_service); //在线客服

        // The customer-service icon is hidden when the preference says the chat service is not
        // supported.
        if (!Preferences.isSupportMQServcie()) {
            imgMQService.setVisibility(View.GONE);
        }

        layoutMoreGroup = (RelativeLayout) findViewById(R.id.layout_more_group);
        btnMoreGroupWithNoActivity = (Button)findViewById(R.id.btn_more_group_with_noactivity);

        ((TextView)findViewById(R.id.tvTitle)).setText("拼团商品详情");

        btnBuyOld.setOnClickListener(this);
        btnBuyNew.setOnClickListener(this);
        btnBuyClos.setOnClickListener(this);
        btnMoreGroup.setOnClickListener(this);
        btnMoreGroupWithNoActivity.setOnClickListener(this);

        imgMQService.setOnClickListener(this);
    }

    /**
     * Opens a Meiqia chat screen; when member info exists, the real name is sent as "name" and the
     * UID binds the chat to that customer, otherwise the client info map stays empty.
     */
    private void openCustomerService() {
        UserInfoVo data = Preferences.getMemberinfo();

        HashMap<String, String> clientInfo = new HashMap<>();
        if (data !=null ) {
            clientInfo.put("name", data.realName);
        }

        MQIntentBuilder builder = new MQIntentBuilder(this)
                .setClientInfo(clientInfo); // 设置顾客信息
        if (data != null) {
            builder.setCustomizedId(data.UID); // 绑定 SDK 用户与美洽后台顾客资料
        }
        Intent mqIntent = builder.build();
        startActivity(mqIntent);
    }

    @Override
    public void onClick(View v) {
        // The base class handles the click first, then this switch handles the ids it knows.
        super.onClick(v);
        switch (v.getId()){

            case R.id.imgBack:
                finish();
                break;
            case R.id.imgMore : //显示更多菜单
                showMenu(v);
                break;
            // Clears activities above the list and finishes this one, so the detail screen is not
            // left behind it.
            case R.id.btn_more_group:{
                Intent intent = new Intent(this, GroupListProductActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("title","拼团");
                startActivity(intent);
                finish();
            }
                break;
            // Original-price purchase from the open bar: single buy when logged in, otherwise
            // login with a result code plus a prompt toast.
            case R.id.btn_buy_old: {
                if (AppUtils.IsValidAccessToken())
                {
                    IsGroup = false;
                    buyNow(IsGroup);
                    break;
                }
                else {
                    Intent intent = new Intent(this, UserLoginActivity.class);
                    startActivityForResult(intent, LOGIN_ACTIVITY_CALL_BACK);
                    showToast(R.string.toast_login_prompts);
                    break;
                }


            }
            // Group purchase; IsGroup is stored so a later spec-picker result resumes the same
            // kind of buy.
            case R.id.btn_buy_group:
            {

                if (AppUtils.IsValidAccessToken())
                {
                    IsGroup = true;
                    buyNow(IsGroup);
                    break;
                }
                else {
                    Intent intent = new Intent(this, UserLoginActivity.class);
                    startActivityForResult(intent, LOGIN_ACTIVITY_CALL_BACK);
                    showToast(R.string.toast_login_prompts);
                    break;
                }

            }

            // Original-price purchase from the closed bar, shown when the group activity is not
            // running.
            case R.id.btn_buy_close:
            {
                if (AppUtils.IsValidAccessToken())
                {
                    IsGroup = false;
                    buyNow(IsGroup);
                    break;
                }
                else {
                    Intent intent = new Intent(this, UserLoginActivity.class);
                    startActivityForResult(intent, LOGIN_ACTIVITY_CALL_BACK);
                    showToast(R.string.toast_login_prompts);
                    break;
                }


            }
            case R.id.btn_more_group_with_noactivity: // 跳转到拼团列表页面
            {
                Intent intent = new Intent(this, GroupListProductActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("title","拼团");
                startActivity(intent);
                finish();
            }

                break;
            // Unlike the buy buttons, login here is started without a result code, so nothing
            // resumes after it.
            case R.id.img_mq_service: {
                if (AppUtils.IsValidAccessToken())
                {
                    openCustomerService();
                    break;
                }
                else {
                    Intent mqIntent = new Intent(this, UserLoginActivity.class);
                    startActivity(mqIntent);
                    showToast(R.string.toast_login_prompts);
                    break;
                }


            }


            default: break;
        }
    }



    private View inflate(int resId) {
        return LayoutInflater.from(this).inflate(resId, null);
    }

    @Override
    public void onSnapedCompleted(int derection) {
        // Only direction 1 (snapping down to the comments) triggers work; -1 and other values are
        // ignored.
        if(derection != -1){
            if(derection == 1){
                //下拉加载商品评价
                if(isLoadDown){
                    // If id or product has not arrived yet, the flag stays true so a later snap
                    // retries the load.
                    if((productId!=null)&&(product != null))
                    {
                        isLoadDown = false;
                        bottomView.getData(productId,product.ConsultationCount);
                    }
                }
            }
        }
    }

	@Override
	public void onChange(String groupActivityId) {
		// 获取拼团活动ID
		FightGroupActivityId = groupActivityId;
	}

    /**
     * Picks the button bar by Status: "1" shows the open bar with both prices, "2" the closed bar
     * with original price and more-groups, "3" the closed bar plus the more-groups layout; for
     * example Status "1" with prices "99" and "59" gives "¥99  原价买" and "¥59  去拼团".
     */
    @Override
    public void onButtonChange(String oldPrice,String newPrice) {
        //此拼团活动正常
        if(Status.equals("1")){
            layoutOpen.setVisibility(View.VISIBLE);
            layoutClose.setVisibility(View.GONE);
            layoutMoreGroup.setVisibility(View.GONE);

            btnBuyOld.setText("¥"+oldPrice+"  原价买");
            //新价格
            btnBuyNew.setText("¥"+newPrice+"  去拼团");
            // With activity stock "0" the group button is greyed out and disabled; nothing here
            // enables it again.
            if(product.ActivityStock.equals("0"))
            {
                btnBuyNew.setEnabled(false);
                btnBuyNew.setBackgroundResource(R.drawable.btn_gray);
            }

        }
        //此拼团活动失效，当前状态为单抢
        else if(Status.equals("2")){
            layoutOpen.setVisibility(View.GONE);
            layoutClose.setVisibility(View.VISIBLE);
            layoutMoreGroup.setVisibility(View.GONE);

            btnBuyClos.setText("¥"+oldPrice+"  原价买");
            btnMoreGroup.setText("更多拼团");

        }
        //此拼团活动失效，当前状态为结束
        else if(Status.equals("3")){
            layoutOpen.setVisibility(View.GONE);
            layoutClose.setVisibility(View.VISIBLE);
            // For the ended state the button texts are left as they were; only visibility changes.
            layoutMoreGroup.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onGetProductId(String productId) {
        this.productId = productId;
    }

    @Override
    public void upGroupProductInfo(GroupProductInfoVo productDetail){
        product = productDetail;
    }

    @Override
    public void upContent(String content) {
        strProductContent = content;
    }

    @Override
    public void upGroupProductStockGroup(String stockGroup) {
        StockGroup = stockGroup;
    }

    @Override
	public void onGetProductStatus(String Status) {
		this.Status = Status;
	}


    /**
     * 选择商品的规格
     */
    private void selectSKU(int selectedForOperationType) {
        // Type 1 means single buy and 2 group buy, as chosen in buyNow; current SKU, stock and
        // group stock are passed so the picker can show them.
        if (!strProductContent.isEmpty()) {
            Intent intent = new Intent(this, GroupProductStanderActivity.class);
            intent.putExtra(GroupProductStanderActivity.INTENT_PARAM_CONTENT, strProductContent);
            intent.putExtra(GroupProductStanderActivity.INTENT_PARAM_SKU_ID, SKUID);
            intent.putExtra(GroupProductStanderActivity.INTENT_PARAM_STOCK, Stock);
            intent.putExtra(GroupProductStanderActivity.INTENT_PARAM_STOCK_GROUP, StockGroup);
            intent.putExtra(GroupProductStanderActivity.INTENT_PARAM_TYPE, selectedForOperationType);
            startActivityForResult(intent, SKU_SELECTED_ACTIVITY_CALL_BACK);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, and super is called for every request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case LOGIN_ACTIVITY_CALL_BACK:
                    break;
                case SKU_SELECTED_ACTIVITY_CALL_BACK:
                    // Storing the returned SKU makes the following buyNow call go to the order
                    // page; an empty SKU would open the picker again.
                    SKUID = data.getStringExtra(GroupProductStanderActivity.INTENT_PARAM_SKU_ID);
                    Stock = data.getStringExtra(GroupProductStanderActivity.INTENT_PARAM_STOCK);
                    data.getStringExtra(GroupProductStanderActivity.INTENT_PARAM_SKU_TEXT);
                    groupBuyType = data.getIntExtra(GroupProductStanderActivity.INTENT_PARAM_TYPE, 0);
                    // Both types call buyNow with the saved IsGroup flag, not with groupBuyType
                    // itself.
                    switch (groupBuyType){
                        case 1:
                            buyNow(IsGroup);
                            break;
                        case 2:
                            buyNow(IsGroup);
                            break;
                    }
                    break;

            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Does nothing until the product is loaded. With a SKU, for example a group buy with SKU
     * "12_3" and Stock "2", the URL becomes RestfulServer +
     * "/appshop/SubmmitOrder.aspx?from=fightGroup&fightGroupActivityId=<id>&fightGroupId=0&productSku=12_3&SessionId=<token>&buyAmount=2",
     * and Stock is sent as the quantity.
     */
    private void buyNow(boolean isGroup){
        String url;
        if(product != null){
            if((SKUID != null) &&!SKUID.isEmpty()){
                url = app.getAppConfig().RestfulServer + "/appshop/SubmmitOrder.aspx?from=";

                if(isGroup){
                    url += "fightGroup&fightGroupActivityId="+ FightGroupActivityId +"&fightGroupId=0&productSku="+ SKUID +"&SessionId="
                            + Preferences.getAccessToken()+"&buyAmount="+Stock;
                }else{
                    url += "signBuy&productSku="+SKUID+"&SessionId="+Preferences.getAccessToken()+"&buyAmount="+Stock;
                }

                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("webTitle","确认订单");
                intent.putExtra("webUrl", url);
                startActivity(intent);
            }else{
                // Without a SKU the spec picker opens first, and its result calls back into
                // buyNow.
                if(isGroup){
                    selectSKU(2);
                }else{
                    selectSKU(1);
                }
            }
        }

    }
}
