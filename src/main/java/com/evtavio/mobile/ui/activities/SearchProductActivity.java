/*
 * Shows product search results as a two-column scrolling list, fetching them page by page over
 * HTTP with a query built from intent extras (category, keyword, coupon id) plus a chosen sort
 * column and direction. initViews looks up the views that initData then wires up: the adapter, a
 * footer, a scroll listener that asks for the next page at the bottom, and an HttpUtil listener
 * that merges each response into the shared products list and the counters iTotalProducts,
 * iCurrentProducts and iCurrentPage. Tapping a sort header restarts from page one, and tapping a
 * product cell opens its detail screen. The isLoading flag keeps page requests from overlapping
 * and is cleared by every HTTP callback.
 */
package com.evtavio.mobile.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.ListResultVo;
import com.evtavio.mobile.entities.ProductVo;
import com.evtavio.mobile.entities.UserInfoVo;
import com.evtavio.mobile.exceptions.HiDataException;
import com.evtavio.mobile.ui.activities.products.ProductDetailActivity;
import com.evtavio.mobile.ui.activities.products.SearchHistoryActivity;
import com.evtavio.mobile.ui.activities.user.UserLoginActivity;
import com.evtavio.mobile.ui.comm.BaseActivityWithMenu;
import com.evtavio.mobile.utils.AppUtils;
import com.evtavio.mobile.utils.HttpUtil;
import com.evtavio.mobile.widgets.MyListView;
import com.evtavio.mobile.widgets.ScaleImageView;
import com.evtavio.mobile.widgets.WhorlView;
import com.evtavio.ysc.i5cc.R;
import com.meiqia.meiqiasdk.util.MQIntentBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//搜索到了商品
public class SearchProductActivity extends
		BaseActivityWithMenu {
	/**
	 * Keys of the intent extras read in initData; each one, when present and non-empty, adds a
	 * filter to the request URL built in getData.
	 */
	public static final String INTENT_PARAM_KEYWORD = "search_keyword";
	public static final String INTENT_PARAM_CATEGORY = "search_category";
	public static final String INTENT_PARAM_COUPON_ID = "coupon_id";

	private GridViewAdapter adapter;
	private MyListView gvData;
	private int imgWidth;
	private List<ProductVo> products;
	private HttpUtil http;
	private ImageLoader imageLoader;

	/**
	 * Request codes passed to http.get; OnSuccess replaces the list for REQUEST_LOAD_DATA and
	 * appends a page for REQUEST_ADD_DATA.
	 */
	public static final int REQUEST_LOAD_DATA = 100;
	public static final int REQUEST_ADD_DATA = 101;

	/**
	 * Paging state: total reported by the server, running sum of items received, and the last page
	 * loaded successfully. A first load resets them to 0, 0 and 1.
	 */
	private int iTotalProducts = 0;
	private int iCurrentProducts = 0;
	private int iCurrentPage = 1;

	private TextView keywordTextView;
	private View view_listview_footer;
	/**
	 * Set while a next-page request is outstanding so repeated scroll events at the bottom do not
	 * send more requests; reset in OnSuccess, OnError and OnTimeOut.
	 */
	private boolean isLoading = false;
	/**
	 * Sort column code used by getData: 0 sends no sort, 1 price, 2 added date, 3 visits, 4 sales;
	 * orderByString holds the matching "desc" or "asc".
	 */
	private int orderByType = 0;
	private String orderByString = "desc";
	
	private RelativeLayout layoutEmpty;

	private String searchParamKeywordString;
	private String searchParamCateogryString;
	private String searchParamCouponId;
	private View lyLoading;
	private WhorlView whorlView;

	@Override
	protected synchronized void showProgressDlg() {
		lyLoading.setVisibility(View.VISIBLE);
		whorlView.start();
	}

	@Override
	protected synchronized void closeProgressDlg() {
		whorlView.stop();
		lyLoading.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_search_product);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.searchHistoryLayout:
			goSearch();
			break;
		case R.id.imgBack:
			this.finish();
			break;
		case R.id.imgMore:
			showMenu(v);
			break;
		case R.id.img_mq_service:
			// Chat opens only with a valid access token; otherwise the login screen is started for
			// a result with request code 200 and a prompt is shown.
			if(AppUtils.IsValidAccessToken()){
				openCustomerService();
			}else{
				//用户尚未登录
				Intent loginIntent = new Intent(this, UserLoginActivity.class);
				startActivityForResult(loginIntent, 200);
				this.showToast(R.string.toast_login_prompts);
			}
			break;
		// All four sort headers share order(), which decides column and direction from the clicked
		// view's id and tag.
		case R.id.tvOrderTime:
			order(v);
			break;
		case R.id.tvOrderPrice:
			order(v);
			break;
		case R.id.tvOrderSales:
			order(v);
			break;
		case R.id.tvOrderViews:
			order(v);
			break;
		default:
			break;
		}
	}
	
	private void openCustomerService(){
        // When member info is stored, its real name is sent as the "name" client field and its UID
        // as the customized id; without it the chat opens with an empty client map.
        UserInfoVo data = Preferences.getMemberinfo();
        HashMap<String, String> clientInfo = new HashMap<>();
        if(data!=null){
            clientInfo.put("name", data.realName);
        }

		
        MQIntentBuilder builder = new MQIntentBuilder(this);
        builder.setClientInfo(clientInfo);
        if(data!=null){
            builder.setCustomizedId(data.UID);
        }
        Intent intent = builder.build();
        startActivity(intent);
	}

	private void order(View v) {
		// The tag holds this header's next direction: null or 0 means descending, 1 means
		// ascending. It is read before all tags are reset below, so the clicked header keeps its
		// own state.
		Object oTag = v.getTag();
		int mType = 0;
		if (oTag == null) {
			mType = 0;
		} else {
			mType = (Integer) oTag;
		}

		// Resetting the other headers to 0 makes a newly chosen column always start descending.
		findViewById(R.id.tvOrderPrice).setTag(0);
		findViewById(R.id.tvOrderTime).setTag(0);
		findViewById(R.id.tvOrderSales).setTag(0);
		findViewById(R.id.tvOrderViews).setTag(0);
		// 先将所有的排序恢复成默认
		Drawable defaultDrawable = getResources().getDrawable(
				R.drawable.none_arrow);
		defaultDrawable.setBounds(0, 0, defaultDrawable.getMinimumWidth(),
				defaultDrawable.getMinimumHeight());
		((TextView) findViewById(R.id.tvOrderPrice)).setCompoundDrawables(null,
				null, defaultDrawable, null);
		((TextView) findViewById(R.id.tvOrderTime)).setCompoundDrawables(null,
				null, defaultDrawable, null);
		((TextView) findViewById(R.id.tvOrderSales)).setCompoundDrawables(null,
				null, defaultDrawable, null);
		((TextView) findViewById(R.id.tvOrderViews)).setCompoundDrawables(null,
				null, defaultDrawable, null);
		((TextView) findViewById(R.id.tvOrderPrice)).setTextColor(Color.rgb(
				120, 120, 120));
		((TextView) findViewById(R.id.tvOrderTime)).setTextColor(Color.rgb(120,
				120, 120));
		((TextView) findViewById(R.id.tvOrderSales)).setTextColor(Color.rgb(
				120, 120, 120));
		((TextView) findViewById(R.id.tvOrderViews)).setTextColor(Color.rgb(
				120, 120, 120));

		// 转换值
		v.setTag(mType == 0 ? 1 : 0);

		Drawable drawable = null;
		if (mType == 0) {
			drawable = getResources().getDrawable(R.drawable.down_arrow);
		} else {
			drawable = getResources().getDrawable(R.drawable.up_arrow);
		}

		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		((TextView) v).setCompoundDrawables(null, null, drawable, null);
		((TextView) v).setTextColor(Color.rgb(255, 94, 52));

		// The arrow and the sort direction come from the same mType: 0 gives a down arrow and
		// "desc", 1 gives an up arrow and "asc".
		orderByString = mType == 0 ? "desc" : "asc";
		switch (v.getId()) {
		case R.id.tvOrderTime:
			orderByType = 2;
			break;
		case R.id.tvOrderPrice:
			orderByType = 1;
			break;
		case R.id.tvOrderSales:
			orderByType = 4;
			break;
		case R.id.tvOrderViews:
			orderByType = 3;
			break;
		default:
			break;
		}

		// A sort change always restarts from page one and clears the list when the response
		// arrives.
		this.getData(true);
		showProgressDlg();
	}

	private void goSearch() {
		// Replaces this screen with the search history screen instead of stacking it.
		Intent intent = new Intent(this, SearchHistoryActivity.class);
		startActivity(intent);
		this.finish();
	}

	@Override
	protected void initViews() {
		layoutEmpty = (RelativeLayout)findViewById(R.id.layout_empty);
		this.findViewById(R.id.imgBack).setOnClickListener(this);
		this.findViewById(R.id.searchHistoryLayout).setOnClickListener(this);
		this.findViewById(R.id.imgMore).setOnClickListener(this);
		
		// When the chat service is not supported the icon is hidden, though it still gets the
		// click listener.
		if(!Preferences.isSupportMQServcie()){
			this.findViewById(R.id.img_mq_service).setVisibility(View.GONE);
		}
		this.findViewById(R.id.img_mq_service).setOnClickListener(this);
		
		// The footer shows the "loading" text during next-page requests and is hidden once every
		// product is loaded.
		view_listview_footer = LayoutInflater.from(this).inflate(
				R.layout.list_footer, null);
		gvData = (MyListView) findViewById(R.id.gvData);
		gvData.setEmptyView(layoutEmpty);
		
		findViewById(R.id.tvOrderPrice).setOnClickListener(this);
		findViewById(R.id.tvOrderTime).setOnClickListener(this);
		findViewById(R.id.tvOrderViews).setOnClickListener(this);
		findViewById(R.id.tvOrderSales).setOnClickListener(this);

		keywordTextView = (TextView) this.findViewById(R.id.keywordTextView);
		
		lyLoading = findViewById(R.id.lyLoading);
		if (lyLoading != null) {
			whorlView = (WhorlView) lyLoading.findViewById(R.id.whorl2);
		}

	}

	@Override
	protected void initData() {
		// Each of the two cells gets half the screen width minus 12 pixels of spacing; for example
		// a width of 720 gives (720 - 12) / 2 = 354, used as both width and height of each image.
		imgWidth = (screenWidth - 12) / 2;

		searchParamCateogryString = getIntent().getStringExtra(
				INTENT_PARAM_CATEGORY);
		searchParamKeywordString = getIntent().getStringExtra(
				INTENT_PARAM_KEYWORD);
		searchParamCouponId = getIntent().getStringExtra(INTENT_PARAM_COUPON_ID);

		if (searchParamKeywordString != null
				&& !searchParamKeywordString.isEmpty()) {
			keywordTextView.setText(searchParamKeywordString);
		}

		products = new ArrayList<ProductVo>();
		adapter = new GridViewAdapter();
		
		// The footer is added before setAdapter, so it sits after the product rows in the list.
		gvData.addFooterView(view_listview_footer);
		gvData.setAdapter(adapter);
		
		
		gvData.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// The list's count includes the footer, so the last visible position equals count
				// - 1 only when the footer is on screen, that is, when the user reached the
				// bottom.
				if ((scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_IDLE)
						&& gvData.getLastVisiblePosition() == (gvData
								.getCount() - 1)) {
					// More pages exist while the sum of received items is below the server's
					// total; for example 10 of 25 loaded asks for another page.
					if (iCurrentProducts < iTotalProducts) {
						if (!isLoading) {
							showToast(R.string.data_load_next);
							getData(false);
							TextView txtLoading = (TextView) view_listview_footer
									.findViewById(R.id.textview_fotter_text);
							txtLoading
									.setText(getString(R.string.data_load_isloading));
							view_listview_footer.setVisibility(View.VISIBLE);
						}
						// Set even when a request is already in flight, so the flag stays true
						// until a callback clears it.
						isLoading = true;
					} else {
						showToast(R.string.data_load_complate);
						TextView txtLoading = (TextView) view_listview_footer
								.findViewById(R.id.textview_fotter_text);
						txtLoading.setText("");
						view_listview_footer.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Passes the first visible row to the custom list view on every scroll.
				gvData.setFirstItemIndex(firstVisibleItem);
			}
		});
		imageLoader = ImageLoader.getInstance();
		http = new HttpUtil(this, new HttpUtil.HttpEventListener() {
			@Override
			public void OnTimeOut(int RequestCode) {
				closeProgressDlg();
				showToast(R.string.request_time_out);
				isLoading = false;
			}

			@Override
			public void OnSuccess(int RequestCode, String content) {
				Log.i("Tag", content);
				closeProgressDlg();
				try {
					ListResultVo<ProductVo> d = DataParser
							.getProducts(content);
					// A first load replaces the list; a next page appends and only now advances
					// iCurrentPage, so a failed page is asked for again with the same index.
					if (RequestCode == REQUEST_LOAD_DATA) {
						products.clear();
					} else {
						iCurrentPage += 1;
					}
					products.addAll(d.Data);

					// The total is taken from each response, while the received count is
					// accumulated; getData(true) has reset it to 0 before a first load.
					iTotalProducts = d.TotalCount;
					iCurrentProducts += d.CurrentCount;

					adapter.notifyDataSetChanged();

				} catch (HiDataException ex) {
					// Parse failures are shown as a toast; the list and counters keep their values
					// from before this response.
					showToast(ex.Message);
				} catch (Exception e) {
					showToast(e.getMessage());
					e.printStackTrace();
				}
				isLoading = false;
			}

			@Override
			public void OnError(int RequestCode, int ErrorCode, String ErrorMsg) {
				closeProgressDlg();
				showToast(ErrorMsg);
				isLoading = false;
			}
		});

		getData(true);
		// Marks Price as ascending for its first tap, even though the first load is sent with no
		// sort.
		findViewById(R.id.tvOrderPrice).setTag(1);
		showProgressDlg();

	}

	private void getData(boolean isFirstLoad) {
		// Builds the query from the server base address; each optional filter is appended only
		// when non-null and non-empty.
		String mUrl = app.getAppConfig().RestfulServer
				+ "/AppShop/AppShopHandler.ashx?action=getProducts";

		if (searchParamCateogryString != null
				&& !searchParamCateogryString.isEmpty()) {
			mUrl += "&cId=";
			mUrl += searchParamCateogryString;
		}

		if (searchParamKeywordString != null
				&& !searchParamKeywordString.isEmpty()) {
			// The keyword is trimmed and stored back, then URL-encoded as UTF-8; category and
			// coupon id are appended as is.
			searchParamKeywordString = searchParamKeywordString.trim();
			mUrl += "&keyword=";
			try {
				mUrl += URLEncoder.encode(searchParamKeywordString, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		if (searchParamCouponId != null
				&& !searchParamCouponId.isEmpty()) {
			mUrl += "&couponId=";
			mUrl += searchParamCouponId;
		}

		// Asks for the page after the last successful one; for example after pages 1 and 2 have
		// loaded, iCurrentPage is 2 and pageIndex=3 is sent. Pages are always 10 items.
		if (!isFirstLoad) {
			mUrl += "&pageSize=10&pageIndex=";
			mUrl += iCurrentPage + 1; // 加载成功后才翻页
		} else {
			mUrl += "&pageSize=10&pageIndex=1";
		}

		// With orderByType 0, the value before any sort header is tapped, no sort parameters are
		// added.
		switch (orderByType) {
		case 1:
			mUrl += "&sortBy=SalePrice&sortOrder=";
			mUrl += orderByString;
			break;
		case 2:
			mUrl += "&sortBy=AddedDate&sortOrder=";
			mUrl += orderByString;
			break;
		case 3:
			mUrl += "&sortBy=VistiCounts&sortOrder=";
			mUrl += orderByString;
			break;
		case 4:
			mUrl += "&sortBy=ShowSaleCounts&sortOrder=";
			mUrl += orderByString;
			break;
		default:
			break;
		}

		// Counters are reset here, before the request, so scroll checks during the first load see
		// 0 of 0 and do not ask for more.
		if (isFirstLoad) {
			iTotalProducts = 0;
			iCurrentProducts = 0;
			iCurrentPage = 1;

			http.get(mUrl, REQUEST_LOAD_DATA, -1);
		} else {
			http.get(mUrl, REQUEST_ADD_DATA, -1);
		}
	}

	/**
	 * Shows two products per row: row n holds products 2n on the left and 2n+1 on the right.
	 */
	class GridViewAdapter extends BaseAdapter {
		public GridViewAdapter() {

		}

		@Override
		public int getCount() {
			// Rounds up so an odd last product gets its own row: 5 products give 5 / 2 + 5 % 2 = 3
			// rows.
			return products.size() / 2 + products.size() % 2;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row layout only when none is recycled and caches its views in a
			// ViewHolder; the same product click listener serves both halves.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.ly_product_grid_item, null);
				holder.lyLeftBox = convertView.findViewById(R.id.lyLeft);
				holder.titleLeft = (TextView) convertView
						.findViewById(R.id.tvTitleLeft);
				holder.iconLeft = (ScaleImageView) convertView
						.findViewById(R.id.imgPosterLeft);
				holder.iconLeft.setImageHeight(imgWidth);
				holder.iconLeft.setImageWidth(imgWidth);

				holder.priceLeft = (TextView) convertView
						.findViewById(R.id.tvPriceLeft);
				holder.countLeft = (TextView) convertView
						.findViewById(R.id.tvCountLeft);

				holder.lyRightBox = convertView
						.findViewById(R.id.lyRight);
				holder.titleRight = (TextView) convertView
						.findViewById(R.id.tvTitleRight);
				holder.iconRight = (ScaleImageView) convertView
						.findViewById(R.id.imgPosterRight);
				holder.iconRight.setImageHeight(imgWidth);
				holder.iconRight.setImageWidth(imgWidth);
				holder.priceRight = (TextView) convertView
						.findViewById(R.id.tvPriceRight);
				holder.countRight = (TextView) convertView
						.findViewById(R.id.tvCountRight);

				holder.lyLeftBox.setOnClickListener(onPrductClickListener);
				holder.lyRightBox.setOnClickListener(onPrductClickListener);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ProductVo productLeft = products.get(position * 2);
			if (productLeft != null) {
				holder.titleLeft.setText(productLeft.Name);
				// The product is stored as the cell's tag so onPrductClickListener can read it on
				// tap.
				holder.lyLeftBox.setTag(productLeft);
				holder.priceLeft.setText("￥" + productLeft.Price);
				holder.countLeft.setText(getString(R.string.code_search_sale_msg) + productLeft.SaleCount + getString(R.string.code_search_sale_msg1));

				DisplayImageOptions options = new DisplayImageOptions.Builder()
						.showImageForEmptyUri(R.drawable.default_pic)
						.showImageOnLoading(R.drawable.default_pic)
						.showImageOnFail(R.drawable.default_pic)
						.cacheOnDisc(true).build();

				imageLoader.displayImage(productLeft.getNormalPicture(),
						holder.iconLeft, options);
			}

			// The right cell exists only if index 2n+1 is in range; with 5 products row 2 has left
			// index 4 and right index 5, which is out of range.
			if (products.size() > position * 2 + 1) {
				holder.lyRightBox.setVisibility(View.VISIBLE);
				ProductVo productRight = products.get(position * 2 + 1);

				holder.lyRightBox.setTag(productRight);
				if (productRight != null) {
					holder.titleRight.setText(productRight.Name);

					holder.priceRight.setText("¥" + productRight.Price);
					holder.countRight.setText(getString(R.string.code_search_sale_msg) + productRight.SaleCount + getString(R.string.code_search_sale_msg1));

					DisplayImageOptions options = new DisplayImageOptions.Builder()
							.showImageForEmptyUri(R.drawable.default_pic)
							.showImageOnLoading(R.drawable.default_pic)
							.showImageOnFail(R.drawable.default_pic)
							.cacheOnDisc(true).build();

					imageLoader.displayImage(productRight.getNormalPicture(),
							holder.iconRight, options);
				}
			} else {
				// INVISIBLE rather than GONE keeps the empty right half taking up space, so the
				// lone left cell stays the same width.
				holder.lyRightBox.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

	}

	/**
	 * Caches the title, image, price and sales views of both halves of one row, plus the two
	 * clickable cell containers.
	 */
	protected static class ViewHolder {
		TextView titleLeft;
		ScaleImageView iconLeft;
		TextView priceLeft;
		TextView countLeft;

		TextView titleRight;
		ScaleImageView iconRight;
		TextView priceRight;
		TextView countRight;

		View lyLeftBox;
		View lyRightBox;
	}

	/**
	 * Reads the product stored in the tapped cell's tag and opens its detail screen by id;
	 * products with a null or empty id are ignored.
	 */
	private View.OnClickListener onPrductClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ProductVo vo = (ProductVo) v.getTag();
			if (vo.Id == null || vo.Id.isEmpty()) {
				return;
			}

			Intent intent = new Intent(SearchProductActivity.this,
					ProductDetailActivity.class);
			intent.putExtra(ProductDetailActivity.INTENT_PARAM_ID, vo.Id);
			startActivity(intent);
		}
	};

}
