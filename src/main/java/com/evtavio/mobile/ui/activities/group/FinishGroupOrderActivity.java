/*
 * Shows the result screen after a group-buy order and lets the user share the product. initViews
 * reads a remaining count, a status code and a product detail string from the launching Intent. It
 * parses the string into a GroupShareVo and reveals one of three result layouts by status. Both
 * share buttons call share(), which builds content for five share targets from that parsed product
 * and opens the Umeng share panel. initData registers the WeChat and QQ handlers and sets the
 * panel's platform list. The product field links initViews and share(): while it is null, share()
 * does nothing.
 */
package com.evtavio.mobile.ui.activities.group;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.GroupShareVo;
import com.evtavio.mobile.ui.comm.BaseActivityWithMenu;
import com.evtavio.mobile.utils.StringUtil;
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

public class FinishGroupOrderActivity extends BaseActivityWithMenu{
    /** Intent */
    public static final String INTENT_PARAM_LEFT ="personal_left";
    public static final String INTENT_PARAM_STATUS ="group_status";
    public static final String INTENT_PARAM_PRODUCT_DETIAL = "personal_detial";
    /** Controls */
    private final UMSocialService mController = UMServiceFactory
            .getUMSocialService("com.umeng.share");

    private String pId;
    /**
     * -1 means the extra was not supplied; a result layout shows only when both this and groupLeft
     * differ from -1.
     */
    private int groupStatus=-1;
    private int groupLeft=-1;
    /**
     * Raw product detail from the Intent, kept only to be parsed into product.
     */
    private String strProductDetial;

