/*
 * Shows the first page of a group-buy product detail screen: it binds views from a supplied root
 * view, requests the activity detail over HTTP, and fills a picture pager, prices, service badges
 * and a list of open groups from the parsed reply. getData posts the request; the HttpUtil
 * callback keeps the raw response, parses it, hands it to the registered onCallbackListener and
 * then calls refreshUI, which reports status, prices, ids and stock back through the same
 * listener. refreshUI also stores productId, activityId, groupStock and the two support flags,
 * which the click handlers later read when they open other screens. As a snap page it tells its
 * container when the scroll view has reached the bottom, and it never reports being at the top.
 */
package com.evtavio.mobile.ui.activities.group;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavio.mobile.app.HiApplication;
import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.GroupDetailVo;
import com.evtavio.mobile.entities.GroupItemVo;
import com.evtavio.mobile.entities.GroupProductInfoVo;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.mobile.utils.AppUtils;
import com.evtavio.mobile.utils.HttpUtil;
import com.evtavio.mobile.widgets.BadgeView;
import com.evtavio.mobile.widgets.MyViewPager;
import com.evtavio.mobile.widgets.WhorlView;
import com.evtavio.mobile.widgets.group.CompatibleTwoPageView;
import com.evtavio.ysc.i5cc.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupListDetailPageOne implements CompatibleTwoPageView.McoySnapPage {
	
	/**
	 * Request code passed to http.post in getData and matched in OnSuccess; it is the only code
	 * this page handles.
	 */
	private static final int REQUEST_PRODUCT_DETAIL = 1100;

	private Context context;
	private View rootView;

	private TextView tvGroupCount;
	private TextView tvGroupDeadline;
	private TextView tvNewPrice;
	private TextView tvOldPrice;
	private TextView tvNoStart;
	private TextView tvProductName;
	private TextView tvPriceTip;
	private ImageView imgBrand;
	private ImageView imgGroupEnd;
	private ImageView imgPayAfter;
	private ImageView imgSaleGuarantee;
	private ImageView imgGetBySelf;
	private LinearLayout layoutPoint;
	private LinearLayout layoutDeadline;
	private LinearLayout layoutPayAfter;
	private LinearLayout layoutSaleGuarantee;
	private LinearLayout layoutGetBySelf;
	private LinearLayout layoutNoStart;
	private LinearLayout layoutHasJoin;
	private LinearLayout layoutGroup;
	private RelativeLayout layoutTime;
	private RelativeLayout layoutProductDiscuss;
	private TextView tvGroupRule;
	private BadgeView tvDiscussCount;// 商品评论
	private TextView tvTip;
	private TextView tvGroupTimeLimit;
	private GeneralPagerAdapter adapter;
	private MyViewPager myViewPager;
	private imageViewPageChangeListener pageChangeListener = new imageViewPageChangeListener();
	private onCallbackListener listener;
	private String activityId;
	private String productId;
	/**
	 * Raw response body of the last successful request, passed on to the group screen as
	 * fightContent.
	 */
	private String content;
	private String groupStock;// 库存
	/**
	 * Suffix text that formatTime sets as a side effect; refreshUI reads it right after each
	 * formatTime call.
	 */
	private String timeCeil;
	private View lyLoading;
	private ScrollView mScrollView;
	private boolean isSupportBySelf;
	private boolean isSupprtPayAfter;

	/**
	 * Seconds per hour and per minute, used by formatTime to choose a unit.
	 */
	private static final int HOUR_CEIL = 3600;
	private static final int MINUTE_CEIL = 60;
	private HttpUtil http;
	private HiApplication app;
	private ImageLoader imageLoader;
	/** 转圈画布 */
	private WhorlView whorlView;

	// 图片加载设置
	DisplayImageOptions option = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.default_product_img)
			.showImageOnLoading(R.drawable.default_product_img)
			.showImageOnFail(R.drawable.default_product_img).cacheOnDisc(true)
			.build();

	DisplayImageOptions optionHead = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.participants)
			.showImageOnLoading(R.drawable.participants)
			.showImageOnFail(R.drawable.participants).cacheOnDisc(true)
			.build();
	/**
	 * Shared by every group row; reads the GroupItemVo that refreshUI stored in the row's tag, and
	 * sends it along with the fields refreshUI saved from the same reply.
	 */
	private View.OnClickListener groupListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			GroupItemVo groupItem = (GroupItemVo) v.getTag();
			Intent intent = new Intent(context, GroupHasJoinActivity.class);
			intent.putExtra("fightGroupId", groupItem.FightGroupId);
			intent.putExtra("fightContent", content);
			intent.putExtra("fightActivityId", activityId);
			intent.putExtra("fightStock", groupStock);
			intent.putExtra("isSupportBySelf", isSupportBySelf);
			intent.putExtra("isSupportPayAfter", isSupprtPayAfter);
			context.startActivity(intent);
		}
	};

	/***
	 * The constructor
	 * 
	 * @param context
	 */
	public GroupListDetailPageOne(Context context, View rootView,
			HiApplication app) {
		this.context = context;
		this.rootView = rootView;
		this.app = app;
		imageLoader = ImageLoader.getInstance();
		// Must run before getData, because it creates the HttpUtil, the pager adapter and the view
		// references that the request path uses.
		registerComponent();
	}

	private void registerComponent() {
		mScrollView = ((ScrollView) rootView.findViewById(R.id.scroll_view));
		myViewPager = ((MyViewPager) rootView.findViewById(R.id.pager));
		layoutPoint = ((LinearLayout) rootView.findViewById(R.id.layout_point));
		tvGroupCount = ((TextView) rootView.findViewById(R.id.tv_group_count));
		imgBrand = ((ImageView) rootView.findViewById(R.id.img_brand));
		layoutTime = ((RelativeLayout) rootView.findViewById(R.id.layout_time));
		layoutDeadline = ((LinearLayout) rootView
				.findViewById(R.id.layout_deadline));
		tvGroupTimeLimit = ((TextView) rootView
				.findViewById(R.id.tv_group_time_limit));
		tvGroupDeadline = ((TextView) rootView
				.findViewById(R.id.tv_group_deadline));
		imgGroupEnd = ((ImageView) rootView.findViewById(R.id.img_group_end));
		layoutNoStart = ((LinearLayout) rootView
				.findViewById(R.id.layout_notstart_tip));
		tvNoStart = ((TextView) rootView.findViewById(R.id.tv_notstart_tip));
		tvProductName = ((TextView) rootView
				.findViewById(R.id.tv_product_name));
		tvPriceTip = ((TextView) rootView.findViewById(R.id.tv_price_tip));
		tvOldPrice = ((TextView) rootView
				.findViewById(R.id.tv_group_old_price));
		tvOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);// 加中间线
		tvNewPrice = ((TextView) rootView.findViewById(R.id.tv_group_price));
		layoutPayAfter = ((LinearLayout) rootView
				.findViewById(R.id.layout_pay_after_get));
		layoutGetBySelf = ((LinearLayout) rootView
				.findViewById(R.id.layout_get_by_self));
		layoutSaleGuarantee = ((LinearLayout) rootView
				.findViewById(R.id.layout_guarantee_after_sale));
		imgPayAfter = ((ImageView) rootView
				.findViewById(R.id.img_pay_after_get));
		imgGetBySelf = ((ImageView) rootView
				.findViewById(R.id.img_get_by_self));
		imgSaleGuarantee = ((ImageView) rootView
				.findViewById(R.id.img_guarantee_after_sale));

		tvGroupRule = ((TextView) rootView.findViewById(R.id.tv_group_rule));
		layoutGroup = ((LinearLayout) rootView.findViewById(R.id.layout_group));
		layoutProductDiscuss = ((RelativeLayout) rootView
				.findViewById(R.id.layout_product_discuss));
		tvDiscussCount = ((BadgeView) rootView
				.findViewById(R.id.tv_discuss_count));
		tvTip = ((TextView) rootView.findViewById(R.id.tv_tip));
		layoutHasJoin = ((LinearLayout) rootView
				.findViewById(R.id.layout_has_join));
		// Hidden until refreshUI makes it visible, so the unfilled layout is never shown before
		// data arrives.
		mScrollView.setVisibility(View.GONE);
		adapter = new GeneralPagerAdapter();
		myViewPager.setAdapter(adapter);
		myViewPager.setOnPageChangeListener(pageChangeListener);

		layoutProductDiscuss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the productId stored by refreshUI, so the link points at the product from
				// the last loaded reply.
				String url = app.getAppConfig().RestfulServer
						+ "/AppShop/ProductReview.aspx?productId=" + productId;
				Intent intent = new Intent(context, WebViewActivity.class);
				intent.putExtra("webUrl", url);
				context.startActivity(intent);
			}
		});
		lyLoading = rootView.findViewById(R.id.lyLoading);
		// The loading layout is looked up from rootView, and the spinner inside it is only bound
		// when that layout exists.
		if (lyLoading != null) {
			whorlView = (WhorlView) lyLoading.findViewById(R.id.whorl2);
		}

		http = new HttpUtil(context, new HttpUtil.HttpEventListener() {
			@Override
			public void OnTimeOut(int RequestCode) {
				closeProgressDlg();
				Toast.makeText(context, "连接超时", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void OnError(int RequestCode, int ErrorCode, String ErrorMsg) {
				closeProgressDlg();
				Toast.makeText(context, ErrorMsg, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void OnSuccess(int RequestCode, String response) {
				Log.i("Tag", "response:" + response);
				// Saved for every request code before the switch, so content follows the latest
				// reply even if parsing then fails.
				content = response;
				closeProgressDlg();
				switch (RequestCode) {
				case REQUEST_PRODUCT_DETAIL:
					try {
						GroupDetailVo vo = DataParser.getGroupProductDetail(response);
						// setOnCallbackListener must be called before the reply arrives; any
						// exception here or in refreshUI, such as a NumberFormatException from a
						// group row, is caught and its message shown as a toast.
						listener.upContent(response);// 回传content
						refreshUI(vo);
					} catch (Exception e) {
						Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
		});
	}

	// 从后台获取数据
	public void getData(String activityId) {
		showProgressDlg();
		String url = app.getAppConfig().RestfulServer + "/AppShop/AppShopHandler.ashx?action=FightGroupActivityDetail&FightGroupActivityId="
				+ activityId;
		// 判断Token是否存在，存在则放在表单里，不进网址和日志
		Map<String, String> params = new HashMap<String, String>();
		// SessionId is sent only when the stored access token is valid; otherwise the post carries
		// an empty parameter map.
		if (AppUtils.IsValidAccessToken()) {
			params.put("SessionId", Preferences.getAccessToken());
		}
		Log.i("Tag", url);
		http.post(url, REQUEST_PRODUCT_DETAIL, params);
	}

	/** 显示请求进度条框 */
	protected synchronized void showProgressDlg() {
		// Needs both lyLoading and whorlView to be non-null, which depends on the loading layout
		// being present in rootView.
		lyLoading.setVisibility(View.VISIBLE);
		whorlView.start();
	}

	/** 隐藏请求进度条框 */
	protected synchronized void closeProgressDlg() {
		whorlView.stop();
		// INVISIBLE hides the spinner but keeps its space in the layout, unlike GONE.
		lyLoading.setVisibility(View.INVISIBLE);
	}

	private void refreshUI(GroupDetailVo vo) {
		mScrollView.setVisibility(View.VISIBLE);
		// These fields are read later by groupListener and the review click handler.
		productId = vo.ProductId;
		activityId = vo.ActivityId;
		groupStock = vo.MaxCount;
		isSupportBySelf = vo.productInfo.IsSupportTakeOnStore;
		isSupprtPayAfter = vo.productInfo.IsSupportPodrequest;
		updateProductPic(vo.productInfo.productpics);
		// Indicator dots are added only when there are two or more pictures; the first is
		// highlighted to match pager page 0.
		int len = vo.productInfo.productpics.size();
		if (len > 1) {
			for (int i = 0; i < len; i++) {
				ImageView imgPoint = new ImageView(context);
				if (i == 0) {
					imgPoint.setImageResource(R.drawable.point_highlight);
				} else {
					imgPoint.setImageResource(R.drawable.point_normal);
				}
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// Five pixels of space on each side of every dot.
				params.setMargins(5, 0, 5, 0);
				layoutPoint.addView(imgPoint, params);
			}
		}
		tvGroupCount.setText(vo.MaxJoinCount);
		tvProductName.setText(vo.ProductName);
		tvOldPrice.setText(vo.SalePrice);
		tvNewPrice.setText(vo.FightPrice);
		tvDiscussCount.setText(vo.productInfo.ReviewCount);
		tvGroupRule.setText("活动规则：邀请" + vo.MaxJoinCount + "人即可成团，人数不足自动退款。");
		layoutPayAfter
				.setVisibility(vo.productInfo.IsSupportPodrequest ? View.VISIBLE
						: View.GONE);
		layoutGetBySelf
				.setVisibility(vo.productInfo.IsSupportTakeOnStore ? View.VISIBLE
						: View.GONE);
		// Status "3" adds the ended badge; any status other than "1" still takes the upcoming
		// branch below.
		imgGroupEnd.setVisibility(vo.Status.equals("3") ? View.VISIBLE
				: View.GONE);
		if (vo.Status.equals("1")) {// 正在开团
			imgBrand.setImageResource(R.drawable.image_label);
			layoutNoStart.setVisibility(View.GONE);
			layoutDeadline.setVisibility(View.VISIBLE);
			tvGroupTimeLimit.setText("成团时限：" + vo.LimitedHour + "小时");
			// Keeps only the first 10 characters of a longer EndTime; a null or shorter value is
			// shown as is, and null concatenates as the text "null".
			if (vo.EndTime != null && vo.EndTime.length() > 10) {
				tvGroupDeadline.setText("活动截止：" + vo.EndTime.substring(0, 10));
			} else {
				tvGroupDeadline.setText("活动截止：" + vo.EndTime);
			}
			tvPriceTip.setText("火拼价:  \u00A5");
			imgGetBySelf.setImageResource(R.drawable.red_dot);
			imgPayAfter.setImageResource(R.drawable.red_dot);
			imgSaleGuarantee.setImageResource(R.drawable.red_dot);
			tvPriceTip.setTextColor(Color.parseColor("#FF5722"));
			tvNewPrice.setTextColor(Color.parseColor("#FF5722"));
			layoutTime.setBackgroundResource(R.color.cpb_red);// 红色
			// 显示拼团名单
			if (vo.groupItems.size() > 0) {
				int groupItemCount = vo.groupItems.size();
				for (int i = 0; i < groupItemCount; i++) {
					View v = inflate(R.layout.item_group_join);
					LinearLayout layoutAll = (LinearLayout) v
							.findViewById(R.id.layout_all);
					ImageView imgHeadPhoto = (ImageView) v
							.findViewById(R.id.img_head_photo);
					TextView tvHeadName = (TextView) v
							.findViewById(R.id.tv_head_name);
					TextView tvPersonRest = (TextView) v
							.findViewById(R.id.tv_person_rest);
					TextView tvTimeRest = (TextView) v
							.findViewById(R.id.tv_time_rest);
					TextView tvTimeCeil = (TextView) v
							.findViewById(R.id.tv_time_ceil);
					GroupItemVo groupItem = vo.groupItems.get(i);
					layoutAll.setTag(groupItem);// 缓存
					layoutAll.setOnClickListener(groupListener);
					imageLoader.displayImage(groupItem.HeadImage, imgHeadPhoto,
							optionHead);
					tvHeadName.setText(groupItem.NickName);
					// Parsing and then rebuilding the string normalises the number, so "03" is
					// shown as "3"; text that is not a number throws.
					tvPersonRest
							.setText(Integer.parseInt(groupItem.NeedJoinNumber)
									+ "");
					// formatTime must run before the next line, because it sets the timeCeil
					// suffix that the line reads.
					tvTimeRest.setText(formatTime(groupItem.RemainTime));
					tvTimeCeil.setText(timeCeil);
					layoutGroup.addView(v);

				}
			} else {
				// 没有人拼团时
				layoutHasJoin.setVisibility(View.GONE);
			}

		} else {
			imgBrand.setImageResource(R.drawable.image_label_upcoming);
			layoutNoStart.setVisibility(View.VISIBLE);
			layoutDeadline.setVisibility(View.GONE);
			tvNoStart.setText("开团时间：" + vo.StartTime);
			tvPriceTip.setText("开团价:  \u00A5");
			imgGetBySelf.setImageResource(R.drawable.green_dot);
			imgPayAfter.setImageResource(R.drawable.green_dot);
			imgSaleGuarantee.setImageResource(R.drawable.green_dot);
			tvPriceTip.setTextColor(Color.parseColor("#25C37B"));
			tvNewPrice.setTextColor(Color.parseColor("#25C37B"));
			layoutHasJoin.setVisibility(View.GONE);
			layoutTime.setBackgroundColor(Color.parseColor("#25C37B"));// 绿色
		}
		// Listener callbacks fire only after the views are filled, in this fixed order.
		listener.upGroupProductInfo(vo.productInfo);
		listener.onGetProductStatus(vo.Status);
		listener.onButtonChange(vo.SalePrice, vo.FightPrice);
		listener.onGetProductId(vo.ProductId);
		listener.onChange(vo.ActivityId);
		listener.upGroupProductStockGroup(vo.MaxCount);
	}

	/** 格式化拼团时间 */
	private String formatTime(int time) {
		// Picks the largest whole unit: 5400 gives hour 1 and shows "1" with the hours suffix; 90
		// gives hour 0, then minute 1 and shows "1"; 45 falls through to seconds and shows "45".
		int hour = time / HOUR_CEIL;
		String str;
		if (hour > 0) {
			timeCeil = "小时后结束";
			str = hour + "";
		} else {
			int minute = (time - hour * HOUR_CEIL) / MINUTE_CEIL;
			if (minute > 0) {
				timeCeil = "分钟后结束";
				str = minute++ + "";
			} else {
				int second = time - hour * HOUR_CEIL - minute * MINUTE_CEIL;
				timeCeil = "秒后结束";
				str = second++ + "";
			}
		}
		return str;
	}

	/*** 显示商品详情首页上的商品图片 */
	private void updateProductPic(List<String> arr) {
		// Clears old pages first, so each call replaces the pager contents instead of adding to
		// them.
		adapter.clear();
		for (int i = 0; i < arr.size(); i++) {
			View layout = inflate(R.layout.pager_group_pic);
			ImageView img = (ImageView) layout.findViewById(R.id.img_group_pic);

			// Every page uses the default product image while loading, for an empty URI and on
			// failure.
			ImageLoader.getInstance().displayImage(arr.get(i), img, option);
			adapter.addView(layout);
		}

	}

	/*** 高亮当前页对应的指示点 ***/
	private void focusPoint(int position) {
		// Expects layoutPoint to hold one dot per pager page, added in page order, so child index
		// matches page position.
		int len = adapter.getCount();
		for (int index = 0; index < len; index++) {
			ImageView imgPoint = (ImageView) layoutPoint.getChildAt(index);
			if (position == index) {
				imgPoint.setImageResource(R.drawable.point_highlight);
			} else {
				imgPoint.setImageResource(R.drawable.point_normal);
			}
		}
	}

	/**
	 * Only onPageSelected acts, keeping the indicator dots in step with the visible picture.
	 */
	private class imageViewPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			focusPoint(position);
		}

	}

	/**
	 * Lets the host receive the parsed reply pieces: the raw content, product info, status,
	 * prices, ids and stock, all sent from OnSuccess and refreshUI.
	 */
	public interface onCallbackListener {
		void onButtonChange(String oldPrice, String newPrice);

		void onGetProductStatus(String status);

		void onChange(String activityId);

		void onGetProductId(String productId);

		void upContent(String content);

		void upGroupProductInfo(GroupProductInfoVo productInfo);
		
		void upGroupProductStockGroup(String MaxCount);
	}

	public void setOnCallbackListener(onCallbackListener listener) {
		this.listener = listener;
	}

	@Override
	public View getRootView() {
		return this.rootView;
	}

	@Override
	public boolean isAtTop() {
		// Always false, so the container never treats this page as scrolled to the top.
		return false;
	}

	@Override
	public boolean isAtBottom() {
		// At the bottom when the visible bottom edge reaches the content height: scrollY 800 plus
		// height 1200 against a 2000 child gives true, and 700 gives false.
		int scrollY = mScrollView.getScrollY();
		int height = mScrollView.getHeight();
		int scrollViewMeasuredHeight = mScrollView.getChildAt(0)
				.getMeasuredHeight();
		return (scrollY + height) >= scrollViewMeasuredHeight;
	}
	
	private View inflate(int id) {
		// Inflated without a parent; callers attach the view themselves, either to a layout or to
		// the pager adapter.
		return LayoutInflater.from(context).inflate(id, null);
	}

}
