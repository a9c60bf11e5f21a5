/*
 * Shows the about screen: a version label built from the app name and version, a QR code that
 * points at the download page on the configured REST server, and a share button. initData
 * registers WeChat, WeChat Moments, QQ and QZone handlers with the shared social service and drops
 * the Tencent and QQ entries from its platform config. Tapping the share icon fills one content
 * object per platform with the same title, text, image and link from string resources, then opens
 * the share panel.
 */
package com.evtavio.mobile.ui.activities.more;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.evtavio.mobile.ui.activities.qrcode.QRHelper;
import com.evtavio.mobile.ui.comm.BaseActivity;
import com.evtavio.mobile.utils.AppUtils;
import com.evtavio.ysc.i5cc.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class AboutActivity extends BaseActivity {
    private ImageView QRCodeImageView;
    /**
     * Social service looked up under a fixed descriptor; initData configures this field and Share
     * fills it, so both work on the same object for this activity.
     */
    private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }

    /**
     * Handles taps on the back and share icons, which initViews wires to this activity; any other
     * view id is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                this.finish();
                break;
            case R.id.imgSocial:
                Share();
                break;
            default:
                break;
        }
    }

    @Override
    protected void initViews() {
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.imgSocial).setOnClickListener(this);
        // Kept as a field because initData writes the generated QR bitmap into it, so this lookup
        // has to happen before the code is drawn.
        QRCodeImageView = (ImageView) findViewById(R.id.QRCodeImageView);
    }

    /**
     * The label is the app name, a space, "V" and the version, so a version of 2.3 gives the app
     * name followed by " V2.3".
     */
    @Override
    protected void initData() {
        ((TextView)findViewById(R.id.tvVersion)).setText(getResources().getString(R.string.app_name) + " V" + AppUtils.GetVersion(this));
        // The generic Tencent and QQ entries are taken out of the platform config, while QQ and
        // QZone SSO handlers are added just below.
        mController.getConfig().removePlatform(SHARE_MEDIA.TENCENT );
        mController.getConfig().removePlatform(SHARE_MEDIA.QQ);

        UMWXHandler wxCircleHandler = new UMWXHandler(this,"YOUR_WECHAT_APP_ID","YOUR_WECHAT_APP_SECRET");
        // The setToCircle flag makes this handler the Moments target; the second handler, built
        // with the same credentials but without the flag, covers WeChat chats.
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();// 朋友圈

        UMWXHandler wxHandler = new UMWXHandler(this,"YOUR_WECHAT_APP_ID","YOUR_WECHAT_APP_SECRET");
        wxHandler.addToSocialSDK();

        //参数1为当前Activity， 参数2为开发者在QQ互联申请的APP ID，参数3为开发者在QQ互联申请的APP kEY.
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this,"YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        qqSsoHandler.addToSocialSDK();

        //QQ空间
        QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this,"YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        qZoneSsoHandler.addToSocialSDK();

        //二维码
        try {
            // Encodes the download page URL on the configured server at a requested size of 500;
            // an encoding failure only prints the stack trace and leaves the image view without
            // the generated code.
            Bitmap QRBitmap = QRHelper.createQRCode(app.getAppConfig().RestfulServer + "/appdownload.aspx", 500);
            QRCodeImageView.setImageBitmap(QRBitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each platform gets its own content class, but all five are filled from the same four string
     * resources, so changing one resource changes the shared message on every platform.
     */
    private void Share(){
        String shareTitle = getResources().getString(R.string.code_about_share_title);
        String shareContent = getResources().getString(R.string.code_about_share_content);
        String shareUrl = getResources().getString(R.string.code_about_share_url);
        UMImage shareImage = new UMImage(this, getResources().getString(R.string.code_about_share_image));

        //微信分享
        WeiXinShareContent weiXinShareContent = new WeiXinShareContent();
        weiXinShareContent.setTitle(shareTitle);
        weiXinShareContent.setShareContent(shareContent);
        weiXinShareContent.setShareImage(shareImage);
        weiXinShareContent.setTargetUrl(shareUrl);
        mController.setShareMedia(weiXinShareContent);

        // 微信朋友圈专用设置
        CircleShareContent circleMedia = new CircleShareContent();
        circleMedia.setTitle(shareTitle);
        circleMedia.setShareContent(shareContent);
        circleMedia.setShareImage(shareImage);
        circleMedia.setTargetUrl(shareUrl);
        mController.setShareMedia(circleMedia);

        //设置QQ分享
        QQShareContent qqShareContent = new QQShareContent();
        qqShareContent.setTitle(shareTitle);
        qqShareContent.setShareContent(shareContent);
        qqShareContent.setShareImage(shareImage);
        qqShareContent.setTargetUrl(shareUrl);
        mController.setShareMedia(qqShareContent);

        //设置QQ空间分享内容
        QZoneShareContent qzone = new QZoneShareContent();
        qzone.setTitle(shareTitle);
        qzone.setShareContent(shareContent);
        qzone.setShareImage(shareImage);
        qzone.setTargetUrl(shareUrl);
        mController.setShareMedia(qzone);

        //微博
        SinaShareContent sinaShareContent = new SinaShareContent();
        sinaShareContent.setTitle(shareTitle);
        sinaShareContent.setShareContent(shareContent);
        sinaShareContent.setShareImage(shareImage);
        sinaShareContent.setTargetUrl(shareUrl);
        mController.setShareMedia(sinaShareContent);

        // Shows the share panel only after every platform's content has been registered with the
        // service.
        mController.openShare(this,false);
    }
}
