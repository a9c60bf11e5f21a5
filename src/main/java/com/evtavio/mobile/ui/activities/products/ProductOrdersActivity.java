/*
 * Lists the signed-in user's shop orders page by page, filtered by a status string chosen from
 * radio tabs or passed in the launching intent. getData posts the status, page index, a page size
 * of 4 and the stored access token to the Orders handler. onHttpSuccess parses the reply, replaces
 * or appends to the shared data list and advances currentPage, and the scroll listener asks for
 * the next page once the list bottom is reached. Row action views carry their order id as a view
 * tag: cancel and confirm post to the shop handler and reload page one on success, while the other
 * actions open web pages. Error code 107 on any request opens the login screen, and its OK result
 * reloads page one.
 */
package com.evtavio.mobile.ui.activities.products;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.ListResultVo;
import com.evtavio.mobile.entities.OrderVo;
import com.evtavio.mobile.exceptions.HiDataException;
import com.evtavio.mobile.ui.activities.user.UserLoginActivity;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.mobile.ui.comm.BaseActivityWithMenuAndNet;
import com.evtavio.mobile.utils.AppUtils;
import com.evtavio.mobile.widgets.MyListView;
import com.evtavio.mobile.widgets.ViewHolder;
import com.evtavio.ysc.i5cc.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductOrdersActivity extends BaseActivityWithMenuAndNet {

	/**
	 * Request codes passed to http.post; onHttpSuccess switches on them to tell a first-page load
	 * from an appended page and from the two order actions.
	 */
	private static final int REQUEST_GET_ORDER_LIST = 1000;
	private static final int REQUEST_GET_ORDER_LIST_MORE = 1001;
    private static final int REQUEST_CANCEL_ORDER = 1002;
    private static final int REQUEST_CONFIRM_ORDER = 1003;//确认，收到货物
	/**
	 * Codes for startActivityForResult; only the login code triggers a reload in onActivityResult.
	 */
	private static final int REQUTEST_LOGIN_BACK = 2001;
    private static final int REQUTEST_OPEN_WEB = 2002;
    //是否完成获取所有记录
	private boolean isCompleted = false;
	//是否正在下一页加载，防止重复加载
	private boolean isLoading = false;
	/**
	 * Next page index to request. getData resets it to 1 for a first page, and each successful
	 * list parse increments it, so after the first page of 4 rows it is 2.
	 */
	private int currentPage = 1;
	/**
	 * TotalCount from the last list reply and the running sum of CurrentCount; isCompleted becomes
	 * true once the loaded sum reaches the total.
	 */
	private int iTotalOrders = 0;
	private int iLoadOrders = 0;
    /**
     * Status string sent with every list request; tab clicks, the intent extra, paging and
     * post-action reloads all read it, so a scroll-triggered page uses the last chosen tab.
     */
    private String currentStatus = "0";

	/**
	 * Intent extra key for the initial status; it must hold a numeric string because initData
	 * parses it, and a missing extra means status 0.
	 */
	public static String INTENT_PARAM_STATUS = "status";

	private MyListView dataListView;
	private OrderDataAdapter adapter;
	/**
	 * Rows shown by the adapter; first-page replies replace its contents and later pages append to
	 * it.
	 */
	private List<OrderVo> data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_orders);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgBack:
			finish();
			break;
		case R.id.imgMore:
			showMenu(v);
			break;
		case R.id.allOrderButton:
            currentStatus = "0";
            getData(currentStatus, true);
			break;
		case R.id.forPayOrderButton:
            currentStatus = "1";
            getData(currentStatus, true);
			break;
		case R.id.forDispatchOrderButton:
            currentStatus = "2";
            getData(currentStatus, true);
			break;
		case R.id.forReceiveOrderButton:
            currentStatus = "3";
            getData(currentStatus, true);
			break;
		case R.id.forEvaluateOrderButton:
            currentStatus = "5";
            getData(currentStatus, true);
			break;
		// Row action views get their order id as a tag in the adapter's getView; the handlers
		// below read it back with getTag.
		case R.id.cancelOrderTextView: {
            cancelOrder(v);
        }
		    break;
		case R.id.applyRefundTextView:
            // 申请退款
			goWebType(v, 0);
			break;
		case R.id.applyReturnTextView:
			goWebType(v, 1);
			break;
		case R.id.viewExpressTextView:
			goWebType(v, 2);
			break;
		case R.id.confirmReceiveTextView:
            confirmOrder(v);
			break;
		case R.id.takeDeliveryCodeTextView:
            goWebType(v, 3);
            break;
        case R.id.commentOrderTextView:
            goWebType(v, 4);
        default:
			break;
		}
	}

    /**
     * Opens one of five shop web pages for the order tagged on v, chosen by type 0 to 4 (refund,
     * return, logistics, pickup code, review), passing the order id and current access token as
     * query parameters; without a valid token it only shows a login prompt toast.
     */
    private void goWebType(View v, final int type) {
        if(AppUtils.IsValidAccessToken())
        {
            String orderId = v.getTag().toString();
            String url = "";
            String title = "";
            Intent intent = new Intent(this, WebViewActivity.class);
            switch (type)
            {
                case 0:
                    url = app.getAppConfig().RestfulServer + "/AppShop/ApplyRefund.aspx?OrderId=" + orderId + "&sessionid=" + Preferences.getAccessToken();
                    title = "申请退款";
                    break;
                case 1:
                    url = app.getAppConfig().RestfulServer + "/AppShop/ApplyReturn.aspx?OrderId=" + orderId + "&sessionid=" + Preferences.getAccessToken();
                    title = "申请退货";
                    break;
                case 2:
                    url = app.getAppConfig().RestfulServer + "/AppShop/MyLogistics.aspx?OrderId=" + orderId + "&sessionid=" + Preferences.getAccessToken();
                    title = "查看物流";
                    break;
                case 3:
                    url = app.getAppConfig().RestfulServer + "/AppShop/ViewQRCode.aspx?OrderId=" + orderId + "&sessionid=" + Preferences.getAccessToken();
                    title = "查看提货码";
                    break;
                case 4:
                    url = app.getAppConfig().RestfulServer + "/AppShop/MemberSubmitProductReview.aspx?OrderId=" + orderId + "&sessionid=" + Preferences.getAccessToken();
                    title = "评价订单";
                    break;
            }
            intent.putExtra("webTitle", title);
            intent.putExtra("webUrl", url);
            // Started for a result, but onActivityResult takes no action for this code, so the
            // list is not refreshed on return.
            startActivityForResult(intent, REQUTEST_OPEN_WEB);
        }
        else {
            showToast(R.string.toast_login_prompts);
        }
    }

    private void discussProduct(View v) {
        Intent intent = new Intent(this, DiscussProductActivity.class);
        startActivity(intent);
    }

    /**
     * Asks for confirmation in a dialog that back or outside taps cannot dismiss; only the OK
     * button posts a CloseOrder request for the order id tagged on v, and the reply is handled
     * under REQUEST_CANCEL_ORDER.
     */
    private void cancelOrder(View v) {
        Dialog cancelDialog = new AlertDialog
                .Builder(ProductOrdersActivity.this)
                .setTitle(R.string.app_name)
                .setMessage("确定要取消此订单吗？")
                .setPositiveButton(R.string.button_title_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        String orderId = v.getTag().toString();
                        String requestUrl = app.getAppConfig().RestfulServer
                                + "/AppShop/AppShopHandler.ashx?action=CloseOrder";
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("SessionID", Preferences.getAccessToken());
                        params.put("orderId", orderId);
                        http.post(requestUrl, REQUEST_CANCEL_ORDER, params);
                        // The progress dialog stays up until one of the HTTP callbacks closes it.
                        showProgressDlg();
                    }
                })
                .setNegativeButton(R.string.button_title_cancel, null).create();
        cancelDialog.setCancelable(false);
        cancelDialog.show();
    }

    /**
     * Same flow as cancelOrder, but posts FinishOrder and is handled under REQUEST_CONFIRM_ORDER,
     * which checks the reply with getOperationResult.
     */
    private void confirmOrder(View v) {
        Dialog confirmDialog = new AlertDialog
                .Builder(ProductOrdersActivity.this)
                .setTitle(R.string.app_name)
                .setMessage("确定已收货吗？")
                .setPositiveButton(R.string.button_title_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        String orderId = v.getTag().toString();
                        String requestUrl = app.getAppConfig().RestfulServer
                                + "/AppShop/AppShopHandler.ashx?action=FinishOrder";
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("SessionID", Preferences.getAccessToken());
                        params.put("orderId", orderId);
                        http.post(requestUrl, REQUEST_CONFIRM_ORDER, params);
                        showProgressDlg();
                    }
                })
                .setNegativeButton(R.string.button_title_cancel, null).create();
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }

    private void test(View v) {
        showToast(v.getTag().toString());
        Intent intent = new Intent(this, DiscussProductActivity.class);
        startActivity(intent);
    }

    @Override
	protected void initViews() {
		dataListView = ((MyListView) findViewById(R.id.dataListView));

		// Header and tab clicks route to onClick; row action listeners are attached per row in the
		// adapter's getView.
		findViewById(R.id.imgBack).setOnClickListener(this);
		findViewById(R.id.imgMore).setOnClickListener(this);
		findViewById(R.id.allOrderButton).setOnClickListener(this);
		findViewById(R.id.forPayOrderButton).setOnClickListener(this);
		findViewById(R.id.forDispatchOrderButton).setOnClickListener(this);
		findViewById(R.id.forReceiveOrderButton).setOnClickListener(this);
		findViewById(R.id.forEvaluateOrderButton).setOnClickListener(this);
	}

	@Override
	protected void initData() {
		// Sets up the adapter, the paging scroll listener and the row tap, then loads the first
		// page for the status taken from the intent.
		data = new ArrayList<OrderVo>();
		adapter = new OrderDataAdapter();
		dataListView.setAdapter(adapter);
		dataListView
				.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
                        // Paging triggers when a scroll flings or stops with the last row visible.
                        // isLoading is set even when a request is already out, so another stop at
                        // the bottom sends no duplicate; it is cleared when a page reply is parsed
                        // or a request fails or times out.
                        if ((scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING ||
                                scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
								&& dataListView.getLastVisiblePosition() == dataListView
										.getCount() - 1) {
							// Once all records are loaded, reaching the bottom only shows a toast.
							if (isCompleted) {
								showToast(R.string.data_load_complate);
							} else {
								if (!isLoading) {
									showToast(R.string.data_load_next);
									getData(currentStatus, false);
								}
								isLoading = true;
							}
						}
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
						dataListView.setFirstItemIndex(firstVisibleItem);
					}
				});
		dataListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItemId returns the position, so id indexes data directly; the tap opens the
				// order detail page built from the order id.
				OrderVo o = data.get((int) id);
				if (o != null) {
                    Intent intent = new Intent(ProductOrdersActivity.this,
                            WebViewActivity.class);
                    intent.putExtra("webUrl", app.getAppConfig().getProductOrderDetail(o.OrderId));
					startActivity(intent);
				}
			}
		});

		// A missing extra defaults to status 0; statuses 1 to 3 preselect their tab, while 0, 5
		// and other values leave the layout's default selection.
		currentStatus = getIntent().getStringExtra(INTENT_PARAM_STATUS);
		if (currentStatus == null)
			currentStatus = "0";

		switch (Integer.parseInt(currentStatus)) {
			case 1:
				RadioButton forPayOrderButton = (RadioButton) findViewById(R.id.forPayOrderButton);
				forPayOrderButton.setChecked(true);
				break;
			case 2:
				RadioButton forDispatchOrderButton = (RadioButton) findViewById(R.id.forDispatchOrderButton);
				forDispatchOrderButton.setChecked(true);
				break;
			case 3:
				RadioButton forReceiveOrderButton = (RadioButton) findViewById(R.id.forReceiveOrderButton);
				forReceiveOrderButton.setChecked(true);
				break;
			default:
				break;
		}

		getData(currentStatus, true);
	}

	/**
	 * Builds and posts one Orders list request. A first page resets the completion flag, page
	 * index and counters so the reply replaces the list; a later page keeps them and uses
	 * currentPage as left by the previous reply. Example: 10 orders in total arrive as pages 1, 2
	 * and 3 with 4, 4 and 2 rows, and isCompleted turns true after the third.
	 */
	private void getData(String status, boolean isFirstPage) {
		int requestType;

		if (isFirstPage) {
			// 第一页：重置分页状态
			isCompleted = false;
			currentPage = 1;
            iTotalOrders = 0;
			iLoadOrders = 0;
			requestType = REQUEST_GET_ORDER_LIST;
		} else {
			requestType = REQUEST_GET_ORDER_LIST_MORE;
		}
		String requestUrl = app.getAppConfig().RestfulServer
				+ "/AppShop/AppShopHandler.ashx?action=Orders";
		Map<String, String> params = new HashMap<String, String>();
		params.put("SessionID", Preferences.getAccessToken());
		params.put("pageIndex", "" + currentPage);
		params.put("pageSize", "4");
		params.put("status", status);
		http.post(requestUrl, requestType, params);
		showProgressDlg();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUTEST_LOGIN_BACK: {
                    getData(currentStatus, true);
                }
                break;
                case REQUTEST_OPEN_WEB:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	protected void onHttpSuccess(int RequestCode, String content) {
		closeProgressDlg();
		Log.i("Tag", content);
		switch (RequestCode) {
			case REQUEST_GET_ORDER_LIST: {
				try {
					// Parsing failures surface as HiDataException or other exceptions; error code
					// 107 opens the login screen for a result, and any other error only toasts its
					// message.
					ListResultVo<OrderVo> ret = DataParser.getOrderList(content);
					iTotalOrders = ret.TotalCount;
					iLoadOrders += ret.CurrentCount;
					// Complete once the loaded count reaches the total: 4 loaded of 4 gives true,
					// 4 of 9 gives false.
					isCompleted = iLoadOrders < iTotalOrders ? false : true;

					// First page: replace the list so rows from an earlier status or from before
					// an order action are not kept.
					data.clear();
					data.addAll(ret.Data);

					// The empty-state layout shows only when no rows are present.
					if (data.size() <= 0) {
						this.findViewById(R.id.showEmptyLayout)
								.setVisibility(View.VISIBLE);
					} else {
						this.findViewById(R.id.showEmptyLayout)
								.setVisibility(View.GONE);
					}

					adapter.notifyDataSetChanged();
					// Advance so the next scroll-triggered request asks for the following page.
					currentPage++;
					isLoading = false;
				} catch (HiDataException he) {
                    if(he.ErrorCode == 107)
                    {
                        showToast("用户信息失效，请先登录");

                        Intent intent = new Intent(this, UserLoginActivity.class);
                        startActivityForResult(intent, REQUTEST_LOGIN_BACK);
                    }
                    else {
                        showToast(he.Message);
                    }
				} catch (Exception e) {
					showToast(e.getMessage());
				}
			}
				break;
			case REQUEST_GET_ORDER_LIST_MORE: {
				try {
					ListResultVo<OrderVo> ret = DataParser.getOrderList(content);
					iTotalOrders = ret.TotalCount;
					iLoadOrders += ret.CurrentCount;
					isCompleted = iLoadOrders < iTotalOrders ? false : true;

					// Later pages append to the rows already shown.
					data.addAll(ret.Data);

					if (data.size() <= 0) {
						this.findViewById(R.id.showEmptyLayout)
								.setVisibility(View.VISIBLE);
					} else {
						this.findViewById(R.id.showEmptyLayout)
								.setVisibility(View.GONE);
					}

					adapter.notifyDataSetChanged();
					currentPage++;
					isLoading = false;
				} catch (HiDataException he) {
					// Clears the loading guard on failure so the next bottom scroll can retry the
					// same page, since currentPage was not advanced.
					isLoading = false;
                    if(he.ErrorCode == 107)
                    {
                        showToast("用户信息失效，请先登录");

                        Intent intent = new Intent(this, UserLoginActivity.class);
                        startActivityForResult(intent, REQUTEST_LOGIN_BACK);
                    }
                    else {
                        showToast(he.Message);
                    }
				} catch (Exception e) {
					isLoading = false;
					showToast(e.getMessage());
				}
			}
			break;
            case REQUEST_CANCEL_ORDER: {
                try {
                    // A successful cancel reloads page one of the current status, so the row's new
                    // state and buttons come from the server.
                    if (DataParser.getCancelOrderResult(content)) {
                        getData(currentStatus, true);
                    }
                } catch (HiDataException he) {
                    if(he.ErrorCode == 107)
                    {
                        showToast("用户信息失效，请先登录");

                        Intent intent = new Intent(this, UserLoginActivity.class);
                        startActivityForResult(intent, REQUTEST_LOGIN_BACK);
                    }
                    else {
                        showToast(he.Message);
                    }
                } catch (Exception e) {
                    showToast(e.getMessage());
                }
            }
		        break;
            case REQUEST_CONFIRM_ORDER: {
                try {
                    if (DataParser.getOperationResult(content)) {
                        getData(currentStatus, true);
                    }
                } catch (HiDataException he) {
                    if(he.ErrorCode == 107)
                    {
                        showToast("用户信息失效，请先登录");

                        Intent intent = new Intent(this, UserLoginActivity.class);
                        startActivityForResult(intent, REQUTEST_LOGIN_BACK);
                    }
                    else {
                        showToast(he.Message);
                    }
                } catch (Exception e) {
                    showToast(e.getMessage());
                }
            }
                break;
		}
	}

	@Override
	protected void onHttpTimeout(int RequestCode) {
		closeProgressDlg();
		showToast(R.string.request_time_out);
		isLoading = false;
	}

	@Override
	protected void onHttpFailed(int RequestCode, int ErrorCode, String ErrorMsg) {
		closeProgressDlg();
		showToast(ErrorMsg);
		isLoading = false;
	}

	/**
	 * Binds data rows to ly_order_list_item views. Each row shows one product line, and its
	 * HasHeader and HasFooter flags decide whether the header (order number and status) and the
	 * footer (totals and action texts) appear.
	 */
	class OrderDataAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		/**
		 * Shared image loader; the options show default_pic while loading, on failure or for an
		 * empty URL, and cache images on disk.
		 */
		private ImageLoader imageLoader = ImageLoader.getInstance();
		private DisplayImageOptions option = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_pic)
				.showImageOnLoading(R.drawable.default_pic)
				.showImageOnFail(R.drawable.default_pic)
				.cacheOnDisk(true).build();

		public OrderDataAdapter() {
			mInflater = LayoutInflater.from(ProductOrdersActivity.this);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
            // Returns the position, which the item click listener uses as the index into data.
            return arg0;
		}

		@Override
		public View getView(int position, View v, ViewGroup arg2) {
			// Reuses a recycled row when given one; every visibility below is set in both
			// branches, so a recycled row does not keep another order's header, footer or buttons.
			final View view;
			if (v != null) {
				view = v;
			} else {
				view = mInflater.inflate(R.layout.ly_order_list_item, null);
			}

			OrderVo o = data.get(position);

			if (o != null) {

				// 设置头部
				View headerLayout = ViewHolder.findViewById(view,
                        R.id.headerLayout);
				if (o.HasHeader) {

					headerLayout.setVisibility(View.VISIBLE);

                    TextView orderNumberTextView = ViewHolder.findViewById(
                            view, R.id.orderNumberTextView);
					orderNumberTextView.setText("订单号："
							+ o.OrderId);

                    TextView orderStatusTextView = ViewHolder.findViewById(
                            view, R.id.orderStatusTextView);
                    orderStatusTextView.setText(o.StatusText);
				} else {
					headerLayout.setVisibility(View.GONE);
				}

				// 设置底部
				View footerLayout = ViewHolder.findViewById(
                        view, R.id.footerLayout);
                View lineView = ViewHolder.findViewById(
                        view, R.id.lineView);
				// Footer rows hide the separator line and show totals and the action texts; other
				// rows show the line instead.
				if (o.HasFooter) {
					footerLayout.setVisibility(View.VISIBLE);
                    lineView.setVisibility(View.GONE);

                    TextView totalTextView = ViewHolder.findViewById(
                            view, R.id.totalTextView);
                    // Example: Quantity 3 and Amount 59.5 render as 共3件商品 总价：￥59.50.
                    totalTextView.setText(String
                            .format("共%d件商品 总价：￥%.2f", o.Quantity, o.Amount));

					TextView cancelOrderTextView = ViewHolder.findViewById(
							view, R.id.cancelOrderTextView);
					TextView applyRefundTextView = ViewHolder.findViewById(
							view, R.id.applyRefundTextView);
					TextView applyReturnTextView = ViewHolder.findViewById(
							view, R.id.applyReturnTextView);
					TextView viewExpressTextView = ViewHolder.findViewById(
							view, R.id.viewExpressTextView);
					TextView payOrderTextView = ViewHolder.findViewById(
                            view, R.id.payOrderTextView);
					TextView confirmReceiveTextView = ViewHolder.findViewById(
							view, R.id.confirmReceiveTextView);
					TextView takeDeliveryCodeTextView = ViewHolder.findViewById(
							view, R.id.takeDeliveryCodeTextView);
                    TextView commentOrderTextView = ViewHolder.findViewById(
                            view, R.id.commentOrderTextView);

                    // Every action text routes clicks to onClick, which identifies the action by
                    // view id and the order by the tag set next.
                    cancelOrderTextView.setOnClickListener(ProductOrdersActivity.this);
                    applyRefundTextView.setOnClickListener(ProductOrdersActivity.this);
                    applyReturnTextView.setOnClickListener(ProductOrdersActivity.this);
                    viewExpressTextView.setOnClickListener(ProductOrdersActivity.this);
                    payOrderTextView.setOnClickListener(ProductOrdersActivity.this);
                    confirmReceiveTextView.setOnClickListener(ProductOrdersActivity.this);
                    takeDeliveryCodeTextView.setOnClickListener(ProductOrdersActivity.this);
                    commentOrderTextView.setOnClickListener(ProductOrdersActivity.this);

                    cancelOrderTextView.setTag(o.OrderId);
                    applyRefundTextView.setTag(o.OrderId);
                    applyReturnTextView.setTag(o.OrderId);
                    viewExpressTextView.setTag(o.OrderId);
                    payOrderTextView.setTag(o.OrderId);
                    confirmReceiveTextView.setTag(o.OrderId);
                    takeDeliveryCodeTextView.setTag(o.OrderId);
                    commentOrderTextView.setTag(o.OrderId);

                    // Each action shows only when its Can flag is set; the pay text is always
                    // hidden.
                    cancelOrderTextView.setVisibility(o.CanCloseOrder ? View.VISIBLE : View.GONE);
                    applyRefundTextView.setVisibility(o.CanRefundOrder ? View.VISIBLE : View.GONE);
                    applyReturnTextView.setVisibility(o.CanReturnOrder ? View.VISIBLE : View.GONE);
                    viewExpressTextView.setVisibility(o.CanShowLogistics ? View.VISIBLE : View.GONE);
                    payOrderTextView.setVisibility(View.GONE);//支付按钮始终隐藏
                    confirmReceiveTextView.setVisibility(o.CanFinishOrder ? View.VISIBLE : View.GONE);
                    takeDeliveryCodeTextView.setVisibility(o.CanShowOrderTakeCode ? View.VISIBLE : View.GONE);
                    // The review text shows if either flag is set; when both are set, the later
                    // assignment leaves it reading 查看评价.
                    commentOrderTextView.setVisibility(o.CanPreviewOrder || o.IsShowCreview ? View.VISIBLE : View.GONE);
                    if (o.IsShowCreview) {
                        commentOrderTextView.setText("评价订单");
                    }
                    if (o.CanPreviewOrder) {
                        commentOrderTextView.setText("查看评价");
                    }
				} else {
					footerLayout.setVisibility(View.GONE);
                    lineView.setVisibility(View.VISIBLE);
				}

                TextView titleTextView = ViewHolder.findViewById(
                        view, R.id.titleTextView);
                titleTextView.setText(o.ProductName);

                TextView skuTextView = ViewHolder.findViewById(
                        view, R.id.skuTextView);
                skuTextView.setText(o.ProductSkuText);

                TextView priceTextView = ViewHolder.findViewById(
                        view, R.id.priceTextView);
                // Price is shown with two decimals, so 12.5 becomes 12.50, and the quantity is
                // prefixed with ×.
                priceTextView.setText(String.format("%.2f", o.ProductPrice));

                TextView quantityTextView = ViewHolder.findViewById(
                        view, R.id.quantityTextView);
                quantityTextView.setText("×" + o.ProductAmount);

				TextView tv_product_statue = ViewHolder
						.findViewById(view, R.id.tv_product_statue);
				tv_product_statue.setText(o.productStatueText);

                ImageView posterImageView = ViewHolder.findViewById(
                        view, R.id.posterImageView);
                imageLoader.displayImage(o.ProductImage, posterImageView,
                        option);
			}
			return view;
		}
	}
}
