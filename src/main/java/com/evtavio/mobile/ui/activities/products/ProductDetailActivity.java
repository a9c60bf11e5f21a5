/*
 * Shows one product's detail screen and handles what the user does there. getData posts the
 * product id from the launching intent to the shop server. The HttpUtil listener built in initData
 * parses the reply into product and strProductContent. Depending on that reply it either redirects
 * to a group-buy or activity page, or fills the views through updateUI, the image pager and the
 * recommended-products list. Quantity buttons, SKU selection in ProductStandardsActivity, add to
 * cart, buy now, favorite and share all read the shared fields product, SKUID, Stock and pId.
 * Every server reply comes back through the same listener, which tells requests apart by their
 * request code.
 */
package com.evtavio.mobile.ui.activities.products;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.CertVo;
import com.evtavio.mobile.entities.ProductDetailVo;
import com.evtavio.mobile.entities.ProductVo;
import com.evtavio.mobile.entities.UserInfoVo;
import com.evtavio.mobile.events.CertChangeEvent;
import com.evtavio.mobile.exceptions.HiDataException;
import com.evtavio.mobile.ui.activities.MainActivity;
import com.evtavio.mobile.ui.activities.group.GroupListDetailActivity;
import com.evtavio.mobile.ui.activities.user.UserLoginActivity;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.mobile.ui.comm.BaseActivityWithMenu;
import com.evtavio.mobile.utils.AppUtils;
import com.evtavio.mobile.utils.HttpUtil;
import com.evtavio.mobile.widgets.BadgeView;
import com.evtavio.mobile.widgets.HiWebView;
import com.evtavio.mobile.widgets.ScrollViewContainer;
import com.evtavio.mobile.widgets.WhorlView;
import com.evtavio.mobile.widgets.roundedImageView.RoundedImageView;
import com.evtavio.ysc.i5cc.R;
import com.meiqia.meiqiasdk.util.MQIntentBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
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

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductDetailActivity extends BaseActivityWithMenu {

	/**
	 * Intent extra key that getData reads the product id from; recommended-product clicks use it
	 * to open another instance of this screen.
	 */
	public static String INTENT_PARAM_ID = "pId";

	/**
	 * Set only when a favorite request is sent, and cleared in every listener callback. While it
	 * is true, favoriteProduct refuses to send another request.
	 */
	private boolean isDoing = false;
	private HttpUtil http;

	private RelativeLayout layoutAll, layoutCount;
	private LinearLayout layoutBottom, layoutBottomGray, layoutGrayHide;
	private View lyLoading;
	private View topBarView;
	private WhorlView whorlView;

	private ImageView favoriteButtonView;
	private TextView titleTextView;
	private RecyclerView recommendedProductsRecyclerView;
	private GalleryAdapter recommendedProductsAdapter;
	private EditText stockEditText;
	private TextView marketPriceTextView, priceTextView, descTextView;
	private LinearLayout layoutOnlyPhone; //手机专享
	private TextView tvOnlyPhone; //设置手机专享价
	private ViewPager productImageViewPager;
	private TextView currentIndexImageTextView, totalImageTextView;

	private int currentIndex;
	private TextView standardTextView;
	private ViewPagerAdapter imagesAdapter;
	private HiWebView detailHiWebView;

	private ScrollView scrollViewOne;
	private ScrollView scrollViewTwo;
	private ScrollViewContainer scrollViewContainer;
	private Animation anim_up;
	private Animation anim_down;

	/**
	 * Umeng share service: initData chooses its platforms and SSO handlers, and share() sets the
	 * content for each platform before opening the panel.
	 */
	private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	private EventBus eventBus = EventBus.getDefault();

	// content
	private ProductDetailVo product = null;
	/**
	 * Raw JSON of the last successful detail load, saved together with product. It stays empty
	 * until then, so selectSKU and showPreferential do nothing before the first load. It is passed
	 * whole to ProductStandardsActivity.
	 */
	private String strProductContent = "";

	/**
	 * Empty until ProductStandardsActivity returns a choice; while it is empty, addToCert and
	 * buyNow open SKU selection instead of calling the server.
	 */
	private String SKUID = "";
	/**
	 * Quantity kept as text and sent as Quantity or buyAmount. It starts at "1" and is rewritten
	 * by changeQuantity and by the SKU selection result.
	 */
	private String Stock = "1";

	private ImageLoader imageLoader;
	private String pId;

	/**
	 * Request codes given to HttpUtil and handed back to the listener, which uses them to route
	 * the reply; retry only prompts for REQUEST_LOAD_DATA.
	 */
	private static final int REQUEST_LOAD_DATA = 100;
	private static final int REQUEST_ADD_CERT = 101;
	private static final int REQUEST_FAVORITE_PRODUCT = 102;

	/**
	 * Result codes for startActivityForResult; onActivityResult reloads after
	 * LOGIN_ACTIVITY_CALL_BACK and applies the chosen SKU after SKU_SELECTED_ACTIVITY_CALL_BACK.
	 */
	private static final int LOGIN_ACTIVITY_CALL_BACK = 2000;
	private static final int SKU_SELECTED_ACTIVITY_CALL_BACK = 2001;

	private List<ProductVo> mRecommendedProducts;
	private int _direction = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Only the layout is set here; views are looked up in initViews and loading starts in
		// initData.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_detail);
	}

	@Override
	public void onClick(View v) {
		// Every id below is wired to this listener in initViews, so a new button needs both a
		// setOnClickListener there and a case here.
		switch (v.getId()) {
			case R.id.imgBack:
				finish();
				break;
			case R.id.imgMore:
				showMenu(v);
				break;
			case R.id.reduceStockButton:
				changeQuantity(-1);
				break;
			case R.id.raiseStockButton:
				changeQuantity(1);
				break;
			case R.id.addToCertButton:
				addToCert();
				break;
			case R.id.buyNowTextView:
				buyNow();
				break;
			case R.id.shareButtonView:
				share();
				break;
			case R.id.img_console:
				// Customer service needs a valid access token; without one the login screen is
				// opened and a prompt is shown instead.
				if (AppUtils.IsValidAccessToken()) {
					openCustomerService();
				} else {
					Intent intent = new Intent(this,
							UserLoginActivity.class);
					startActivityForResult(intent, 200);
					showToast(R.string.toast_login_prompts);
				}
				break;
			case R.id.goCertButtonView:
				app.goHome(2);
				break;
			case R.id.favoriteButtonView:
				favoriteProduct();
				break;
			case R.id.getCouponTextView:
				showGetCoupon();
				break;
			case R.id.preferential1TextView:
			case R.id.preferential2TextView:
				showPreferential();
				break;
			case R.id.viewStoreTextView: // 查看门店
				goWeb(0);
				break;
			case R.id.standardTextView:
				selectSKU(0);
				break;
			case R.id.myConsultView: // 我的咨询
				goWeb(1);
				break;
			case R.id.consultTextView:
				goConsult();
				break;
			case R.id.commentTextView:
				goComment();
				break;
			case R.id.viewProductDetailTextView:
				// The two tab buttons reload the embedded web view with the detail page or the
				// consultation page for the same pId.
				detailHiWebView.loadUrl(app.getAppConfig().RestfulServer
						+ "/AppShop/ProductDetails.aspx?productId=" + pId);
				break;
			case R.id.consultationProductTextView:
				detailHiWebView.loadUrl(app.getAppConfig().RestfulServer
						+ "/AppShop/ProductDetailsConsultations.aspx?productId=" + pId);
				break;
			case R.id.kefuImageView:
				openConsultation();
				break;
			case R.id.toTopImageView:
				scrollViewContainer.goPageOne();
				break;
			default:
				break;
		}
	}

	/**
	 * Builds the customer-service chat intent. When member info is stored, the user's real name
	 * goes into the client info and the user id is set as the customized id. Without member info,
	 * the client info map is sent empty.
	 */
	private void openCustomerService() {
		UserInfoVo data = Preferences.getMemberinfo();
		HashMap<String, String> clientInfo = new HashMap<String, String>();
		if(data!=null){
			clientInfo.put("name", data.realName);
		}
		MQIntentBuilder builder = new MQIntentBuilder(this).setClientInfo(clientInfo);
		if (data != null) {
			builder.setCustomizedId(data.UID);
		}
		Intent mqIntent = builder.build();
		startActivity(mqIntent);
	}

	/**
	 * Does nothing until the detail load has produced a product.
	 */
	private void openConsultation() {
		if (product != null) {
			Intent intent = new Intent(this, ProductConsultationActivity.class);
			intent.putExtra(ProductConsultationActivity.INTENT_PARAM_ID, pId);
			startActivity(intent);
		}
	}

	/**
	 * Type 0 opens the store list and type 1 the review page, both for pId; the only callers pass
	 * 0 or 1.
	 */
	private void goWeb(int type) {
		Intent intent = new Intent(this, WebViewActivity.class);
		String url = "";
		switch (type) {
			case 0:
				url = app.getAppConfig().RestfulServer + "/AppShop/StoreList.aspx?productId=" + pId;
				break;
			case 1:
				url = app.getAppConfig().RestfulServer + "/AppShop/ProductReview.aspx?productId=" + pId;
				break;
			default:
				break;
		}
		intent.putExtra("webUrl", url);
		startActivity(intent);
	}

	private void showGetCoupon() {
		// The coupon screen opens only when CouponContent is longer than 10 characters; shorter
		// content, including empty, shows the no-coupon toast instead.
		if (product != null && product.CouponContent.length() > 10) {
			Intent intent = new Intent(this, ProductCouponActivity.class);
			intent.putExtra(ProductCouponActivity.INTENT_PARAM_COUPON_CONTENT, product.CouponContent);
			startActivity(intent);
		} else {
			showToast("没有可领取的优惠券");
		}
	}

	private void showPreferential() {
		// strProductContent is set in the same step as product, so a non-empty value means product
		// is already loaded.
		if (!strProductContent.isEmpty()) {
			Intent intent = new Intent(this, ProductPreferentialInfoActivity.class);
			intent.putExtra(ProductPreferentialInfoActivity.INTENT_PARAM_PROMOTION_CONTENT, product.PromotionContent);
			intent.putExtra(ProductPreferentialInfoActivity.INTENT_PARAM_GIFT_CONTENT, product.GiftContent);
			startActivity(intent);
		}
	}

	/**
	 * The operation type goes out as INTENT_PARAM_TYPE. When the result carries it back,
	 * onActivityResult runs addToCert for 1 and buyNow for 2. Type 0, from the spec text view,
	 * only records the selection. The current SKUID and Stock are sent so the picker can start
	 * from them.
	 */
	private void selectSKU(int selectedForOperationType) {
		if (!strProductContent.isEmpty()) {
			Intent intent = new Intent(this, ProductStandardsActivity.class);
			intent.putExtra(ProductStandardsActivity.INTENT_PARAM_CONTENT, strProductContent);
			intent.putExtra(ProductStandardsActivity.INTENT_PARAM_SKU_ID, SKUID);
			intent.putExtra(ProductStandardsActivity.INTENT_PARAM_STOCK, Stock);
			intent.putExtra(ProductStandardsActivity.INTENT_PARAM_TYPE, selectedForOperationType);
			startActivityForResult(intent, SKU_SELECTED_ACTIVITY_CALL_BACK);
		}
	}

	private void goTop() {
		scrollViewContainer.goTop();
	}

	@Override
	protected void initViews() {
		// The whole content layout stays hidden until a load finishes; updateUI or one of the
		// error paths makes it visible again.
		layoutAll = (RelativeLayout) findViewById(R.id.layout_all);
		layoutCount = (RelativeLayout) findViewById(R.id.layout_count);
		layoutAll.setVisibility(View.GONE);

		recommendedProductsRecyclerView = (RecyclerView) findViewById(R.id.recommendedProductsRecyclerView);
		layoutBottom = (LinearLayout) findViewById(R.id.bottomBarView_nomal);
		layoutBottomGray = (LinearLayout) findViewById(R.id.bottomBarView_gray);
		layoutGrayHide = (LinearLayout) findViewById(R.id.layout_gray_hide);
		lyLoading = findViewById(R.id.lyLoading);
		// The spinner lives inside the loading overlay and is started and stopped by
		// showProgressDlg and closeProgressDlg.
		if (lyLoading != null) {
			whorlView = (WhorlView) lyLoading.findViewById(R.id.whorl2);
		}

		topBarView = findViewById(R.id.topBarView);

		scrollViewOne = (ScrollView) findViewById(R.id.scroll_view_one);
		scrollViewTwo = (ScrollView) findViewById(R.id.scroll_view_two);
		scrollViewContainer = (ScrollViewContainer) findViewById(R.id.scrollViewContainer1);

		// The container has two pages; the web-tab bar is shown only on the second page, index 1,
		// which holds the detail web view.
		scrollViewContainer.SetOnPageChangeEvent(new ScrollViewContainer.OnPageChangeEvent() {

			@Override
			public void OnChange(int page) {
				if (page == 1) {
					findViewById(R.id.webOperationView).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.webOperationView).setVisibility(View.GONE);
				}
			}
		});

		findViewById(R.id.shareButtonView).setOnClickListener(this);
		findViewById(R.id.raiseStockButton).setOnClickListener(this);
		findViewById(R.id.reduceStockButton).setOnClickListener(this);
		stockEditText = (EditText) findViewById(R.id.stockEditText);
		findViewById(R.id.addToCertButton).setOnClickListener(this);
		findViewById(R.id.buyNowTextView).setOnClickListener(this);
		findViewById(R.id.goCertButtonView).setOnClickListener(this);
		findViewById(R.id.img_console).setOnClickListener(this);
		// The customer-service button is shown only when the stored preferences say the chat
		// service is supported.
		findViewById(R.id.img_console).setVisibility(Preferences.isSupportMQServcie() ? View.VISIBLE : View.GONE);
		standardTextView = (TextView) findViewById(R.id.standardTextView);
		standardTextView.setOnClickListener(this);
		favoriteButtonView = (ImageView) findViewById(R.id.favoriteButtonView);
		favoriteButtonView.setOnClickListener(this);

		findViewById(R.id.consultTextView).setOnClickListener(this);
		findViewById(R.id.commentTextView).setOnClickListener(this);
		findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.imgMore).setOnClickListener(this);

		titleTextView = (TextView) findViewById(R.id.titleTextView);
		marketPriceTextView = (TextView) findViewById(R.id.marketPriceTextView);
		// Draws the market price with a strike-through line so it reads as the original price.
		marketPriceTextView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		priceTextView = (TextView) findViewById(R.id.priceTextView);
		descTextView = (TextView) findViewById(R.id.descTextView);

		layoutOnlyPhone = (LinearLayout) findViewById(R.id.layout_only_phone);
		tvOnlyPhone = (TextView) findViewById(R.id.tv_only_phone);

		productImageViewPager = (ViewPager) findViewById(R.id.productImageViewPager);
		currentIndexImageTextView = (TextView) findViewById(R.id.currentIndexImageTextView);
		totalImageTextView = (TextView) findViewById(R.id.totalImageTextView);
		// The listener keeps the current-image counter in step with the pager. The adapter's count
		// follows product.Images, so it is zero before the load.
		productImageViewPager.setOnPageChangeListener(onPageChangeListener);
		imagesAdapter = new ViewPagerAdapter();
		productImageViewPager.setAdapter(imagesAdapter);
		detailHiWebView = (HiWebView) findViewById(R.id.detailWebView);

		findViewById(R.id.preferential1TextView).setOnClickListener(this);
		findViewById(R.id.preferential2TextView).setOnClickListener(this);
		findViewById(R.id.getCouponTextView).setOnClickListener(this);
		findViewById(R.id.viewProductDetailTextView).setOnClickListener(this);
		findViewById(R.id.consultationProductTextView).setOnClickListener(this);
		findViewById(R.id.viewStoreTextView).setOnClickListener(this);
		findViewById(R.id.myConsultView).setOnClickListener(this);
		findViewById(R.id.kefuImageView).setOnClickListener(this);
		findViewById(R.id.toTopImageView).setOnClickListener(this);
	}

	@Override
	protected void initData() {
		// The recommended list is created empty here and refilled in place by the load handler;
		// the adapter reads this same list.
		mRecommendedProducts = new ArrayList<ProductVo>();
		recommendedProductsAdapter = new GalleryAdapter(this);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		recommendedProductsRecyclerView.setLayoutManager(layoutManager);
		recommendedProductsRecyclerView.setAdapter(recommendedProductsAdapter);

		// Limits the share panel to the four platforms that share() also fills with content.
		mController.getConfig().removePlatform(SHARE_MEDIA.TENCENT);
		mController.getConfig().removePlatform(SHARE_MEDIA.QQ);
		mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA);

		// Two WeChat handlers are registered: this one has setToCircle(true) for the Moments
		// target, and the next one is for chats.
		UMWXHandler wxCircleHandler = new UMWXHandler(this, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();

		UMWXHandler wxHandler = new UMWXHandler(this, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
		wxHandler.addToSocialSDK();

		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		qqSsoHandler.addToSocialSDK();

		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		qZoneSsoHandler.addToSocialSDK();

		// Makes the image pager a square as wide as the screen, using screenWidth for both sides.
		ViewGroup.LayoutParams layoutParams = productImageViewPager.getLayoutParams();
		layoutParams.width = screenWidth;
		layoutParams.height = screenWidth;
		productImageViewPager.setLayoutParams(layoutParams);

		imageLoader = ImageLoader.getInstance();

		// Every callback closes the loading overlay and clears isDoing. On timeout and error the
		// content is made visible and retry is called, which only prompts for the detail load.
		http = new HttpUtil(this, new HttpUtil.HttpEventListener() {
			@Override
			public void OnTimeOut(int RequestCode) {
				layoutAll.setVisibility(View.VISIBLE);
				closeProgressDlg();
				showToast(R.string.request_time_out);
				isDoing = false;
				retry(RequestCode);
			}

			@Override
			public void OnSuccess(int RequestCode, String content) {
				Log.i("Tag", content);
				closeProgressDlg();
				isDoing = false;
				// Detail load: parse the reply first, then redirect or render.
				if (RequestCode == REQUEST_LOAD_DATA) {
					try {
						product = DataParser.getProductDetail(content);
						strProductContent = content;
						// A positive group-buy id sends the user to the group detail screen and
						// finishes this one, returning before the recommended list or updateUI
						// run.
						if (product.FightGroupActivityId > 0) {// 团购
							Intent intent = new Intent(ProductDetailActivity.this, GroupListDetailActivity.class);
							intent.putExtra("hgid", product.FightGroupActivityId + "");
							startActivity(intent);
							finish();
							return;
						} else if (product.IsUnSale) {
							layoutGrayHide.setVisibility(View.GONE);
							layoutBottom.setVisibility(View.GONE);
							layoutBottomGray.setVisibility(View.VISIBLE);
						}

						// Clearing before addAll means a reload after login replaces the list
						// rather than appending duplicates.
						mRecommendedProducts.clear();
						mRecommendedProducts.addAll(DataParser.getProductRecommendeds(content));
						recommendedProductsAdapter.notifyDataSetChanged();
						updateUI();
					} catch (HiDataException e) {
						layoutAll.setVisibility(View.VISIBLE);
						if (e.ErrorCode == 107) {
							Intent intent = new Intent(ProductDetailActivity.this, UserLoginActivity.class);
							startActivityForResult(intent, LOGIN_ACTIVITY_CALL_BACK);
							showToast(R.string.toast_login_prompts);
						} else if (e.ErrorCode == 100) {
							Intent intent = new Intent(ProductDetailActivity.this, WebViewActivity.class);
							intent.putExtra("webTitle", "商品详情");
							intent.putExtra("webUrl", app.getAppConfig().RestfulServer + "/Appshop/ProductDelete.aspx");
							startActivity(intent);
							finish();
						} else {
							showToast(e.Message);
							retry(RequestCode);
						}
					} catch (Exception e2) {
						layoutAll.setVisibility(View.VISIBLE);
						showToast(e2.getMessage());
						e2.printStackTrace();
					}
				} else if (RequestCode == REQUEST_ADD_CERT) {
					try {
						layoutAll.setVisibility(View.VISIBLE);
						// The add-to-cart reply is parsed as the cart's item list. Its size is
						// stored as the cart count and posted as a CertChangeEvent to any EventBus
						// subscriber.
						List<CertVo> data = DataParser.getCertProducts(content);
						int certCount = data.size();
						Preferences.setCertCount(certCount);
						eventBus.post(new CertChangeEvent(certCount));
						showToast(R.string.cert_add_successful);
					} catch (HiDataException e) {
						layoutAll.setVisibility(View.VISIBLE);
						if (e.ErrorCode == 107) {
							Intent intent = new Intent(ProductDetailActivity.this, UserLoginActivity.class);
							startActivityForResult(intent, LOGIN_ACTIVITY_CALL_BACK);
							showToast(R.string.toast_login_prompts);
						} else if (e.ErrorCode == 100) {
							Intent intent = new Intent(ProductDetailActivity.this, WebViewActivity.class);
							intent.putExtra("webTitle", "商品详情");
							intent.putExtra("webUrl", app.getAppConfig().RestfulServer + "/Appshop/ProductDelete.aspx");
							startActivity(intent);
							finish();
						} else {
							showToast(e.Message);
							retry(RequestCode);
						}
					} catch (Exception e2) {
						layoutAll.setVisibility(View.VISIBLE);
						showToast(e2.getMessage());
						e2.printStackTrace();
					}
				} else if (RequestCode == REQUEST_FAVORITE_PRODUCT) {
					try {
						layoutAll.setVisibility(View.VISIBLE);
						// The reply says whether the product is now a favorite. product.IsFavorite
						// is updated so the next tap in favoriteProduct sends the opposite action.
						if (DataParser.getProductFavorite(content)) {
							product.IsFavorite = true;
							favoriteButtonView.setSelected(true);
							showToast("收藏成功");
						} else {
							product.IsFavorite = false;
							favoriteButtonView.setSelected(false);
							showToast("取消收藏成功");
						}
					} catch (HiDataException e) {
						layoutAll.setVisibility(View.VISIBLE);
						if (e.ErrorCode == 107) {
							Intent intent = new Intent(ProductDetailActivity.this, UserLoginActivity.class);
							startActivityForResult(intent, LOGIN_ACTIVITY_CALL_BACK);
							showToast(R.string.toast_login_prompts);
						} else if (e.ErrorCode == 100) {
							Intent intent = new Intent(ProductDetailActivity.this, WebViewActivity.class);
							intent.putExtra("webTitle", "商品详情");
							intent.putExtra("webUrl", app.getAppConfig().RestfulServer + "/Appshop/ProductDelete.aspx");
							startActivity(intent);
							finish();
						} else {
							showToast(e.Message);
							retry(RequestCode);
						}
					} catch (Exception e2) {
						layoutAll.setVisibility(View.VISIBLE);
						showToast(e2.getMessage());
						e2.printStackTrace();
					}
				}
			}

			@Override
			public void OnError(int RequestCode, int ErrorCode, String ErrorMsg) {
				layoutAll.setVisibility(View.VISIBLE);
				closeProgressDlg();
				showToast(ErrorMsg);
				isDoing = false;
				retry(RequestCode);
			}
		});

		// Started last, after http exists, because getData posts through it.
		getData();
	}


	@Override
	protected synchronized void showProgressDlg() {
		// Replaces the base progress dialog with the inline loading overlay and its whorl
		// animation.
		lyLoading.setVisibility(View.VISIBLE);
		whorlView.start();
	}

	@Override
	protected synchronized void closeProgressDlg() {
		whorlView.stop();
		// INVISIBLE hides the overlay but keeps its place in the layout, unlike GONE.
		lyLoading.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled; cancelled login or SKU screens leave the state
		// unchanged.
		if (resultCode == RESULT_OK) {
			if (requestCode == LOGIN_ACTIVITY_CALL_BACK) {
				getData();
			} else if (requestCode == SKU_SELECTED_ACTIVITY_CALL_BACK) {
				// The chosen SKU and quantity replace the current ones, and the quantity field is
				// synced to the returned Stock.
				SKUID = data.getStringExtra(ProductStandardsActivity.INTENT_PARAM_SKU_ID);
				Stock = data.getStringExtra(ProductStandardsActivity.INTENT_PARAM_STOCK);
				stockEditText.setText(Stock);
				String skuText = data.getStringExtra(ProductStandardsActivity.INTENT_PARAM_SKU_TEXT);
				int type = data.getIntExtra(ProductStandardsActivity.INTENT_PARAM_TYPE, 0);

				// Example: skuText "Red" with Stock "2" gives "已选：Red × 2". An empty skuText uses
				// the default label, giving "已选：默认 × 2".
				if (skuText.isEmpty()) {
					skuText = "已选：默认 × " + Stock;
				} else {
					skuText = "已选：" + skuText + " × " + Stock;
				}

				standardTextView.setText(skuText);
				// Resumes the action that opened the picker: with SKUID now set, addToCert and
				// buyNow call the server directly.
				switch (type) {
					case 1:
						addToCert();
						break;
					case 2:
						buyNow();
						break;
					default:
						break;
				}
			}
		}

		// The base class is given every result after the local handling.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only a failed detail load gets a dialog; it can't be dismissed by back or by tapping
	 * outside, so the user must choose close, which finishes, or retry, which calls getData again.
	 */
	private void retry(int code) {
		if (code == REQUEST_LOAD_DATA) {
			AlertDialog alertDialog = new AlertDialog.Builder(ProductDetailActivity.this).setTitle(R.string.app_name).setMessage("获取数据失败")
					.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).setNegativeButton("重试", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							getData();
						}
					}).create();
			alertDialog.setCancelable(false);
			alertDialog.show();
		}
	}

	private void getData() {
		// The overlay shown here is closed by whichever listener callback answers the request.
		showProgressDlg();
		// pId is read from the intent on every call, so reloads after login or retry use the same
		// product.
		pId = getIntent().getStringExtra(INTENT_PARAM_ID);
		String url = app.getAppConfig().RestfulServer + "/AppShop/AppShopHandler.ashx?action=getProductDetail";
		Map<String, String> params = new HashMap<String, String>();
		params.put("productID", pId);
		params.put("SessionId", Preferences.getAccessToken());

		UserInfoVo info = Preferences.getMemberinfo();
		// The member grade is sent only when member info is stored.
		if (info != null) {
			params.put("gradeId", info.GradeId);
		}
		http.post(url, REQUEST_LOAD_DATA, params);
	}


	private void favoriteProduct() {
		// While a favorite request is in flight the tap only shows a toast. Before the product is
		// loaded nothing is sent and isDoing stays false.
		if (isDoing) {
			showToast("正在操作中...");
		} else {
			String url = app.getAppConfig().RestfulServer + "/appshop/appshophandler.ashx?SessionId=" + Preferences.getAccessToken() + "&ProductId=" + pId;

			if (product != null) {
				// The current IsFavorite value picks the action: a favorited product sends
				// DeleteFavorite, otherwise AddProductToFavorite.
				if (product.IsFavorite) {
					url += "&action=DeleteFavorite";
				} else {
					url += "&action=AddProductToFavorite";
				}

				http.get(url, REQUEST_FAVORITE_PRODUCT, -1);
				isDoing = true;
			}
		}
	}

	@Override
	public void finish() {
		// After finishing, MainActivity is started if isMainRunning reports it is not running.
		// This also covers the redirect paths, which all call finish.
		super.finish();
		if (!isMainRunning()) {
			Intent i = new Intent(this, MainActivity.class);
			startActivity(i);
		}
	}

	private void updateUI() {
		if (product != null) {
			// A product with an ActivityUrl that is still on sale is shown as that activity page
			// instead; this screen finishes without rendering.
			if (!product.ActivityUrl.isEmpty() && !product.IsUnSale) {
				Intent intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("webTitle", "");
				String url = app.getAppConfig().RestfulServer + "/AppShop/" + product.ActivityUrl;
				intent.putExtra("webUrl", url);
				startActivity(intent);
				finish();
				return;
			}
			layoutAll.setVisibility(View.VISIBLE);
			// The "current / total" image counter is hidden when there are 0 or 1 images.
			if (product.Images.size() <= 1) {
				layoutCount.setVisibility(View.GONE);
			}

			((TextView) findViewById(R.id.saleCountTextView)).setText("销量：" + product.SaleCount);
			((TextView) findViewById(R.id.freightTextView)).setText(String.format("运费：¥%.2f", product.Freight));

			findViewById(R.id.selfTakeFromStoreTextView).setVisibility(product.HasStore ? View.VISIBLE : View.GONE);
			findViewById(R.id.viewStoreTextView).setVisibility(product.HasStore ? View.VISIBLE : View.GONE);
			// The phone-exclusive row is hidden when MobileExclusive is 0; the saving text shows
			// it rounded to whole units.
			layoutOnlyPhone.setVisibility(product.MobileExclusive == 0 ? View.GONE : View.VISIBLE);
			tvOnlyPhone.setText("比PC端省" + String.format("%.0f", product.MobileExclusive) + "元");
			findViewById(R.id.podrequestTextView).setVisibility(product.IsSupportPodrequest ? View.VISIBLE : View.GONE);
			if (product.ProductReduce.isEmpty()) {
				findViewById(R.id.promotionCommissionTextView).setVisibility(View.GONE);
			} else {
				((TextView) findViewById(R.id.promotionCommissionTextView)).setText("推广佣金：¥" + product.ProductReduce);
			}

			// The counter starts at "1" because the pager shows the first image; with no images it
			// reads "0 / 0".
			if (product.Images.size() > 0) {
				currentIndexImageTextView.setText("1");
			} else {
				currentIndexImageTextView.setText("0");
			}
			totalImageTextView.setText(product.Images.size() + "");
			imagesAdapter.notifyDataSetChanged();

			// Only turns the favorite state on; the favorite reply handler turns it off.
			if (product.IsFavorite) {
				favoriteButtonView.setSelected(true);
			}
			if (product.PromotionContent.isEmpty()) {
				findViewById(R.id.preferential1TextView).setVisibility(View.GONE);
				findViewById(R.id.preferential1LineView).setVisibility(View.GONE);
			} else {
				((TextView) findViewById(R.id.preferential1TextView)).setText(product.PromotionContent);
			}

			if (product.GiftContent.isEmpty()) {
				findViewById(R.id.preferential2TextView).setVisibility(View.GONE);
				findViewById(R.id.preferential2LineView).setVisibility(View.GONE);
			} else {
				((TextView) findViewById(R.id.preferential2TextView)).setText(product.GiftContent);
			}

			titleTextView.setText(product.Name);

			// The description stays hidden unless it has non-blank text.
			if (product.Desc.trim().length() > 0) {
				descTextView.setVisibility(View.VISIBLE);
				descTextView.setText(product.Desc);
			}
			// The shown price subtracts the phone-exclusive amount: Price "99.00" with
			// MobileExclusive 10 gives 89.00. A discount larger than the price is clamped to 0.00.
			double price = Double.parseDouble(product.Price)-product
					.MobileExclusive;
			if(price < 0) {
				price = 0;
			}
			priceTextView.setText("¥"+String.format("%.2f", price));
			marketPriceTextView.setText("¥" + product.MarketPrice);

			// Loads the detail page into the embedded web view so the second page is ready when
			// the user scrolls to it.
			detailHiWebView.loadUrl(app.getAppConfig().RestfulServer + "/AppShop/ProductDetails.aspx?productId=" + pId);

			TextView view = (TextView) findViewById(R.id.buyNowTextView);

			((BadgeView) findViewById(R.id.commentCountTextView)).setText(product.ReviewCount);
			((BadgeView) findViewById(R.id.consultationCountTextView)).setText(product.ConsultationCount);

			// The promotion block is filled only when HasPromotion is set; otherwise its parent
			// view is hidden.
			if (product.HasPromotion) {
				TextView typeTextView = (TextView) findViewById(R.id.promotionTypeTextView);
				typeTextView.setText(product.PromotionType);

				TextView promotionTitleTextView = (TextView) findViewById(R.id.promotionTitleTextView);
				promotionTitleTextView.setText(product.PromotionTitle);
			} else {
				findViewById(R.id.promotionParentView).setVisibility(View.GONE);
			}
		}
	}

	private void share() {
		// Shares the product page with the user's id added as ReferralUserId when member info is
		// stored. An empty name falls back to a string resource. The description gets the link
		// appended, and the first image is used when there is one. The same title, text, image and
		// link are set for all five content types before the panel opens.
		if (product != null) {
			String shareTitle = product.Name;
			String shareContent = product.Desc;
			String shareUrl = app.getAppConfig().RestfulServer + "/WapShop/ProductDetails.aspx?productId=" + pId;
			if (Preferences.getMemberinfo() != null) {
				shareUrl += "&ReferralUserId=" + Preferences.getMemberinfo().UID;
			}

			UMImage shareImage = null;
			if (product.Images.size() > 0) {
				shareImage = new UMImage(this, product.Images.get(0));
			}

			if (shareTitle.length() <= 0) {
				shareTitle = getString(R.string.code_about_share_title);
			}

			shareContent += shareUrl;

			WeiXinShareContent weiXinShareContent = new WeiXinShareContent();
			weiXinShareContent.setTitle(shareTitle);
			weiXinShareContent.setShareContent(shareContent);
			if (shareImage != null)
				weiXinShareContent.setShareImage(shareImage);
			weiXinShareContent.setTargetUrl(shareUrl);
			mController.setShareMedia(weiXinShareContent);

			// 设置朋友圈分享的内容
			CircleShareContent circleMedia = new CircleShareContent();
			circleMedia.setTitle(shareTitle);
			circleMedia.setShareContent(shareContent);
			if (shareImage != null)
				circleMedia.setShareImage(shareImage);
			circleMedia.setTargetUrl(shareUrl);
			mController.setShareMedia(circleMedia);

			// 设置QQ分享内容
			QQShareContent qqShareContent = new QQShareContent();
			qqShareContent.setTitle(shareTitle);
			qqShareContent.setShareContent(shareContent);
			if (shareImage != null)
				qqShareContent.setShareImage(shareImage);
			qqShareContent.setTargetUrl(shareUrl);
			mController.setShareMedia(qqShareContent);

			// 设置QQ空间分享内容
			QZoneShareContent qzone = new QZoneShareContent();
			qzone.setTitle(shareTitle);
			qzone.setShareContent(shareContent);
			if (shareImage != null)
				qzone.setShareImage(shareImage);
			qzone.setTargetUrl(shareUrl);
			mController.setShareMedia(qzone);

			// 设置新浪微博分享内容
			SinaShareContent sinaShareContent = new SinaShareContent();
			sinaShareContent.setTitle(shareTitle);
			sinaShareContent.setShareContent(shareContent);
			if (shareImage != null)
				sinaShareContent.setShareImage(shareImage);
			sinaShareContent.setTargetUrl(shareUrl);
			mController.setShareMedia(sinaShareContent);

			mController.openShare(this, false);
		}
	}

	private void buyNow() {
		if (product != null) {
			// With a SKU chosen, this opens the order page carrying the SKU, session and quantity.
			// Otherwise it opens the picker with type 2, so buyNow runs again once a SKU comes
			// back.
			if (!SKUID.isEmpty()) {
				String url = app.getAppConfig().RestfulServer + "/appshop/SubmmitOrder.aspx?from=signBuy&productSku=" + SKUID + "&SessionId=" + Preferences.getAccessToken() + "&buyAmount=" + Stock;
				Intent intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("webTitle", "确认订单");
				intent.putExtra("webUrl", url);
				startActivity(intent);
			} else {
				selectSKU(2);
			}
		}
	}

	private void goConsult() {
		if (product != null) {
			String url = app.getAppConfig().RestfulServer + "/appshop/ProductConsultations.aspx?ProductId=" + pId + "&SessionId=" + Preferences.getAccessToken();

			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("webTitle", "商品咨询");
			intent.putExtra("webUrl", url);
			startActivity(intent);
		}
	}

	private void goComment() {
		if (product != null) {
			String url = app.getAppConfig().RestfulServer + "/AppShop/ProductReview.aspx?productId=" + pId;

			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("webTitle", "商品评论");
			intent.putExtra("webUrl", url);
			startActivity(intent);
		}
	}

	private void addToCert() {
		if (product != null) {
			// With a SKU chosen, this sends addToCart with the SKU, session and quantity.
			// Otherwise it opens the picker with type 1, so addToCert runs again after the choice.
			if (!SKUID.isEmpty()) {
				String url = app.getAppConfig().RestfulServer + "/appshop/appshophandler.ashx?action=addToCart&SkuId=" + SKUID + "&SessionId=" + Preferences.getAccessToken() + "&Quantity=" + Stock;
				http.get(url, REQUEST_ADD_CERT, -1);
			} else {
				selectSKU(1);
			}
		}
	}

	private void changeQuantity(int offset) {
		String text = stockEditText.getText().toString().trim();
		// An empty field counts as 0, and the result never drops below 1. For example "1" with -1
		// stays 1, and an empty field with +1 becomes 1. The field and Stock are both updated.
		int quantity = text.isEmpty() ? 0 : Integer.parseInt(text);
		quantity += offset;
		if (quantity < 1) {
			quantity = 1;
		}
		stockEditText.setText("" + quantity);
		Stock = "" + quantity;
	}

	/**
	 * Pages one image per entry of product.Images. Page views are cached by position in
	 * mPageViews; destroyItem only detaches a view, and instantiateItem attaches the cached one
	 * again.
	 */
	public class ViewPagerAdapter extends PagerAdapter {
		public Map<Integer, View> mPageViews = new HashMap<Integer, View>();

		public ViewPagerAdapter() {
		}

		@Override
		public int getCount() {
			return product != null ? product.Images.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mPageViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// A new ImageView is made and cached the first time a position is shown; after that
			// the cached view is added back to the pager.
			ImageView view = (ImageView) mPageViews.get(position);
			if (view == null) {
				view = new ImageView(ProductDetailActivity.this);
				view.setAdjustViewBounds(true);
				view.setScaleType(ImageView.ScaleType.FIT_XY);

				((ViewPager) container).addView(view);
				mPageViews.put(position, view);
			} else {
				((ViewPager) container).addView(view);
			}

			// The default picture is shown for an empty URI, while loading and on failure, and
			// loaded images are cached on disk.
			DisplayImageOptions option = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.default_pic)
					.showImageOnLoading(R.drawable.default_pic)
					.showImageOnFail(R.drawable.default_pic)
					.cacheOnDisk(true)
					.build();

			// The index is checked against the current image list before the URL is read.
			if (position < product.Images.size()) {
				imageLoader.displayImage(product.Images.get(position), view, option);
			}

			return view;
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public void startUpdate(View arg0) {
		}

		@Override
		public void finishUpdate(View arg0) {
		}
	}

	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// The pager index is zero-based and the counter one-based: position 0 shows "1".
			Integer c = position + 1;
			currentIndexImageTextView.setText(c.toString());
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	/**
	 * Binds the activity's mRecommendedProducts list, which the detail-load handler refills, into
	 * horizontal cards with image, name and price.
	 */
	public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {
		DisplayImageOptions option = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_pic)
				.showImageOnLoading(R.drawable.default_pic)
				.showImageOnFail(R.drawable.default_pic)
				.cacheOnDisk(true)
				.build();
		private LayoutInflater mInflater;

		public GalleryAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = mInflater.inflate(R.layout.ly_products_recommended_products_item, parent, false);

			ViewHolder viewHolder = new ViewHolder(view);
			viewHolder.posterImageView = (RoundedImageView) view.findViewById(R.id.posterImageView);
			viewHolder.titleTextView = (TextView) view.findViewById(R.id.titleTextView);
			viewHolder.priceTextView = (TextView) view.findViewById(R.id.priceTextView);
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			// The price text is shown exactly as the server sent it, and the image comes from the
			// product's normal-size picture.
			ProductVo product = mRecommendedProducts.get(position);
			holder.titleTextView.setText(product.Name);
			holder.priceTextView.setText(product.Price);
			imageLoader.displayImage(product.getNormalPicture(), holder.posterImageView, option);
		}

		@Override
		public int getItemCount() {
			return mRecommendedProducts.size();
		}

		/**
		 * Tapping a card opens a new ProductDetailActivity for that recommended product's Id,
		 * stacked on top of this one.
		 */
		public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
			RoundedImageView posterImageView;
			TextView titleTextView;
			TextView priceTextView;

			public ViewHolder(View v) {
				super(v);
				v.setOnClickListener(this);
			}

			@Override
			public void onClick(View v) {
				// The position is read at click time, so it follows the item currently bound to
				// this holder.
				int pos = getAdapterPosition();

				Intent intent = new Intent(ProductDetailActivity.this, ProductDetailActivity.class);
				intent.putExtra(ProductDetailActivity.INTENT_PARAM_ID, mRecommendedProducts.get(pos).Id);
				startActivity(intent);
			}
		}
	}
}
