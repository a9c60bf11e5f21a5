/*
 * Shows the detail of a group-buy group the user is in, split across two snap pages.
 * GroupHasJoinPageOne loads the group from the Intent's group id and calls back with the product
 * id, the member record, a countdown Timer and which button bar to show. GroupPageTwo loads more
 * detail the first time the user snaps down. The join button checks login, then either opens spec
 * selection or, once a SKU is chosen, opens the order web page. The call-friend button first
 * fetches share data over HTTP into shareVo and opens the Umeng share panel; after a share has
 * opened, later presses reuse shareVo.
 */
package com.evtavio.mobile.ui.activities.group;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.GroupMemberVo;
import com.evtavio.mobile.entities.GroupShareVo;
import com.evtavio.mobile.ui.activities.user.UserLoginActivity;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.mobile.ui.comm.BaseActivityWithMenuAndNet;
import com.evtavio.mobile.utils.AppUtils;
import com.evtavio.mobile.widgets.WhorlView;
import com.evtavio.mobile.widgets.group.CompatibleTwoPageView;
import com.evtavio.ysc.i5cc.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import java.util.Timer;

/**
 * 已拼团 页面
 */
public class GroupHasJoinActivity extends BaseActivityWithMenuAndNet implements GroupHasJoinPageOne.onCallbackListener ,
        CompatibleTwoPageView.PageSnapedListener{

    //region Fields
    /** Intent */
    public static final String FIGHT_GROUP_ID="fightGroupId";
    /**
     * Intent keys for the activity id, group stock and product content, read in initData; the
     * group id key is read in initViews.
     */
    public static final String FIGHT_ACTIVITYID="fightActivityId";
    public static final String FIGHT_STOCK_GROUP="fightStock";
    public static final String FIGHT_CONTENT="fightContent";
    /**
     * Request code for the share-data fetch, matched in onHttpSuccess.
     */
    public static final int REQUEST_SHARE_ACTION=2016;
    /**
     * Login returns come back with this code, but onActivityResult acts only on the SKU code, so
     * the purchase does not resume after login.
     */
    private static final int LOGIN_ACTIVITY_CALL_BACK = 2022;
    /**
     * Request code for the spec selector; its OK result stores the SKU and amount and retries the
     * purchase.
     */
    public static final int SKU_SELECTED_ACTIVITY_CALL_BACK = 2003;

    private final UMSocialService mController = UMServiceFactory
            .getUMSocialService("com.umeng.share");

    private View lyLoading;
    private WhorlView whorlView;
    /**
     * Timer created by page one and handed over through onGetTimer; onDestroy cancels it.
     */
    private Timer timer;

    private LinearLayout layoutJoinGroup;
    private Button btnMoreGroup;
    private Button btnJoinGropu;
    private LinearLayout layoutCallFriend;
    private Button btnCallFriend;

    private CompatibleTwoPageView mCompatibleTwoPageView;
    private GroupHasJoinPageOne topView;
    private GroupPageTwo bottomView;
    /**
     * Set by page one's callbacks; until both this and memberVo arrive, page two is not loaded.
     */
    private String productId;
    private GroupMemberVo memberVo;
    /**
     * An empty SKUID means no spec has been chosen yet, so onBuyAction routes to selectSKU instead
     * of ordering.
     */
    private String SKUID = "";
    /**
     * Purchase amount as text, sent as buyAmount; it starts at "1" and is replaced by the
     * selector's result.
     */
    private String Stock = "1";
    /**
     * Overwritten in initData by the Intent extra, which is null when the launcher omits it.
     */
    private String StockGroup="1";
    private String strProductContent=null;
    private String FightGroupActivityId=null;

    /**
     * Cleared the first time page two loads, so snapping down again does not reload it.
     */
    private boolean isLoadDown = true;
    /**
     * Stays true until share() reaches the share panel, so every press fetches share data until
     * then.
     */
    private boolean isFirstShare=true;

    private GroupShareVo shareVo;
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_hasjoin_or_nostart);
    }

    @Override
    protected void initViews() {
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.imgMore).setOnClickListener(this);
        mCompatibleTwoPageView = (CompatibleTwoPageView) findViewById(R.id.compatible_page);
        // Page one receives the launching Intent as well as its inflated layout.
        topView = new GroupHasJoinPageOne(this,inflate(R.layout.page_group_one),app ,getIntent());

        bottomView = new GroupPageTwo(this,inflate(R.layout.page_group_two),app);


        mCompatibleTwoPageView.setPageSnapListener(this);

        layoutJoinGroup=(LinearLayout)findViewById(R.id.layout_join_group);
        btnMoreGroup=(Button)findViewById(R.id.btn_more_group);
        btnJoinGropu=(Button)findViewById(R.id.btn_join_group);

        layoutCallFriend=(LinearLayout)findViewById(R.id.layout_call_friend);
        btnCallFriend=(Button)findViewById(R.id.btn_call_friend);

        btnCallFriend.setOnClickListener(this);
        btnMoreGroup.setOnClickListener(this);
        btnJoinGropu.setOnClickListener(this);

        TextView textView=(TextView)findViewById(R.id.tvTitle);
        textView.setText("拼团商品详情");

        lyLoading = findViewById(R.id.lyLoading);
        if (lyLoading != null) {
            whorlView = (WhorlView) lyLoading.findViewById(R.id.whorl2);
        }

        // The pages and the callback listener are set before getData, so callbacks fired while
        // page one loads have a receiver.
        mCompatibleTwoPageView.setSnapPages(topView, bottomView);
        topView.setOnCallbackListener(this);
        topView.getData(getIntent().getStringExtra(FIGHT_GROUP_ID));
    }

    @Override
    protected void initData() {
        //移除腾讯、QQ、QQ空间、新浪分享
        mController.getConfig().removePlatform(SHARE_MEDIA.TENCENT, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA);
        mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE);

        //添加微信平台
        UMWXHandler wxCircleHandler = new UMWXHandler(GroupHasJoinActivity.this, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        // setToCircle(true) makes this handler target WeChat Moments; the next one targets WeChat
        // chat.
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();

        UMWXHandler wxHandler = new UMWXHandler(GroupHasJoinActivity.this, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        wxHandler.addToSocialSDK();

        //添加QQ平台
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(GroupHasJoinActivity.this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        qqSsoHandler.addToSocialSDK();
        //添加QZone平台
        QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(GroupHasJoinActivity.this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        qZoneSsoHandler.addToSocialSDK();

        // Extras are read here and later passed to the spec selector and the order URL.
        StockGroup=getIntent().getStringExtra(FIGHT_STOCK_GROUP);
        strProductContent=getIntent().getStringExtra(FIGHT_CONTENT);
        FightGroupActivityId=getIntent().getStringExtra(FIGHT_ACTIVITYID);

    }
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.imgBack:
                finish();
                break;
            case R.id.imgMore:
                showMenu(v);
                break;
            /**
             * 更多团购
             */
            case R.id.btn_more_group:
                // CLEAR_TOP reuses an existing list screen in the back stack, and this screen
                // finishes so Back does not return to it.
                Intent intent=new Intent(GroupHasJoinActivity.this,GroupListProductActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("title","拼团");
                startActivity(intent);
                finish();
                break;
            /**
             * 参团
             */
            case R.id.btn_join_group:
                /** 首先判断用户是否登录 */
                if (AppUtils.IsValidAccessToken()) {
                    // A valid token goes straight to buying; return leaves the method just as the
                    // break would.
                    onBuyAction();
                    return;
                } else {
                    /** 未登录跳转登陆 */
                    Intent logingIntent = new Intent(GroupHasJoinActivity.this, UserLoginActivity.class);

                    // Without a valid token the login screen opens for a result and a prompt toast
                    // is shown.
                    startActivityForResult(logingIntent, LOGIN_ACTIVITY_CALL_BACK);
                    showToast(R.string.toast_login_prompts);
                }
                break;
            /**
             * 召唤好友||分享
             */
            case R.id.btn_call_friend:
                // The first press fetches share data, and onHttpSuccess opens the panel; later
                // presses share directly from the cached shareVo.
                if(isFirstShare){
                    onShareAction();
                }else{
                    share();
                }
                break;
        }
    }
    /**
     * BuyNow
     */
    private void onBuyAction(){
        // With a SKU chosen, the order URL carries the group, SKU, session token and amount. SKU
        // 12 with Stock "2" ends with "productSku=12&SessionId=…&buyAmount=2". memberVo must
        // already have come from page one.
        if (SKUID != null && !SKUID.isEmpty()) {
            String url=app.getAppConfig().RestfulServer+"/appshop/SubmmitOrder.aspx?from=";
            url += "fightGroup&fightGroupActivityId=" + FightGroupActivityId +
                    "&fightGroupId=" + memberVo.GroupId +
                    "&productSku=" + SKUID +
                    "&SessionId=" + Preferences.getAccessToken() +
                    "&buyAmount=" + Stock;
            Intent intent = new Intent(GroupHasJoinActivity.this, WebViewActivity.class);
            intent.putExtra("webTitle", "确认订单");
            intent.putExtra("webUrl", url);
            startActivity(intent);
        } else {
            //先选择规格
            selectSKU();
        }
    }

    /**
     * share
     */
    private void onShareAction(){
        /**
         * 分享
         */
        if(memberVo==null){
            // Without the member record there is no group id to request share data for.
            showToast("未获取到团Id");
            return;
        }
        // A GET for share data; the response comes back in onHttpSuccess under
        // REQUEST_SHARE_ACTION.
        String url=app.getAppConfig().RestfulServer+"/AppShop/AppShopHandler.ashx?action=FightGroupShare&FightGroupId="+memberVo.GroupId;
        http.get(url,REQUEST_SHARE_ACTION,-1);
    }

    /**
     * 增加规格型号
     */
    private void selectSKU(){
        // The selector opens only when product content exists; type 2 is passed along with the
        // current SKU and amount.
        if(!strProductContent.isEmpty()){
            Intent intent = new Intent(GroupHasJoinActivity.this, GroupProductStanderActivity.class);
            intent.putExtra(GroupProductStanderActivity.INTENT_PARAM_CONTENT,strProductContent);
            intent.putExtra(GroupProductStanderActivity.INTENT_PARAM_SKU_ID, SKUID);
            intent.putExtra(GroupProductStanderActivity.INTENT_PARAM_STOCK, Stock);
            intent.putExtra(GroupProductStanderActivity.INTENT_PARAM_STOCK_GROUP,StockGroup);
            intent.putExtra(GroupProductStanderActivity.INTENT_PARAM_TYPE, 2);
            startActivityForResult(intent, SKU_SELECTED_ACTIVITY_CALL_BACK);
        }
    }
    /**
     * 选择后的返回
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results for the SKU request are handled. Calling onBuyAction again then takes
        // the order branch, unless the returned SKU is empty, in which case the selector opens
        // again.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SKU_SELECTED_ACTIVITY_CALL_BACK: {
                    SKUID = data.getStringExtra(GroupProductStanderActivity.INTENT_PARAM_SKU_ID);
                    Stock = data.getStringExtra(GroupProductStanderActivity.INTENT_PARAM_STOCK);
                    /**
                     * 获取规格的内容
                     */
                    String skuText=data.getStringExtra(GroupProductStanderActivity.INTENT_PARAM_SKU_TEXT);
                    int type=data.getIntExtra(GroupProductStanderActivity.INTENT_PARAM_TYPE,0);
                    onBuyAction();
                }
                break;
            }
        }
        // super runs after the local handling for every request and result code.
        super.onActivityResult(requestCode, resultCode, data);
    }
    private  void share(){
        if(shareVo == null){
            showToast("分享地址不存在");
            return;
        }


        String shareTitle = shareVo.Name;
        // Title and body fall back to string resources when blank, but a blank URL stops the share
        // with a toast.
        if (shareTitle == null || shareTitle.trim().length() == 0) {
            shareTitle = getResources().getString(R.string.code_about_share_title);
        }
        String shareContent=shareVo.Desc;
        if (shareContent == null || shareContent.trim().length() == 0) {
            shareContent = getResources().getString(R.string.code_about_share_content);
        }
        String shareUrl = shareVo.ShareUrl;
        if(shareUrl == null || shareUrl.trim().length() == 0){
            showToast("分享地址不存在！");
            return;
        }else{
            if(Preferences.getMemberinfo()!=null){
                // With a member logged in, the UID is appended as a ReferralUserId parameter
                // joined with "&".
                shareUrl = shareUrl + "&ReferralUserId=" + Preferences.getMemberinfo().UID;
            }
        }
        // The link is also appended to the body for targets that show only text.
        shareContent=shareContent+shareUrl;
        UMImage shareImage=new UMImage(GroupHasJoinActivity.this,shareVo.Image);

        /**
         * 微信
         */
        WeiXinShareContent weiXinShareContent = new WeiXinShareContent();
        weiXinShareContent.setTitle(shareTitle);
        weiXinShareContent.setShareContent(shareContent);
        if (shareImage != null)
        {
            weiXinShareContent.setShareImage(shareImage);
        }
        weiXinShareContent.setTargetUrl(shareUrl);
        mController.setShareMedia(weiXinShareContent);

        // 设置朋友圈分享的内容
        CircleShareContent circleMedia = new CircleShareContent();
        circleMedia.setTitle(shareTitle);
        circleMedia.setShareContent(shareContent);
        if (shareImage != null)
        {
            circleMedia.setShareImage(shareImage);
        }
        circleMedia.setTargetUrl(shareUrl);
        mController.setShareMedia(circleMedia);

        /**
         * QQ
         */
        QQShareContent qqShareContent = new QQShareContent();
        qqShareContent.setTitle(shareTitle);
        qqShareContent.setShareContent(shareContent);
        if (shareImage != null)
        {
            qqShareContent.setShareImage(shareImage);
        }
        qqShareContent.setTargetUrl(shareUrl);
        mController.setShareMedia(qqShareContent);

        // 设置QQ空间分享内容
        QZoneShareContent qzone = new QZoneShareContent();
        qzone.setTitle(shareTitle);
        qzone.setShareContent(shareContent);
        if (shareImage != null)
        {
            qzone.setShareImage(shareImage);
        }

        qzone.setTargetUrl(shareUrl);
        mController.setShareMedia(qzone);

        /**
         * 新浪
         */
        SinaShareContent sinaShareContent = new SinaShareContent();
        sinaShareContent.setTitle(shareTitle);
        // Sina's body ends with the URL twice, since shareContent already has it appended.
        sinaShareContent.setShareContent(shareContent + shareUrl);
        if (shareImage != null)
        {
            sinaShareContent.setShareImage(shareImage);
        }
        sinaShareContent.setTargetUrl(shareUrl);
        mController.setShareMedia(sinaShareContent);

        mController.openShare(GroupHasJoinActivity.this, new SocializeListeners.SnsPostListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int eCode,
                                   SocializeEntity socializeEntity) {
                // Only completion code 200 shows the success toast.
                if (eCode == 200) {
                    showToast("分享成功");
                }
            }
        });

        // Reached only after the panel opened, so an early return above leaves the next press
        // fetching again.
        isFirstShare=false;
    }
    @Override
    protected void onHttpSuccess(int RequestCode, String content) {
        Log.i("Tag",content);
        switch (RequestCode){
            case  REQUEST_SHARE_ACTION:{
                try{
                    // Parsing and sharing happen together; a parse exception becomes a toast, and
                    // isFirstShare stays true.
                    this.shareVo= DataParser.getGroupShareDetial(content);
                    share();
                }catch (Exception e){
                    showToast(e.getMessage());
                    e.printStackTrace();
                }

            }
            break;

        }


    }

    @Override
    protected void onHttpTimeout(int RequestCode) {
        // Timeouts and failures show a toast for every request code, with no retry.
        showToast("连接超时");
    }

    @Override
    protected void onHttpFailed(int RequestCode, int ErrorCode, String ErrorMsg) {
        showToast(ErrorMsg);
    }


    @Override
    protected void onDestroy() {
        // Cancelling stops page one's countdown from running after the screen is gone.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    private View inflate(int id){
        // With a null root, the layout's own root layout params are not applied; the snap view
        // hosts the page.
        return LayoutInflater.from(this).inflate(id,null);
    }

    /****************   CompatibleTwo  PapeView second interface implement ***********************/

    @Override
    public void onSnapedCompleted(int derection) {
        // Only direction 1, the snap to the lower page, triggers loading; other directions are
        // ignored.
        switch (derection){
            case 1:
                // 只在第一次翻到下页时加载
                if(isLoadDown && productId != null && memberVo != null){
                    // The flag is cleared only when both ids are present, so a snap that comes too
                    // early leaves it set and a later snap retries.
                    isLoadDown = false;
                    bottomView.getData(productId,memberVo.ConsultationCount);
                }
                break;
            default:
                break;
        }
    }
    /****************** GroupHasJoinPageOne CallBack implement ***********************************/
    @Override
    public void onButtonChange(boolean change) {
        // true shows only the call-friend bar, false only the join bar, so exactly one of the two
        // is visible.
        if(change){
            layoutCallFriend.setVisibility(View.VISIBLE);
            layoutJoinGroup.setVisibility(View.GONE);
        }else{
            layoutCallFriend.setVisibility(View.GONE);
            layoutJoinGroup.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onGetProductId(String id) {
        // Needed by page two's first load in onSnapedCompleted.
        this.productId = id;
    }

    @Override
    public void onGetGroupMember(GroupMemberVo vo) {
        // Supplies the group id for sharing and ordering, and the consultation count for page two.
        this.memberVo = vo;
    }

    @Override
    public void onGetTimer(Timer timer) {
        // Kept only so that onDestroy can cancel it.
        this.timer = timer;
    }
}