    /**
     * Stays null when the extra is missing or parsing fails; share() checks it before doing
     * anything.
     */
    private GroupShareVo product=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before initViews looks up its views, or findViewById returns
        // null.
        setContentView(R.layout.activity_finish_group_order);
    }

    @Override
    protected void initViews() {
        super.initViews();

        TextView tvTitle=(TextView)findViewById(R.id.tvTitle);
        tvTitle.setText("拼团");

        groupLeft =getIntent().getIntExtra(INTENT_PARAM_LEFT,-1);
        groupStatus = getIntent().getIntExtra(INTENT_PARAM_STATUS,-1);
        strProductDetial=getIntent().getStringExtra(INTENT_PARAM_PRODUCT_DETIAL);

        // String.valueOf turns a missing extra into the text "null", so the log call always gets a
        // non-null message.
        Log.i("Tag",String.valueOf(strProductDetial));


        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.imgMore).setOnClickListener(this);
        findViewById(R.id.tvShareFriend).setOnClickListener(this);
        findViewById(R.id.tvShareFriendJoin).setOnClickListener(this);

        findViewById(R.id.tvMoreGroup).setOnClickListener(this);

        // Click listeners are already attached above, so a parse failure still leaves the buttons
        // active. The early return skips the status layouts, so no result section becomes visible.
        if (strProductDetial != null) {
            try {
                product = DataParser.getGroupShareDetial(strProductDetial);
            } catch (Exception e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                return;
            }
        }

        if (groupLeft!=-1&&groupStatus !=-1)
        {
            // Status 1 shows the group-opened section with the count still to invite; groupLeft 3
            // gives "再邀请3个好友".
            if (groupStatus ==1)
            {
                findViewById(R.id.ly_group_open_success).setVisibility(View.VISIBLE);
                TextView tvOpenSuccess=(TextView)findViewById(R.id.tvOpenSuccess);
                tvOpenSuccess.setText("您已开团成功，再邀请" + String.valueOf( groupLeft) + "个好友就拼团成功了！");

            }else if(groupStatus ==2)
            {
                // Status 2 shows the joined section with the count still missing, e.g. "还差2人" for
                // groupLeft 2.
                TextView tvJoinSuccess=(TextView)findViewById(R.id.tvJoinSuccess);
                tvJoinSuccess.setText("您已参团成功，还差" + String.valueOf(  groupLeft)+"人"+"就可以团购成功了！");
                findViewById(R.id.ly_group_join_success).setVisibility(View.VISIBLE);

            }else if(groupStatus ==3)
            {
                // Status 3 only reveals its section with no text; any other status shows none of
                // the three.
                findViewById(R.id.ly_group_into_success).setVisibility(View.VISIBLE);

            }
        }

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId())
        {
            case R.id.imgBack:
                finish();
                break;
            case R.id.imgMore:
                showMenu(v);
                break;
            case R.id.tvMoreGroup:
                // FLAG_ACTIVITY_CLEAR_TOP removes activities stacked above an existing list
                // screen. Finishing this screen keeps it out of the back stack.
                Intent intent=new Intent(FinishGroupOrderActivity.this,GroupListProductActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();

                break;

                // Both share buttons lead to the same share flow.
                case R.id.tvShareFriend:
                share();
                break;

            case R.id.tvShareFriendJoin:
                share();
                break;

        }
    }


    private  void share()
    {

        // No product, no panel: the tap is silently ignored.
        if (product!=null)
        {
            String shareTitle = product.Name;
            String shareContent = product.Desc;
            String shareUrl = product.ShareUrl;
            if(Preferences.getMemberinfo()!=null){
                // With a member logged in, the UID is joined with "&", so "…?id=5" becomes
                // "…?id=5&ReferralUserId=42".
                shareUrl = shareUrl+ "&ReferralUserId=" + Preferences.getMemberinfo().UID;
            }


            UMImage shareImage = new UMImage(FinishGroupOrderActivity.this,product.Image);
            // An empty title falls back to a string resource; the description is used as it is.
            if (StringUtil.isNull(shareTitle))
            {
                shareTitle = getString(R.string.code_about_share_title);

            }
            // The URL is also appended to the body text, so targets that show only text still
            // carry the link.
            shareContent = shareContent + shareUrl;


            // Each target gets the same title, body, image and link, and the controller keeps one
            // content object per target type.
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

            SinaShareContent sinaShareContent = new SinaShareContent();
            sinaShareContent.setTitle(shareTitle);
            // Sina content adds shareUrl once more to a body that already ends with it, so the
            // link appears twice.
            sinaShareContent.setShareContent(shareContent + shareUrl);
            if (shareImage != null)
            {
                sinaShareContent.setShareImage(shareImage);
            }
            sinaShareContent.setTargetUrl(shareUrl);
            mController.setShareMedia(sinaShareContent);


            // The listener reacts only to eCode 200 with a toast; any other completion code passes
            // silently.
            mController.openShare(FinishGroupOrderActivity.this, new SocializeListeners.SnsPostListener() {
                @Override
                public void onStart() {

                }

                @Override
                public void onComplete(SHARE_MEDIA share_media, int eCode,
                                       SocializeEntity socializeEntity) {
                    if (eCode == 200) {
                        showToast("分享成功");
                    }
                }
            });


        }

    }

    @Override
    protected void initData() {
        super.initData();

        // 移除腾讯、QQ、QQ空间、新浪分享
        mController.getConfig().removePlatform(SHARE_MEDIA.TENCENT, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA);
        // setPlatforms lists only the two WeChat targets for the panel.
        mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE);

        // 添加微信平台
        UMWXHandler wxCircleHandler = new UMWXHandler(this, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        // setToCircle(true) makes this handler serve WeChat Moments; the second handler below
        // serves WeChat chat.
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();

        UMWXHandler wxHandler = new UMWXHandler(this, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        wxHandler.addToSocialSDK();

        // 添加QQ平台
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        // QQ and QZone handlers are still registered, even though those platforms are removed from
        // the panel above.
        qqSsoHandler.addToSocialSDK();
        // 添加QZone平台
        QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        qZoneSsoHandler.addToSocialSDK();
    }
}
