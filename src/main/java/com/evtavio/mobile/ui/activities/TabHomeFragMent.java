/*
 * Shop home tab fragment that loads one default-data response from the REST server and shows it in
 * a pull-to-refresh list whose first row is a header (auto-scrolling ad pager with dots, four
 * navigation icons, seven promo images) and whose later rows each hold two products. onCreate
 * builds the HttpUtil whose callbacks refill the ads, navigates, topics and datas lists and notify
 * both adapters. onCreateView creates the adapters and the list, then starts the first request, so
 * a response always finds the adapters in place. Header views are stored in fragment fields when
 * row 0 is inflated, and the Handler, dot logic and data callback reach them through those fields.
 * Every clickable view carries its target in its tag: a URL or page token for onWebClickListener,
 * a product id for onProductClickListener.
 */
package com.evtavio.mobile.ui.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavio.mobile.app.HiApplication;
import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.AdVo;
import com.evtavio.mobile.entities.HomeTopicVo;
import com.evtavio.mobile.entities.NavigateVo;
import com.evtavio.mobile.entities.ProductVo;
import com.evtavio.mobile.entities.SignInVo;
import com.evtavio.mobile.entities.UserInfoVo;
import com.evtavio.mobile.exceptions.HiDataException;
import com.evtavio.mobile.ui.activities.group.GroupListProductActivity;
import com.evtavio.mobile.ui.activities.group.MygroupListActivity;
import com.evtavio.mobile.ui.activities.more.LotteryActivity;
import com.evtavio.mobile.ui.activities.products.ProductDetailActivity;
import com.evtavio.mobile.ui.activities.products.ProductOrdersActivity;
import com.evtavio.mobile.ui.activities.products.SearchHistoryActivity;
import com.evtavio.mobile.ui.activities.qrcode.CaptureActivity;
import com.evtavio.mobile.ui.activities.user.UserLoginActivity;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.mobile.ui.comm.BaseFragMent;
import com.evtavio.mobile.utils.AppUtils;
import com.evtavio.mobile.utils.HttpUtil;
import com.evtavio.mobile.utils.ViewUtil;
import com.evtavio.mobile.widgets.MyListView;
import com.evtavio.mobile.widgets.MyViewPager;
import com.evtavio.mobile.widgets.WhorlView;
import com.evtavio.ysc.i5cc.R;
import com.meiqia.meiqiasdk.util.MQIntentBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("NewApi")
public class TabHomeFragMent extends BaseFragMent{

	/**
	 * Request codes passed to http.get and handed back to the listener; OnSuccess switches on
	 * codes 101 (home data) and 102 (sign-in).
	 */
	public final static int REQUEST_HOME_AD = 100;
	public final static int REQUEST_HOME_DATA = 101;
	public final static int REQUEST_SIGN_IN = 102;
	
	
	/**
	 * Window width in pixels, read in onCreate; ListViewAdapter's constructor sizes every header
	 * and product image from it, so it must be set before that constructor runs.
	 */
	private int screenWidth;
	private int colWidth;
	protected static class ViewHolder {
		public MyViewPager vpAds;
	}
	
	/**
	 * Views of one product row: a left box and a right box, each with title, price and image; the
	 * boxes carry the product id tag.
	 */
	protected static class ProductViewHolder{
		public View lyLeftBox, lyRightBox;
		public TextView titleLeftTextView, titleRightTextView;
		public TextView priceLeftTextView ,priceRightTextView;
		public ImageView avatorLeftImageView, avatorRightImageView;
	}

	private MyListView lvData;
	private ListViewAdapter listAdapter;
	private List<AdVo> ads;
	private List<NavigateVo> navigates;
	private List<HomeTopicVo> topics;
	private List<ProductVo> datas;
	private ImageLoader imgageLoader;
	private View lyLoading;
	private WhorlView whorlView;
	/**
	 * True while a pull-to-refresh request is in flight; each HTTP callback clears it, so a second
	 * pull is ignored until the response, timeout or error arrives.
	 */
	private boolean isLoading = false;
	private ImageView imgMQ;

	private HttpUtil http ;
	
