/*
 * Drives the first page of a joined group-buy screen. The constructor binds the views and shows or
 * hides the optional service rows from intent flags. getData requests the group detail over HTTP,
 * and a successful reply is parsed into a GroupMemberVo. That value goes to the listener, then
 * refreshUI fills the page, builds the member avatar row and starts a one-second Timer. The
 * Timer's ticks reach updateTime on the Handler's thread, and isAtBottom tells the two-page
 * container when this page is scrolled to its end. setOnCallbackListener must be called before a
 * reply arrives, because the success path calls the listener directly.
 */
package com.evtavio.mobile.ui.activities.group;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavio.mobile.app.HiApplication;
import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.GroupMemberVo;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.mobile.utils.HttpUtil;
import com.evtavio.mobile.widgets.BadgeView;
import com.evtavio.mobile.widgets.WhorlView;
import com.evtavio.mobile.widgets.group.CompatibleTwoPageView;
import com.evtavio.ysc.i5cc.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class GroupHasJoinPageOne implements CompatibleTwoPageView.McoySnapPage {

	private Context context;
	private HiApplication app;
	private View rootView;
	private ScrollView mScrollView;
	private ImageView imgProductPhoto;
	private TextView tvProductName, tvOldPrice, tvNewPrice, tvGroupRule,
			tvGroupCount,tvLimiteHout;
	private LinearLayout layoutPayAfter, layoutGetBySelf, layoutSaleGuarantee,layoutRemainTime;
	private TextView tvPersonDis;
	private HorizontalScrollView layoutGroup;
	private RelativeLayout layoutProductDiscuss;
	private BadgeView tvDiscussCount;
	private ImageLoader imageLoader;
	private View lyLoading;
	private WhorlView whorlView;
	private HttpUtil http;
	private onCallbackListener listener;
	private boolean isSupportBySelf, isSupprtPayAfter;
	public static final String IS_SUPPORT_BY_SELF = "isSupportBySelf";
	public static final String IS_SUPPORT_PAY_AFTER = "isSupportPayAfter";
	private static final int REQUEST_GROUP_DETAIL = 1200;
	DisplayImageOptions option = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.participants)
			.showImageOnLoading(R.drawable.participants)
			.showImageOnFail(R.drawable.participants).cacheOnDisc(true)
			.build();
	
	DisplayImageOptions productOption = new DisplayImageOptions.Builder()
	.showImageForEmptyUri(R.drawable.default_product_img)
	.showImageOnLoading(R.drawable.default_product_img)
	.showImageOnFail(R.drawable.default_product_img).cacheOnDisc(true)
	.build();

	/**
	 * Seconds left in the countdown, seeded from vo.RemainTime in refreshUI and decremented once
	 * per handled tick.
	 */
	private int restTime;
	private Timer timer;
	/**
	 * Runs on the Timer's background thread and only posts a message, so all view work stays on
	 * the Handler's thread. With restTime 1, ticks show 00:00:01 and then 00:00:00; restTime
	 * becomes -1 and the next tick cancels the timer.
	 */
	private TimerTask task = new TimerTask() {
		
		@Override
		public void run() {
			if (restTime>=0) {
				handler.sendEmptyMessage(UPDATE_TIEM);
			}else{
				timer.cancel();
			}
		}
	};
	private static final int UPDATE_TIEM = 2184;
	private static final int HOUR_CEIL = 3600;
	private static final int MINUTE_CEIL = 60;
	private String productId;
	
	/**
	 * Draws the current value before decrementing, so the first tick shows the full RemainTime.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case UPDATE_TIEM:
				updateTime(restTime);
				restTime--;
				break;	
			}

		};
	};

	public GroupHasJoinPageOne(Context context, View rootView, HiApplication app, Intent intent) {
		this.context = context;
		this.rootView = rootView;
		this.app = app;
		imageLoader = ImageLoader.getInstance();
		// The flags must be read before registerComponent runs, because that method uses them to
		// set the visibility of the pay-after and self-pickup rows.
		isSupportBySelf = intent.getBooleanExtra(IS_SUPPORT_BY_SELF, false);
		isSupprtPayAfter = intent.getBooleanExtra(IS_SUPPORT_PAY_AFTER, false);
		registerComponent();
	}

	private void registerComponent() {
		mScrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
		// Kept hidden until refreshUI has data to show.
		mScrollView.setVisibility(View.GONE);
		imgProductPhoto = (ImageView) rootView
				.findViewById(R.id.img_product_photo);
		tvGroupCount = (TextView) rootView.findViewById(R.id.tv_group_count);
		layoutRemainTime = (LinearLayout) rootView.findViewById(R.id.layout_remian_time);
		tvLimiteHout = (TextView) rootView.findViewById(R.id.tv_group_time_limit);
		tvProductName = (TextView) rootView.findViewById(R.id.tv_product_name);
		tvOldPrice = (TextView) rootView.findViewById(R.id.tv_group_old_price);
		// setFlags replaces the paint's whole flag set, so strike-through becomes its only flag.
		tvOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		tvNewPrice = (TextView) rootView.findViewById(R.id.tv_group_price);
		tvGroupRule = (TextView) rootView.findViewById(R.id.tv_group_rule);
		layoutPayAfter = (LinearLayout) rootView
				.findViewById(R.id.layout_pay_after_get);
		layoutGetBySelf = (LinearLayout) rootView
				.findViewById(R.id.layout_get_by_self);
		layoutSaleGuarantee = (LinearLayout) rootView
				.findViewById(R.id.layout_guarantee_after_sale);
		tvPersonDis = (TextView) rootView.findViewById(R.id.tv_person_dis);
		layoutGroup = (HorizontalScrollView) rootView
				.findViewById(R.id.layout_group);
		layoutProductDiscuss = (RelativeLayout) rootView
				.findViewById(R.id.layout_product_discuss);
		tvDiscussCount = (BadgeView) rootView
				.findViewById(R.id.tv_discuss_count);
		layoutPayAfter.setVisibility(isSupprtPayAfter ? View.VISIBLE : View.GONE);
		layoutGetBySelf.setVisibility(isSupportBySelf ? View.VISIBLE : View.GONE);

		layoutProductDiscuss.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// productId is assigned in refreshUI, so the review URL names a product only after
				// the detail reply has been handled.
				String url = app.getAppConfig().RestfulServer + "/AppShop/ProductReview.aspx?productId="+productId;
				Intent intent = new Intent(context, WebViewActivity.class);
				intent.putExtra("webUrl", url);
				context.startActivity(intent);
			}
		});

		lyLoading = rootView.findViewById(R.id.lyLoading);
		// whorlView is looked up only when the loading layout is present in rootView.
		if (lyLoading != null) {
			whorlView = (WhorlView) lyLoading
					.findViewById(R.id.whorl2);
		}
		// Every callback closes the loading overlay first, whatever the outcome.
		http = new HttpUtil(context, new HttpUtil.HttpEventListener() {

			@Override
			public void OnTimeOut(int RequestCode) {
				closeProgressDlg();
				Toast.makeText(context, "连接超时",
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void OnError(int RequestCode, int ErrorCode, String ErrorMsg) {
				closeProgressDlg();
				Toast.makeText(context, ErrorMsg,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public void OnSuccess(int RequestCode, String content) {
				closeProgressDlg();
				Log.i("Tag", content);
				switch (RequestCode) {
				case REQUEST_GROUP_DETAIL:
					// Parse failures and exceptions thrown by the listener or refreshUI land here
					// and are shown as a toast with the exception message.
					try {
						GroupMemberVo vo = DataParser.getGroupMember(content);
						listener.onGetGroupMember(vo);
						refreshUI(vo);
					} catch (Exception e) {
						Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				break;
				}
			}

		});
	}

	/**
	 * Synchronized on this instance, together with closeProgressDlg, so showing and hiding the
	 * spinner never interleave.
	 */
	protected synchronized void showProgressDlg() {
		lyLoading.setVisibility(View.VISIBLE);
		whorlView.start();
	}

	protected synchronized void closeProgressDlg() {
		whorlView.stop();
		lyLoading.setVisibility(View.INVISIBLE);
	}

	/**
	 * The request code REQUEST_GROUP_DETAIL is what routes the reply to the parsing branch in
	 * OnSuccess. The URL carries the group id and the stored access token.
	 */
	public void getData(String fightGroupId) {
		showProgressDlg();
		String url = app.getAppConfig().RestfulServer
				+ "/AppShop/AppShopHandler.ashx?action=FightGroupDetail&FightGroupId="
				+ fightGroupId + "&SessionId=" + Preferences.getAccessToken();
		http.get(url, REQUEST_GROUP_DETAIL, -1);

	}

	/**
	 * Each call builds a new Timer and appends a new avatar row to layoutGroup, rather than
	 * replacing what is already there.
	 */
	private void refreshUI(GroupMemberVo vo) {
		productId = vo.ProductId;
		restTime = vo.RemainTime;
		mScrollView.setVisibility(View.VISIBLE);
		imageLoader.displayImage(vo.ProductImage, imgProductPhoto, productOption);
		tvGroupCount.setText(vo.MaxJoinCount);
		tvLimiteHout.setText("成团时限："+vo.LimitedHour+"小时");
		timer = new Timer();
		timer.schedule(task, 0, 1000);
		tvProductName.setText(vo.ProductName);
		tvOldPrice.setText(vo.SalePrice);
		tvNewPrice.setText(vo.FightPrice);
		tvGroupRule.setText("活动规则：邀请" + vo.MaxJoinCount + "人即可成团，人数不足自动退款。");
		// Open slots are MaxJoinCount minus the number of current members; for example, "5" with 2
		// members shows "3". A non-numeric MaxJoinCount throws here, and the catch in OnSuccess
		// reports it.
		tvPersonDis.setText("" + (Integer.parseInt(vo.MaxJoinCount)-vo.GroupMembers.size()));
		tvDiscussCount.setText(vo.ReviewCount);
		//图片重叠设置
		int len = Integer.parseInt(vo.MaxJoinCount);
		LinearLayout layout = new LinearLayout(context);
		for (int i = 0; i < len; i++) {
			View imgView = inflate(R.layout.image_overlapping);
			ImageView imgMian = (ImageView) imgView.findViewById(R.id.img_main);
			ImageView imgFlag = (ImageView) imgView.findViewById(R.id.img_flag);
			ImageView imgCircle = (ImageView) imgView
					.findViewById(R.id.img_circlr);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			// setMargins takes pixels, so slots are separated by 12 raw pixels regardless of
			// screen density.
			params.setMargins(12, 0, 0, 0);
			if (vo.GroupMembers!=null) {
				if (i < vo.GroupMembers.size()) {
					if (i == 0) {
						imageLoader.displayImage(vo.GroupMembers.get(i).HeadImage, imgMian,option);
						imgFlag.setImageResource(R.drawable.icon_captain);
						imgCircle.setVisibility(View.VISIBLE);
					} else {
						imageLoader.displayImage(vo.GroupMembers.get(i).HeadImage, imgMian,option);
						imgFlag.setVisibility(View.GONE);
						imgCircle.setVisibility(View.GONE);
					}
				} else {
					imgMian.setImageResource(R.drawable.participants);
					imgFlag.setVisibility(View.GONE);
					imgCircle.setVisibility(View.GONE);
				}
			}
			layout.addView(imgView, params);
		}
		layoutGroup.addView(layout);
		// Runs after the views are filled. The timer is handed over so the listener's owner can
		// hold a reference to it.
		listener.onButtonChange(vo.UserIsJoinGroup);
		listener.onGetProductId(vo.ProductId);
		listener.onGetTimer(timer);
	}
	
	/**
	 * Splits seconds into zero-padded fields; for example, 3725 gives hour 1, minute
	 * (3725-3600)/60 = 2 and second 5, which is "01:02:05". The "00" pattern is a minimum width,
	 * so 100 or more hours prints three digits.
	 */
	private String formatTime(int second){
		DecimalFormat df = new DecimalFormat("00");
		int hour = second/HOUR_CEIL;
		int minute = (second-hour*HOUR_CEIL)/MINUTE_CEIL;
		int getSecond = second-hour*HOUR_CEIL-minute*MINUTE_CEIL;
		String houStr = df.format(hour);
		String minStr = df.format(minute);
		String secondStr = df.format(getSecond);
			
		return houStr+":"+minStr+":"+secondStr;
	}
	
	/**
	 * Returns true only when the whole string parses as an int. updateTime uses it to tell digit
	 * characters from the colons.
	 */
	private boolean isInteger(String str){
		boolean flag=false;
		try {
			Integer.parseInt(str);
			flag=true;
		} catch (Exception e) {
			
		}
		return flag;
	}
	
	/**
	 * Rebuilds the whole countdown row on every tick. Each character of the formatted time gets
	 * its own TextView: digits get a white background with red text, and other characters get
	 * white text.
	 */
	private void updateTime(int remainTime){
		layoutRemainTime.removeAllViews();
		TextView tvDis = new TextView(context);
		tvDis.setText("距结束：");
		tvDis.setTextColor(Color.parseColor("#FFFFFF"));
		layoutRemainTime.addView(tvDis);
		String[] arr = formatTime(remainTime).split("");
		for (int i = 0; i < arr.length; i++) {
			TextView tv = new TextView(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, 0, 2, 0);
			tv.setText(arr[i]);
			if (isInteger(arr[i])) {
				tv.setBackgroundResource(R.drawable.white_bg);
				tv.setTextColor(Color.parseColor("#FF5752"));	
			}else{
				tv.setTextColor(Color.parseColor("#FFFFFF"));	
			}
			layoutRemainTime.addView(tv,params);
		}
	}
	

	public void setOnCallbackListener(onCallbackListener listener) {
		this.listener = listener;
	}

	@Override
	public View getRootView() {
		return rootView;
	}

	/**
	 * This page always reports that it is not at the top.
	 */
	@Override
	public boolean isAtTop() {
		return false;
	}

	@Override
	public boolean isAtBottom() {
		// True once the scroll offset plus the visible height reaches the content's measured
		// height; for example, 400 + 800 >= 1200. The ScrollView must have a child at index 0.
		int scrollY = mScrollView.getScrollY();
		int height = mScrollView.getHeight();
		int scrollViewMeasuredHeight = mScrollView.getChildAt(0)
				.getMeasuredHeight();
		if ((scrollY + height) >= scrollViewMeasuredHeight) {
			return true;
		}

		return false;
	}

	/**
	 * Inflates with a null parent, so the LayoutParams given to addView decide the slot's size and
	 * margins.
	 */
	private View inflate(int resId) {
		return LayoutInflater.from(context).inflate(resId, null);
	}

	/**
	 * Receives the group detail results. For each successful reply, onGetGroupMember comes first,
	 * then onButtonChange, onGetProductId and onGetTimer, in that order, once refreshUI has filled
	 * the page.
	 */
	public interface onCallbackListener {
		void onGetTimer(Timer timer);

		void onGetGroupMember(GroupMemberVo vo);

		void onButtonChange(boolean isJoinGroup);

		void onGetProductId(String productId);
	}
}
