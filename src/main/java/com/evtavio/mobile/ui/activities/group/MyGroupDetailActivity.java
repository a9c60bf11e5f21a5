/*
 * Shows a group-buying detail screen as two snapping pages. The top page fetches the group detail
 * using the intent's group id and the session token, then reports back to this activity through
 * callbacks: product id, group member info, its countdown timer, and whether the invite button
 * should show. The bottom page loads lazily on the first downward snap, once the product id and
 * member info have arrived. The invite button fetches share data over HTTP once, then opens the
 * Umeng share panel; later presses reuse the cached data.
 */
package com.evtavio.mobile.ui.activities.group;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.GroupMemberVo;
import com.evtavio.mobile.entities.GroupShareVo;
import com.evtavio.mobile.ui.comm.BaseActivityWithMenuAndNet;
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

public class MyGroupDetailActivity extends BaseActivityWithMenuAndNet implements MyGroupDetailPageOne.OnCallbackListener, CompatibleTwoPageView.PageSnapedListener {

	/**
	 * Request code passed to http.get in onShareAction and matched in onHttpSuccess to route the
	 * share-info response; any other code reaching onHttpSuccess is ignored.
	 */
	private static final int REQUEST_SHARE_ACTION = 2555;
	public static String INTENT_GOURP_ID = "";
	private CompatibleTwoPageView mCompatibleTwoPageView;
	private MyGroupDetailPageOne topView;
	/**
	 * Timer handed over by the top page through onGetTimer, kept only so onDestroy can cancel it.
	 */
	private Timer timer;
	private String productId;
	private GroupPageTwo bottomView;