	/**
	 *  不断刷新图片
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 1 drives ad auto-scroll: each run advances the pager one page and
			// reschedules itself, so one pending message keeps the loop going.
			switch (msg.what) {
			case 1:
				if (vpAds != null) {
					int totalcount = ads.size();
					int currentItem = vpAds.getCurrentItem();
					// Wraps to the first page after the last one; with 3 ads and page 2 showing,
					// the next page is 0.
					int i = currentItem + 1 == totalcount ? 0 : currentItem + 1;
					if (totalcount > 0)
						vpAds.setCurrentItem(i,true);
				}
				// Rescheduled even when the pager does not exist yet or there are no ads, so
				// scrolling starts by itself once the header row and ads appear.
				mHandler.sendEmptyMessageDelayed(1, 2000);
				break;
			}
		}

	};
	/**
	 * Dispatches on the string in the clicked view's tag; null, empty or unmatched tags do
	 * nothing.
	 */
	private View.OnClickListener onWebClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() == null)
				return;
			String strUrl = v.getTag().toString();
			if (strUrl == null || strUrl.isEmpty())
				return;
			if (strUrl.startsWith("tel://")) {

				final String phoneString = strUrl.replace("tel://", "");
				final Dialog alertDialog = new AlertDialog.Builder(getActivity())
						.setTitle(getString(R.string.dialog_title_dial))
						.setMessage(phoneString)
						.setPositiveButton(R.string.button_title_dial,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {

										// The call intent is posted through the handler, so it
										// starts after the dialog's click handling returns.
										mHandler.post(new Runnable() {
											@Override
											public void run() {
												Intent myIntentDial = new Intent(
														Intent.ACTION_CALL,
														Uri.parse("tel:"
																+ phoneString));
												getActivity().startActivity(
														myIntentDial);
												
											}
										});
									}

								})
						.setNegativeButton(R.string.button_title_cancel, null)
						.create();
				alertDialog.setCancelable(false);
				alertDialog.show();
			} else if(strUrl.startsWith("http")) {
				// Any tag starting with "http" (https included) opens the in-app web view with the
				// address as the "webUrl" extra.
				Intent intent = new Intent(getActivity(),
						WebViewActivity.class);
				intent.putExtra("webUrl", strUrl);
				startActivity(intent);
			} else if(strUrl.equals("page:FightGroupList")){//拼团
				// "page:" tokens open a fixed screen or switch the main tabs: order center 3,
				// shopping cart 2, category 1.
				Intent intent = new Intent(getActivity(),
						GroupListProductActivity.class);
				intent.putExtra("title", "拼团");
				startActivity(intent);
			}else if(strUrl.equals("page:MyFightGroups")){//我的拼团
				Intent intent = new Intent(getActivity(),
						MygroupListActivity.class);
				startActivity(intent);
			}else if(strUrl.equals("page:OrderCenter")){//订单中心
				((HiApplication)(getActivity()).getApplication()).getMain().changeTabs(3);
			}
			else if(strUrl.equals("page:ShoppingCart")){//购物车
				((HiApplication)(getActivity()).getApplication()).getMain().changeTabs(2);
			}
			else if(strUrl.equals("page:Category")){//分类
				((HiApplication)(getActivity()).getApplication()).getMain().changeTabs(1);
			}
			else if(strUrl.equals("page:OrderList")){//我的订单
				// Order list and lottery need a valid access token; without one only a login
				// prompt toast is shown and nothing opens.
				if (!AppUtils.IsValidAccessToken()) {
					showToast(R.string.toast_login_prompts);
					return;
				}
				Intent intent = new Intent(getActivity(),
						ProductOrdersActivity.class);
				intent.putExtra(ProductOrdersActivity.INTENT_PARAM_STATUS, "0");
				startActivity(intent);
			}
			else if(strUrl.equals("page:Shake")){//摇奖
				if (!AppUtils.IsValidAccessToken()) {
					showToast(R.string.toast_login_prompts);
					return;
				}
				Intent intent = new Intent(getActivity(),LotteryActivity.class);
				intent.putExtra("points", "0");
				startActivity(intent);
			}
		}

	};

	/**
	 * Opens the product detail screen with the product id stored in the clicked box's tag.
	 */
	private View.OnClickListener onProductClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() == null)
				return;
			String strId = v.getTag().toString();
			if (strId == null || strId.isEmpty())
				return;
			Intent intent = new Intent(getActivity(),
					ProductDetailActivity.class);
			intent.putExtra(ProductDetailActivity.INTENT_PARAM_ID, strId);
			startActivity(intent);
		}
	};

	/**
	 * Header views filled when row 0 is inflated: 4 navigation icons with their labels and 7 promo
	 * images; the bind loops in getView never go past these sizes.
	 */
	private ImageView[] homeNavigateImageViews = new ImageView[4];
	private TextView[] homeNavigateTextViews = new TextView[4];
	private ImageView[] homeAdImageViews = new ImageView[7];
	
	private LinearLayout dots_llView = null;
	private ViewPager vpAds = null;
	/**
	 * Index of the highlighted dot; initDots resets it to 0 and setCurDot moves it.
	 */
	private int currentIndex;

	private ViewPagerAdapter vpAdapter;

	/**
	 * Only page selection matters here: it moves the highlighted dot to the new page.
	 */
	private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			setCurDot(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

	};
	/**
	 * 显示进度条
	 */
	@Override	
	protected synchronized void showProgressDlg() {
		// Shows the loading overlay and starts its spinner animation; whorlView is only set when
		// the overlay exists in the layout.
		lyLoading.setVisibility(View.VISIBLE);
		whorlView.start();
	}

	/**
	 * 进度条隐藏
	 */
	@Override	
	protected synchronized void closeProgressDlg() {
		// INVISIBLE rather than GONE, so the overlay keeps its space in the layout.
		whorlView.stop();
		lyLoading.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Width is read before super.onCreate, and the adapters, created later in onCreateView,
		// depend on it.
		screenWidth = AppUtils.getScreenWidth(getActivity()).x;
		colWidth = (screenWidth - 20) / 3;

		ads = new ArrayList<AdVo>();
		navigates = new ArrayList<NavigateVo>();
		topics = new ArrayList<HomeTopicVo>();
		datas = new ArrayList<ProductVo>();
		imgageLoader = ImageLoader.getInstance();
		
		// All three callbacks end the same way: clear isLoading, finish the list's refresh
		// animation and close the loading overlay, so the UI never stays stuck in loading.
		http = new HttpUtil(getActivity().getApplicationContext(),
				new  HttpUtil.HttpEventListener() {
					@Override
					public void OnTimeOut(int RequestCode) {
						// A timeout shows nothing to the user; it only ends the loading state.
						isLoading = false;
						lvData.onRefreshComplete();
						closeProgressDlg();
					}

					@Override
					public void OnSuccess(int RequestCode, String content) {
						try {
							// The same listener serves home-data and sign-in requests, told apart
							// by the request code.
							switch (RequestCode) {
							case REQUEST_HOME_DATA:
								// Each data list is cleared and refilled from the same response,
								// so a refresh replaces content rather than appending.
								if(ads!= null)
									ads.clear();
								 Log.i("Tag", content);
								ads.addAll(DataParser.getHomeAds(content));
								// Dots are rebuilt before the pager is notified, so the dot count
								// matches the new ad count.
								initDots();		
								vpAdapter.notifyDataSetChanged();

								// The customer-service flag is saved for the next view creation
								// and applied to the button now.
								Preferences.setIsSupportMqService(DataParser.isSupportMQService(content));
								if (!DataParser.isSupportMQService(content)) {
									imgMQ.setVisibility(View.GONE);
								} else {
									imgMQ.setVisibility(View.VISIBLE);
								}
								// Jumps back to the first ad so the pager and the dot highlight
								// reset by initDots agree.
								if (ads.size() > 0)
									vpAds.setCurrentItem(0);

								if (navigates.size() > 0)
									navigates.clear();
							// Navigates, topics and products are replaced in turn; if parsing
							// throws midway, lists already refilled keep their new contents.
							navigates.addAll(DataParser.getHomeNavigate(content));

								if (topics.size() > 0)
									topics.clear();
							topics.addAll(DataParser.getHomeTopic(content));

								if (datas != null)
									datas.clear();
							datas.addAll(DataParser.getHomeItems(content));

							// One notify redraws both the header row and the product rows from the
							// new lists.
							listAdapter.notifyDataSetChanged();
								break;
							case REQUEST_SIGN_IN:
								// The sign-in response is parsed and shown as a toast by showRet.
								SignInVo ret=DataParser.getHomeSignIn(content);
								showRet(ret);
								Log.v("home", content);
								break;
							}// switch
						} catch (HiDataException e) {
							// Parser errors with their own message show that message; any other
							// exception shows a generic parse-error toast.
							Toast.makeText(getActivity(), e.Message,
									Toast.LENGTH_LONG).show();
						} catch (Exception e) {
							Toast.makeText(getActivity(),
									R.string.data_parser_error,
									Toast.LENGTH_LONG).show();
							e.printStackTrace();
						}
						// Reached after either catch as well, so loading ends even when parsing
						// fails.
						isLoading = false;
						lvData.onRefreshComplete();
						closeProgressDlg();
					}

					

					@SuppressWarnings("deprecation")
					@Override
					public void OnError(int RequestCode, int ErrorCode,
							String ErrorMsg) {
						// Server or network errors show the error text as a long toast before
						// ending the loading state.
						Toast.makeText(mContext, ErrorMsg,
								Toast.LENGTH_LONG).show();
						isLoading = false;
						lvData.onRefreshComplete();
						closeProgressDlg();
					}});
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Wires the top bar, customer-service button and list, then starts the first load; this
		// runs on every view creation, so the data reloads each time.
		final View v = inflater.inflate(R.layout.tab_home, container, false);

		
		v.findViewById(R.id.searchButtonView).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						SearchHistoryActivity.class);
				startActivity(intent);
				
			}
		});
		
		v.findViewById(R.id.signButtonView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});
		
		v.findViewById(R.id.scanButtonView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						CaptureActivity.class);
				startActivity(intent);
			}
		});

		imgMQ = (ImageView) v.findViewById(R.id.img_mq_service);
		// Uses the flag saved from the previous response until the new one arrives.
		if (!Preferences.isSupportMQServcie()) {
			imgMQ.setVisibility(View.GONE);
		}

		imgMQ.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without a valid token the login screen is opened for result (code 200) and a
				// prompt is shown; the chat only opens when logged in.
				if (!AppUtils.IsValidAccessToken()) {
					Intent intent = new Intent(getActivity(),
							UserLoginActivity.class);
					startActivityForResult(intent, 200);
					showToast(R.string.toast_login_prompts);
					return;
				} else {
					openCustomerService();
				}
			}
		});
				
		lyLoading = v.findViewById(R.id.lyLoading);
		if(lyLoading != null )
			whorlView = (WhorlView )lyLoading.findViewById(R.id.whorl2);

		// Adapters are created here, before getData, because the HTTP callbacks call
		// notifyDataSetChanged on them.
		vpAdapter = new ViewPagerAdapter();
		listAdapter = new ListViewAdapter();
		
		lvData = (MyListView) v.findViewById(R.id.lvData);
		lvData.setAdapter(listAdapter);
		lvData.setonRefreshListener(new MyListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull while a request is already running is ignored.
                if (!isLoading) {
                	getData();
                    isLoading = true;
                }
            }
        });
		lvData.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Keeps the list informed of the first visible row on each scroll.
                lvData.setFirstItemIndex(firstVisibleItem);
            }
        });		
		// The first load shows the full overlay; later loads come from pull-to-refresh.
		showProgressDlg();
		getData();
		return v;
	}
	
	/**
	 * Passes the saved member's real name as "name" and UID as the custom id; with no saved
	 * member, an empty info map and a null id are sent.
	 */
	private void openCustomerService() {
		UserInfoVo data = Preferences.getMemberinfo();

		HashMap<String, String> clientInfo = new HashMap<String, String>();
		if (data != null) {
			clientInfo.put("name", data.realName);
		}
		Intent mqIntent = new MQIntentBuilder(getActivity())
				.setClientInfo(clientInfo).setCustomizedId(data != null ? data.UID : null)
				.build();
		startActivity(mqIntent);
	}
	private void getData() {

		// Home data comes from one endpoint on the configured REST server; the result arrives in
		// OnSuccess under REQUEST_HOME_DATA.
		String url = app.getAppConfig().RestfulServer +
		"/AppShop/AppShopHandler.ashx?action=getDefaultData";
		http.get(url, REQUEST_HOME_DATA, -1);
		
	}
	
	private void showRet(SignInVo ret){
		// Status 1 is success, 0 failure, 2 already signed in; any other status keeps this default
		// message.
		String msg = "未知错误";
		switch (ret.Status) {
		case 1:
			// Points are shown only when positive: Points 5 gives the success text with "+5分",
			// Points 0 gives the plain success text.
			msg=ret.Points>0?
					"签到成功！ +"+ret.Points+"分":"签到成功！";
			break;
		case 0:
			msg="签到失败！";
			break;
			
		case 2:
			msg="你已签到！";
			break;

		default:
			break;
		}
		
		Toast toast=Toast.makeText(mContext, msg , Toast.LENGTH_LONG);
		// Shown at the top-start corner, 60 dp down from the top.
		toast.setGravity(Gravity.START|Gravity.TOP, 0, ViewUtil.dpToPx(mContext, 60));
		toast.show();
	}
	/**
	 * 请求签到
	 */
	private void signIn() {

		// The access token is appended as the SessionId query value; the reply is handled under
		// REQUEST_SIGN_IN.
		String url = app.getAppConfig().RestfulServer +
		"/AppShop/AppShopHandler.ashx?action=signIn&SessionId=";
		url+= Preferences.getAccessToken();
		http.get(url, REQUEST_SIGN_IN, -1);
	}
	
	/*
	 * 组装广告页面数据
	 */
	public class ViewPagerAdapter extends PagerAdapter {

		/**
		 * Cache of page ImageViews by position; views are created once and reused on later
		 * instantiations, so the cache only grows.
		 */
		public List<View> mListViews = new ArrayList<View>();

		/**
		 * Removes the page from the pager but keeps it in mListViews for reuse.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));// 删除页卡
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return ads.size();
		}

		@Override
		public Object instantiateItem(View container, int position) { // 这个方法用来实例化页卡
			ImageView view;
			// A position past the cache end creates a new ImageView and appends it; pages are
			// added in ascending order, so the cache index matches the position.
			if (position >= mListViews.size()) {
				// 该位置还没有页卡时新建并缓存
				view = new ImageView(getActivity());
				view.setAdjustViewBounds(true);
				view.setScaleType(ImageView.ScaleType.FIT_XY);
			    ((ViewPager) container).addView(view);
				mListViews.add(view);// 添加页卡
			} else {
				view = (ImageView) mListViews.get(position);
				((ViewPager) container).addView(view);
			}
			DisplayImageOptions option = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.default_pic)
			.showImageOnLoading(R.drawable.default_pic)
			.showImageOnFail(R.drawable.default_pic)
			.cacheOnDisc(true)
			.build();
			// Each page shows the ad picture with a default image while loading or on failure, and
			// tags the view with the ad URL for onWebClickListener.
			imgageLoader.displayImage(ads.get(position).Picture, view,option);
			view.setTag(ads.get(position).Url);
			view.setOnClickListener(onWebClickListener);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are the ImageViews themselves, so identity comparison suffices.
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved or restored.
			return null;
		}

		@Override
		public void startUpdate(View container) {

		}

	}

	class ListViewAdapter extends BaseAdapter {

		
		private LinearLayout.LayoutParams navigaterLayoutParams;
		private RelativeLayout.LayoutParams adImageView1LayoutParams;
		private RelativeLayout.LayoutParams adImageView2LayoutParams;
		private RelativeLayout.LayoutParams adImageView3LayoutParams;
		private RelativeLayout.LayoutParams adImageView4LayoutParams;
		private RelativeLayout.LayoutParams adImageView5LayoutParams;
		private RelativeLayout.LayoutParams adImageView6LayoutParams;
		private RelativeLayout.LayoutParams adImageView7LayoutParams;
		private LinearLayout.LayoutParams productLayoutParams;
		private int imageWidth;

		/**
		 * Precomputes layout params from screenWidth on a 640-pixel design grid; with a 720 px
		 * screen the rate is 1.125, giving the tall image 247x398 and the four small ones 234x198.
		 */
		public ListViewAdapter() {
			int w = (screenWidth - ViewUtil.dpToPx(mContext, 100)) / 4;
			navigaterLayoutParams = new LinearLayout.LayoutParams(w, w);

			// Navigation icons are square, a quarter of the width left after subtracting 100 dp.
			double rate = screenWidth 
					* 1.0d / 640 ;
			int w1 = (int)(220 * rate);
			int h1 = (int)(354 * rate);

			int w2 = (int)(208 * rate);
			int h2 = (int)(176 * rate);
			
			int w3 = (int)((screenWidth 
					* 1.0d - 2) / 2);
			
			int h3 = (int)(120 * rate);

			adImageView1LayoutParams = new RelativeLayout.LayoutParams(w1, h1);
			adImageView2LayoutParams = new RelativeLayout.LayoutParams(w2, h2);
			adImageView3LayoutParams = new RelativeLayout.LayoutParams(w2, h2);
			adImageView4LayoutParams = new RelativeLayout.LayoutParams(w2, h2);
			adImageView5LayoutParams = new RelativeLayout.LayoutParams(w2, h2);
			adImageView6LayoutParams = new RelativeLayout.LayoutParams(w3, h3);
			adImageView7LayoutParams = new RelativeLayout.LayoutParams(w3, h3);

			
			// Left margin fills the leftover width: 720 - 1 - 247 - 468 = 4 px on a 720 px screen,
			// placing images 2 and 4 right of image 1.
			adImageView2LayoutParams.leftMargin = screenWidth - 1 - w1 - w2 * 2 ;
			adImageView2LayoutParams.addRule(RelativeLayout.RIGHT_OF,
					R.id.homeADImageView1);
			adImageView4LayoutParams.leftMargin = screenWidth -1 - w1 - w2 * 2 ;
			// Top margin makes the two small rows total the tall image's height: 398 - 2*198 = 2
			// px.
			adImageView4LayoutParams.topMargin = h1 - h2 * 2 ;
			adImageView4LayoutParams.addRule(RelativeLayout.RIGHT_OF,
					R.id.homeADImageView1);
			adImageView4LayoutParams.addRule(RelativeLayout.BELOW,
					R.id.homeADImageView2);

			// Images 3 and 5 sit right of 2 and 4 with a 1 px gap, forming a 2x2 block beside
			// image 1.
			adImageView3LayoutParams.leftMargin = 1 ;
			adImageView3LayoutParams.addRule(RelativeLayout.RIGHT_OF,
					R.id.homeADImageView2);
			adImageView5LayoutParams.leftMargin = 1 ;
			adImageView5LayoutParams.topMargin = h1 - h2 * 2 ;
			adImageView5LayoutParams.addRule(RelativeLayout.RIGHT_OF,
					R.id.homeADImageView4);
			adImageView5LayoutParams.addRule(RelativeLayout.BELOW,
					R.id.homeADImageView3);
			
			// Images 6 and 7 split the width in half, (720 - 2) / 2 = 359 each, and 7's margin
			// takes the remaining 720 - 718 = 2 px.
			adImageView7LayoutParams.leftMargin = screenWidth - w3 * 2 ;
			adImageView7LayoutParams.addRule(RelativeLayout.RIGHT_OF,
					R.id.homeADImageView6);
			
			// Product images are square, half of the width left after 45 dp of padding.
			imageWidth = (screenWidth - ViewUtil.dpToPx(mContext, 45)) / 2;
			productLayoutParams = new LinearLayout.LayoutParams(imageWidth, imageWidth);
			productLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		}
		
		@Override
		public int getCount() {

			// One header row plus one row per pair of products, rounded up: 5 products give 2 + 1
			// + 1 = 4 rows.
			return datas.size() / 2 + datas.size()
					% 2 + 1;

		}
		
		@Override
		public int getItemViewType(int position){
			// Type 0 for the header, 1 for product rows, so a recycled view always has the layout
			// and tag type that the casts below expect.
			return (position > 0 ? 1 : 0);
		}
		
		@Override
		public int getViewTypeCount(){
			return 2;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			ProductViewHolder productHolder = null;
			
			if (convertView == null) {
				// The header layout is inflated only when no recycled view is passed in; its views
				// are stored in fragment fields so the handler, dots and data callback can reach
				// them.
				if( position == 0){
					holder = new ViewHolder();
					convertView = getActivity().getLayoutInflater()
							.inflate(R.layout.ly_home_ad, null);

					vpAds = (MyViewPager) convertView
							.findViewById(R.id.ads_vpView);

					ViewGroup.LayoutParams layoutParams = vpAds.getLayoutParams();

					  DisplayMetrics metric = new DisplayMetrics();      
				        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);  
				    
					layoutParams.width = metric.widthPixels;
					// Pager height keeps a 2.03:1 ratio to screen width; 720 px wide gives 354 px
					// tall.
					layoutParams.height =  (int)(metric.widthPixels/2.03d);
					
					vpAds.setLayoutParams(layoutParams);
					
					homeNavigateImageViews[0] = (ImageView) convertView
							.findViewById(R.id.homeNavgateImageView1);
					homeNavigateImageViews[1] = (ImageView) convertView
							.findViewById(R.id.homeNavgateImageView2);
					homeNavigateImageViews[2] = (ImageView) convertView
							.findViewById(R.id.homeNavgateImageView3);
					homeNavigateImageViews[3] = (ImageView) convertView
							.findViewById(R.id.homeNavgateImageView4);
					homeNavigateImageViews[0]
							.setLayoutParams(navigaterLayoutParams);
					homeNavigateImageViews[1]
							.setLayoutParams(navigaterLayoutParams);
					homeNavigateImageViews[2]
							.setLayoutParams(navigaterLayoutParams);
					homeNavigateImageViews[3]
							.setLayoutParams(navigaterLayoutParams);
					homeNavigateTextViews[0] = (TextView) convertView
							.findViewById(R.id.homeNavgateTextView1);
					homeNavigateTextViews[1] = (TextView) convertView
							.findViewById(R.id.homeNavgateTextView2);
					homeNavigateTextViews[2] = (TextView) convertView
							.findViewById(R.id.homeNavgateTextView3);
					homeNavigateTextViews[3] = (TextView) convertView
							.findViewById(R.id.homeNavgateTextView4);

					homeAdImageViews[0] = (ImageView) convertView
							.findViewById(R.id.homeADImageView1);
					homeAdImageViews[1] = (ImageView) convertView
							.findViewById(R.id.homeADImageView2);
					homeAdImageViews[2] = (ImageView) convertView
							.findViewById(R.id.homeADImageView3);
					homeAdImageViews[3] = (ImageView) convertView
							.findViewById(R.id.homeADImageView4);
					homeAdImageViews[4] = (ImageView) convertView
							.findViewById(R.id.homeADImageView5);
					homeAdImageViews[5] = (ImageView) convertView
							.findViewById(R.id.homeADImageView6);
					homeAdImageViews[6] = (ImageView) convertView
							.findViewById(R.id.homeADImageView7);

					homeAdImageViews[0].setLayoutParams(adImageView1LayoutParams);
					homeAdImageViews[1].setLayoutParams(adImageView2LayoutParams);
					homeAdImageViews[2].setLayoutParams(adImageView3LayoutParams);
					homeAdImageViews[3].setLayoutParams(adImageView4LayoutParams);
					homeAdImageViews[4].setLayoutParams(adImageView5LayoutParams);
					homeAdImageViews[5].setLayoutParams(adImageView6LayoutParams);
					homeAdImageViews[6].setLayoutParams(adImageView7LayoutParams);
					
					homeNavigateImageViews[0]
							.setOnClickListener(onWebClickListener);
					homeNavigateImageViews[1]
							.setOnClickListener(onWebClickListener);
					homeNavigateImageViews[2]
							.setOnClickListener(onWebClickListener);
					homeNavigateImageViews[3]
							.setOnClickListener(onWebClickListener);
					homeAdImageViews[0]
							.setOnClickListener(onWebClickListener);
					homeAdImageViews[1]
							.setOnClickListener(onWebClickListener);
					homeAdImageViews[2]
							.setOnClickListener(onWebClickListener);
					homeAdImageViews[3]
							.setOnClickListener(onWebClickListener);
					homeAdImageViews[4]
							.setOnClickListener(onWebClickListener);
					homeAdImageViews[5]
							.setOnClickListener(onWebClickListener);
					homeAdImageViews[6]
							.setOnClickListener(onWebClickListener);

					dots_llView = (LinearLayout) convertView
							.findViewById(R.id.dots_llView);
					// The pager gets the fragment-level adapter, so ad updates from the callback
					// reach it without rebinding.
					vpAds.setAdapter(vpAdapter);
					vpAds.setOnPageChangeListener(onPageChangeListener);
					
					convertView.setTag(holder);
				}else{
					productHolder = new ProductViewHolder();
					convertView = getActivity().getLayoutInflater().inflate(R.layout.ly_home_item,
							null);
					
					productHolder.lyLeftBox = convertView.findViewById(R.id.ly_left);
					productHolder.lyRightBox = convertView.findViewById(R.id.ly_right);
					
					productHolder.titleLeftTextView = (TextView) convertView.findViewById(R.id.tvLeftTitle);
					productHolder.priceLeftTextView = (TextView) convertView.findViewById(R.id.tvLeftPrice);
					productHolder.avatorLeftImageView = (ImageView) convertView.findViewById(R.id.imgLeftAvatar);
		
					productHolder.titleRightTextView = (TextView) convertView.findViewById(R.id.tvRightTitle); 
					productHolder.priceRightTextView = (TextView) convertView.findViewById(R.id.tvRightPrice);
					productHolder.avatorRightImageView = (ImageView) convertView.findViewById(R.id.imgRightAvatar);
					
					productHolder.avatorLeftImageView.setLayoutParams(productLayoutParams);
					productHolder.avatorRightImageView.setLayoutParams(productLayoutParams);
					
					productHolder.lyLeftBox.setOnClickListener(onProductClickListener);
					productHolder.lyRightBox.setOnClickListener(onProductClickListener);
					
					convertView.setTag(productHolder);
				}
			} else {
				// Recycled views just return their holder; the view-type split above guarantees
				// the matching class.
				if( position == 0){
					holder = (ViewHolder)convertView.getTag();
				}else{
					productHolder = (ProductViewHolder)convertView.getTag();
				}
			}
			
			if( position == 0){// ads
					// Re-notifies the pager on each header bind so it picks up ad changes.
					vpAdapter.notifyDataSetChanged();
					DisplayImageOptions option = new DisplayImageOptions.Builder()
							.showImageForEmptyUri(R.drawable.index_nav)
							.showImageOnLoading(R.drawable.index_nav)
							.showImageOnFail(R.drawable.index_nav)
							.cacheOnDisc(true).build();
					// Binds at most 4 navigation items and at most 7 topics; extra items are
					// ignored, and with fewer, the remaining slots keep whatever they held before.
					for (int i = 0; i < navigates.size() && i < 4; i++) {
						NavigateVo item = navigates.get(i);
						imgageLoader.displayImage(item.Picture,
								homeNavigateImageViews[i], option);
						homeNavigateImageViews[i].setTag(item.Url);
						homeNavigateTextViews[i].setText(item.Name);
					}

					DisplayImageOptions homeOption = new DisplayImageOptions.Builder()
							.cacheOnDisc(true).build();
					for (int i = 0; i < topics.size() && i < 7; i++) {
						HomeTopicVo item = topics.get(i);
						
						imgageLoader.displayImage(item.Picture, homeAdImageViews[i],
								homeOption);
						homeAdImageViews[i].setTag(item.Url);
					}
			}else{
				// Product rows start at list position 1, so row 1 maps to products 0 and 1, row 2
				// to 2 and 3.
				position -= 1; // 去除position = 0
					DisplayImageOptions homeOption = new DisplayImageOptions.Builder()
					.showImageForEmptyUri(R.drawable.default_pic)
					.showImageOnLoading(R.drawable.default_pic)
					.showImageOnFail(R.drawable.default_pic)
					.cacheOnDisc(true).build();
					
					// The left index 2p always exists, since getCount only creates a row when at
					// least one product is left for it.
					ProductVo leftProduct = datas.get(position * 2);
					if( leftProduct != null ){
						productHolder.titleLeftTextView.setText(leftProduct.Name);
						productHolder.lyLeftBox.setTag(leftProduct.Id);
						productHolder.priceLeftTextView.setText("¥" + leftProduct.Price);
						imgageLoader.displayImage(leftProduct.getNormalPicture(),
								productHolder.avatorLeftImageView, homeOption);
					}
					
					// With 5 products, row 3 has p = 2: the left box shows product 4 and, since
					// product 5 does not exist, the right box is hidden.
					if(datas.size() > position * 2 + 1 ){
						productHolder.lyRightBox.setVisibility(View.VISIBLE);
						ProductVo rightProduct = datas.get(position * 2 + 1 ); 
						productHolder.lyRightBox.setTag(rightProduct.Id);
						if( rightProduct != null ){
							productHolder.titleRightTextView.setText(rightProduct.Name);
							productHolder.priceRightTextView.setText("¥" + rightProduct.Price);
							imgageLoader.displayImage(rightProduct.getNormalPicture(),
									productHolder.avatorRightImageView, homeOption);
						}
					}else{
						// INVISIBLE keeps the right half's space so the lone left product stays
						// the same width.
						productHolder.lyRightBox.setVisibility(View.INVISIBLE);
					}
					
			}
			return convertView;
		}

	}

	private void initDots() {

		// Runs only after the header row has been inflated; before that no dots exist, and they
		// are built on the next data load.
		if (dots_llView != null) {
			dots_llView.removeAllViews();
			for (int i = 0; i < ads.size(); i++) {
				ImageView mImageView = new ImageView(getActivity());
				mImageView = new ImageView(getActivity());
				mImageView.setEnabled(true);
				mImageView.setTag(i);
				mImageView.setImageResource(R.drawable.point_normal);
				mImageView.setPadding(5, 0, 5, 0);
				dots_llView.addView(mImageView);
			}
			// The first dot is highlighted to match the pager reset to page 0 after loading.
			currentIndex = 0;
			if (dots_llView.getChildCount() > 0)
				((ImageView) dots_llView.getChildAt(currentIndex))
						.setImageResource(R.drawable.point_highlight);
		}
	}

	private void setCurDot(int positon) {
		// Ignores out-of-range positions and the position already highlighted, so onPageSelected
		// can call it freely.
		if (positon < 0 || positon > ads.size() - 1
				|| currentIndex == positon) {
			return;
		}
		// Highlights the new dot and resets the old one, each only if a dot exists at that index.
		if (dots_llView.getChildCount() > positon)
			((ImageView) dots_llView.getChildAt(positon))
					.setImageResource(R.drawable.point_highlight);
		if (dots_llView.getChildCount() > currentIndex)
			((ImageView) dots_llView.getChildAt(currentIndex))
					.setImageResource(R.drawable.point_normal);
		currentIndex = positon;
	}
	
	@Override
	public void onResume() {
		// Clears any pending tick before scheduling, so repeated resumes do not start two
		// auto-scroll loops.
		mHandler.removeMessages(1);
		mHandler.sendEmptyMessageDelayed(1,2000);
		super.onResume();
	}

	@Override
	public void onStop() {
		// Stops the auto-scroll loop while the fragment is not visible; onResume restarts it.
		mHandler.removeMessages(1);
		super.onStop();
	}

}