	private Button btnCallFriend,btnMoreGroup,btnOpenGroup,btnMoreGroupWithNoActivity;
	private RelativeLayout layoutCallFriend,layoutMoreGroup;
	private LinearLayout layoutOpenGroup;
	private GroupMemberVo memberVo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_group_detail);
	}

	@Override
	protected void initViews() {

		findViewById(R.id.imgBack).setOnClickListener(this);
		findViewById(R.id.imgMore).setOnClickListener(this);
		((TextView) findViewById(R.id.tvTitle)).setText("拼团商品详情");

		btnCallFriend = (Button) findViewById(R.id.btn_call_friend);
		layoutCallFriend = (RelativeLayout) findViewById(R.id.layout_call_friend);
		layoutOpenGroup = (LinearLayout) findViewById(R.id.layout_open_group);
		btnMoreGroup = (Button) findViewById(R.id.btn_more_group);
		btnOpenGroup = (Button) findViewById(R.id.btn_open_group);
		layoutMoreGroup = (RelativeLayout) findViewById(R.id.layout_more_group);
		btnMoreGroupWithNoActivity = (Button) findViewById(R.id.btn_more_group_with_noactivity);

		btnCallFriend.setOnClickListener(this);
		btnMoreGroup.setOnClickListener(this);
		btnOpenGroup.setOnClickListener(this);
		btnMoreGroupWithNoActivity.setOnClickListener(this);



		mCompatibleTwoPageView = (CompatibleTwoPageView) findViewById(R.id.compatible_page);

		// The top page drives the screen: it fetches the group detail and reports results through
		// the OnCallbackListener methods below, while the bottom page fetches only when
		// onSnapedCompleted asks.
		topView = new MyGroupDetailPageOne(this, inflate(R.layout.page_my_group_detail_one), app);
		bottomView = new GroupPageTwo(this, inflate(R.layout.page_group_two), app);

		mCompatibleTwoPageView.setSnapPages(topView, bottomView);
		topView.setOnCallbakcListener(this);
		mCompatibleTwoPageView.setPageSnapListener(this);

		// The group id from the intent and the token from Preferences are concatenated into the
		// query without URL encoding, so both are sent exactly as given.
		String url=app.getAppConfig().RestfulServer + "/AppShop/AppShopHandler.ashx?action=FightGroupDetail&FightGroupId="+getIntent().getStringExtra(INTENT_GOURP_ID)+"&SessionId="+Preferences.getAccessToken();
		topView.getData(url);
	}





	/**
	 * One share controller is shared by initData, which registers platforms, and share(), which
	 * sets content and opens the panel.
	 */
	private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	/**
	 * Stays true until the first downward snap starts the bottom page load, so that load runs at
	 * most once per activity.
	 */
	private boolean isLoadDown=true;
	@Override
	protected void initData() {

		// 要配置的平台，不设置的话，默认全部配置
		mController.getConfig().removePlatform( SHARE_MEDIA.TENCENT,SHARE_MEDIA.QQ,SHARE_MEDIA.QZONE,SHARE_MEDIA.SINA);
		// Limits the configured platforms to WeChat friends and Moments, even though QQ and QZone
		// SSO handlers are still added below.
		mController.getConfig().setPlatforms( SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE);

		// 微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(this, "YOUR_WX_APP_ID",
				"YOUR_WX_APP_SECRET");
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
		// 微信好友
		UMWXHandler wxHandler = new UMWXHandler(this, "YOUR_WX_APP_ID",
				"YOUR_WX_APP_SECRET");
		wxHandler.addToSocialSDK();
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, "YOUR_QQ_APP_ID","YOUR_QQ_APP_KEY");
		qqSsoHandler.addToSocialSDK();
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(
				this, "YOUR_QQ_APP_ID",
				"YOUR_QQ_APP_KEY");
		qZoneSsoHandler.addToSocialSDK();

	}

	@Override
	protected void onHttpSuccess(int RequestCode, String content) {

		Log.i("Tag",content);
		// If parsing fails, a toast shows and share() is not reached, so isFirstShare stays true
		// and the next press repeats the request.
		switch (RequestCode) {
		case REQUEST_SHARE_ACTION:
			try {
				shareVo=DataParser.getGroupShareDetial(content);
				share();
			} catch (Exception e) {
				showToast(e.getMessage());
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	protected void onHttpTimeout(int RequestCode) {
		showToast("连接超时");
	}

	@Override
	protected void onHttpFailed(int RequestCode, int ErrorCode, String ErrorMsg) {

		showToast(ErrorMsg);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.imgBack:
			// 返回
			finish();
			break;

		case R.id.imgMore:

			showMenu(v);

			break;


		case R.id.btn_more_group:
			Intent intent=new Intent(this,GroupListProductActivity.class);
			intent.putExtra("title","拼团");
			startActivity(intent);
			break;

		case R.id.btn_call_friend:
			// The first press requests share data, whose response ends in share(); once a panel
			// has opened, presses reuse the cached shareVo without a new request.
			if (isFirstShare){
				onShareAction();
			}else{
				share();
			}
			break;

		case R.id.btn_more_group_with_noactivity:
			Intent noActivityIntent=new Intent(this,GroupListProductActivity.class);
			noActivityIntent.putExtra("title","拼团");
			startActivity(noActivityIntent);
			break;

		case R.id.btn_open_group:
			// ActivityId comes from the detail delivered by onGetGroupDetail;
			// GroupListDetailActivity is started with it as "hgid" only when it is non-null.
			String activityId= memberVo.ActivityId;
			if (activityId!=null){
				Intent openGroupProductIntent = new Intent(this, GroupListDetailActivity.class);
				openGroupProductIntent.putExtra("hgid", activityId);
				startActivity(openGroupProductIntent);
			}
			break;
		default:

			break;
		}
	}
	private GroupShareVo shareVo;
	private boolean isFirstShare=true;
	/**
	 * Needs memberVo from onGetGroupDetail for the group id; the response arrives asynchronously
	 * in onHttpSuccess, which parses it and calls share().
	 */
	private void onShareAction(){

		if (memberVo == null) {
			showToast("未获取到团Id");
            return;
		}

			String url = app.getAppConfig().RestfulServer
					+ "/AppShop/AppShopHandler.ashx?action=FightGroupShare&FightGroupId="
					+ memberVo.GroupId;
			http.get(url, REQUEST_SHARE_ACTION, -1);
	}
	/**
	 * Builds one title, text, image and link and applies them to WeChat, Moments, QQ, QZone and
	 * Sina content before opening the panel. A Name or Desc that is null or only whitespace falls
	 * back to string resources.
	 */
	private void share() {
		if (shareVo==null){
			showToast("分享地址不存在");
		}else {

			String shareTitle;
			if (shareVo.Name!=null&&shareVo.Name.trim().length()!=0){
				shareTitle=shareVo.Name;
			}else{
				shareTitle=getResources().getString(R.string.code_about_share_title);
			}

			String shareContent;
			if (shareVo.Desc!=null&&shareVo.Desc.trim().length()!=0){
				shareContent=shareVo.Desc;
			}else{
				shareContent=getResources().getString(R.string.code_about_share_content);
			}

			String shareUrl;
			// A blank ShareUrl aborts with a toast before the panel opens, leaving isFirstShare
			// unchanged.
			if (shareVo.ShareUrl!=null&&shareVo.ShareUrl.trim().length()!=0){
				shareUrl=shareVo.ShareUrl;

             // For a logged-in member, the UID is appended as a referral parameter with "&", e.g.
             // "...?id=5" with UID 42 becomes "...?id=5&ReferralUserId=42"; this relies on the URL
             // already having a query string.
             if (Preferences.getMemberinfo()!=null){
                 shareUrl=shareUrl+"&ReferralUserId="+Preferences.getMemberinfo().UID;
             }

				// The link is appended to the text with no separator, e.g. a description "Join us"
				// is followed immediately by the URL.
				shareContent=shareContent+shareUrl;
			}else {
				showToast("分享地址不存在！");
				return;
			}
			UMImage mUMImage=new UMImage(this,shareVo.Image);//网络图片

			// 微信分享内容
			WeiXinShareContent weixinContent = new WeiXinShareContent();
			weixinContent.setTitle(shareTitle);
			weixinContent.setShareContent(shareContent);
			if (mUMImage!=null)
				weixinContent.setShareImage(mUMImage);
			weixinContent.setTargetUrl(shareUrl);
			mController.setShareMedia(weixinContent);

			CircleShareContent circleMedia=new CircleShareContent();
			circleMedia.setTitle(shareTitle);
			circleMedia.setShareContent(shareContent);
			if (mUMImage!=null)
				circleMedia.setShareImage(mUMImage);
			circleMedia.setTargetUrl(shareUrl);
			mController.setShareMedia(circleMedia);

			// qq分享内容
			QQShareContent qqShareContent = new QQShareContent();
			qqShareContent.setTitle(shareTitle);
			qqShareContent.setShareContent(shareContent);
			if (mUMImage!=null)
				qqShareContent.setShareImage(mUMImage);
			qqShareContent.setTargetUrl(shareUrl);
			mController.setShareMedia(qqShareContent);

			QZoneShareContent qzone = new QZoneShareContent();
			qzone.setTitle(shareTitle);
			qzone.setShareContent(shareContent);
			if (mUMImage!=null)
				qzone.setShareImage(mUMImage);
			qzone.setTargetUrl(shareUrl);
			mController.setShareMedia(qzone);


			//新浪微博
			SinaShareContent sinaShareContent = new SinaShareContent();
			sinaShareContent.setTitle(shareTitle);
			// shareContent already ends with shareUrl, so the Sina text carries the link twice.
			sinaShareContent.setShareContent(shareContent+shareUrl);
			if (mUMImage!=null){
				sinaShareContent.setShareImage(mUMImage);}
			sinaShareContent.setTargetUrl(shareUrl);
			mController.setShareMedia(sinaShareContent);

			mController.openShare(this, new SocializeListeners.SnsPostListener() {
				@Override
				public void onStart() {
				}

				@Override
				public void onComplete(SHARE_MEDIA share_media, int i,
									   SocializeEntity socializeEntity) {

					// Only status 200 produces a toast; any other result is silent.
					if (i == 200) {
						showToast("分享成功");
					}
				}
			});
			// Set only after the panel is opened, so an aborted attempt causes a fresh request on
			// the next press.
			isFirstShare=false;
		}
	}

	/**
	 * Cancels the top page's timer so its scheduled tasks stop once the screen is gone.
	 */
	@Override
	protected void onDestroy() {
		if(timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	private View inflate(int resId) {
		return LayoutInflater.from(this).inflate(resId, null);
	}

	@Override
	public void onGetProductId(String productId) {
		this.productId = productId;
	}

	/**
	 * Called by the top page. When true, only the invite bar shows. When false, the invite bar
	 * hides and, once group detail has arrived, Status "1" shows the open-group bar while any
	 * other status shows the more-groups bar. If memberVo is still null, both bars keep their
	 * previous visibility, so the detail callback must come first.
	 */
	@Override
	public void canCallFriend(boolean isShow) {
		if (isShow){
			layoutCallFriend.setVisibility(View.VISIBLE);
			layoutOpenGroup.setVisibility(View.GONE);
			layoutMoreGroup.setVisibility(View.GONE);
		}else {
			layoutCallFriend.setVisibility(View.GONE);

			if (memberVo!=null){
				if (memberVo.Status.equals("1")){//可以开团

					layoutOpenGroup.setVisibility(View.VISIBLE);
					layoutMoreGroup.setVisibility(View.GONE);

				}else{
					layoutOpenGroup.setVisibility(View.GONE);
					layoutMoreGroup.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onGetGroupDetail(GroupMemberVo memberVo) {
           this.memberVo=memberVo;
	}
	@Override
	public void onGetTimer(Timer timer) {
		this.timer = timer;
	}

	/**
	 * Direction -1 is ignored. Direction 1 loads the bottom page once, and only after both
	 * productId and memberVo are set; if either is missing, isLoadDown stays true and a later snap
	 * retries.
	 */
	@Override
	public void onSnapedCompleted(int derection) {
		if(derection != -1)  {
			if(derection == 1 && isLoadDown && productId != null&&memberVo!=null) {
				isLoadDown=false;
				bottomView.getData(productId,memberVo.ConsultationCount);
			}
		}

	}

}
