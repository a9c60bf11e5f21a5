/*
 * Shopping-cart screen: it loads the cart from the REST server with the stored session token and
 * shows it in a pull-to-refresh list. The user can select rows, change quantities, delete rows,
 * and go on to an order-confirmation web page. Every successful HTTP response replaces the shared
 * datas list, then stores and broadcasts the row count, recomputes totals and redraws the adapter.
 * The bottom bar toggles between a submit bar and a delete bar through swapViews, which also flips
 * isEditing for getView. The HTTP callbacks touch views assigned in onCreateView, so requests must
 * only complete after the view exists.
 */
package com.evtavio.mobile.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.AlipayResult;
import com.evtavio.mobile.entities.CertVo;
import com.evtavio.mobile.events.CertChangeEvent;
import com.evtavio.mobile.exceptions.HiDataException;
import com.evtavio.mobile.ui.activities.products.ProductDetailActivity;
import com.evtavio.mobile.ui.activities.user.UserLoginActivity;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.mobile.ui.comm.BaseFragMent;
import com.evtavio.mobile.utils.AppUtils;
import com.evtavio.mobile.utils.HttpUtil;
import com.evtavio.mobile.widgets.MyListView;
import com.evtavio.mobile.widgets.TouchCheckBox;
import com.evtavio.mobile.widgets.ViewHolder;
import com.evtavio.mobile.widgets.WhorlView;
import com.evtavio.ysc.i5cc.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class TabCertFragMent extends BaseFragMent
{
	private DataAdapter adapter;
	
    /**
     * Message code handled by mHandler; the request codes below are passed to http.get and come
     * back in OnSuccess to pick the branch, except REQUEST_LOGIN, which is used with
     * startActivityForResult.
     */
    public static final int RQF_PAY = 100;
	private ImageLoader imgageLoader;
	private HttpUtil http;
	private MyListView certListView;
	private WhorlView whorlView;
	
	private static final int REQUEST_ADD_CERT = 101;
	private static final int REQUEST_LOGIN = 1000;
	private static final int REQUEST_DATA = 1001;
	private static final int REQUEST_REMOVE_DATA = 1002;

	private String strToken;
	
	private View lyLoading;
	private View unloginLayoutView;
	private View emptyLayoutView;
	private View selfCarryView;
	private View submitView;
	private View deleteView;
	private TextView totalTextView;
	private TextView submitButtonView;
	private TextView ediTextView;
	private CheckBox selectedAllCheckBox;
	private CheckBox selectedAll1CheckBox;
	
	private EventBus eventBus=EventBus.getDefault();
	/**
	 * Single list that backs the adapter; it is replaced wholesale on each successful response,
	 * and row positions stored in view tags index into it.
	 */
	private List<CertVo> datas=new ArrayList<CertVo>();
	/**
	 * The same placeholder drawable is used for empty URIs, while loading and on failure; images
	 * are cached on disk.
	 */
	DisplayImageOptions option=new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.default_pic)
			.showImageOnLoading(R.drawable.default_pic)
			.showImageOnFail(R.drawable.default_pic)
			.cacheOnDisc(true).build();
	
	private int removePosition;
	/**
	 * Holds the quantity that would result from the last plus/minus press (current Quantity plus
	 * delta).
	 */
	private int mCertCountResult;
	
	/**
	 * When false, calcTotal leaves the submit button text alone, so the paused label set by
	 * updateSubmitButton stays.
	 */
	private boolean _isOpenSale=true;

	/**
	 * Parses the "result" string of a payment message; the sign-error toast and the result-status
	 * toast are independent, so both can appear for one message.
	 */
	Handler mHandler=new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			String result=msg.getData().getString("result");
			msg.getData().getString("callback");
			switch (msg.what)
			{
				case RQF_PAY:
					AlipayResult alipayResult=new AlipayResult(result, getActivity());
					alipayResult.parseResult();
					if(!alipayResult.isSignOk)
						Toast.makeText(getActivity(), R.string.alipay_sign_error, Toast.LENGTH_SHORT).show();
					if(!alipayResult.isResultOk)
						Toast.makeText(getActivity(), alipayResult.resultStatus, Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // The adapter is created here, before onCreateView, so it already exists when the list
        // view is given it.
        adapter = new DataAdapter(mContext);
        imgageLoader = ImageLoader.getInstance();
        removePosition = -1;

        
        http = new HttpUtil(mContext, new HttpUtil.HttpEventListener() {

			@Override
			public void OnTimeOut(int requestCode) 
			{
				// The loader is hidden and the refresh header is ended on timeout too, so the
				// spinner does not stay up.
				closeProgressDlg();
				Toast.makeText(getActivity(), R.string.request_time_out, Toast.LENGTH_LONG).show();
				certListView.onRefreshComplete();
            }

			@Override
			public void OnSuccess(int requestCode, String content) 
			{
				Log.i("Tag", content);
				closeProgressDlg();

				List<CertVo> retList=null;
				try
				{
					// All three branches parse the full cart from the response and replace datas,
					// so add and delete requests refresh the list from the server's answer.
					switch (requestCode) 
					{
						case REQUEST_DATA:
							retList=DataParser.getCertProducts(content);
							datas.clear();
							datas.addAll(retList);
							// Count first: the stored and broadcast count is the number of rows,
							// not summed quantities.
							calcTotalCount();
							calcTotal(true);
							adapter.notifyDataSetChanged();
							break;
						case REQUEST_ADD_CERT:
							retList=DataParser.getCertProducts(content);
							datas.clear();
							datas.addAll(retList);
							calcTotalCount();
							calcTotal(true);
							adapter.notifyDataSetChanged();
							break;
						case REQUEST_REMOVE_DATA:
							retList=DataParser.getCertProducts(content);
							datas.clear();
							datas.addAll(retList);
							calcTotalCount();
							adapter.notifyDataSetChanged();
							// After a delete, the toast is centered, totals are recomputed and
							// swapViews toggles the bottom bar, which after a delete from edit
							// mode brings the submit bar back.
							Toast toast=Toast.makeText(getActivity(), R.string.cert_del_successful, Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							calcTotal(true);
							swapViews();
							break;
					}
					
				}
				catch (HiDataException ex) 
				{
					Toast.makeText(getActivity(), ex.Message, Toast.LENGTH_LONG).show();
					// On server error code 107 the token is reset to
					// AppUtils.DEFAULT_ACCESS_TOKEN, member info is cleared and the login overlay
					// is shown.
					if(ex.ErrorCode ==  107)
					{
						Preferences.setAccessToken(AppUtils.DEFAULT_ACCESS_TOKEN);
						Preferences.setMemberinfo(null);
						updateUnlogin(true);
					}
				}
				catch (Exception e) 
				{
					// Catches other failures, such as a NumberFormatException thrown by
					// Double.parseDouble in calcTotal for a non-numeric price.
					Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
				
				// Reached after every success path, including the caught exceptions, so the
				// pull-to-refresh header always finishes.
				certListView.onRefreshComplete();
			}

			@Override
            public void OnError(int requestCode, int errorCode, String errorMsg) 
            {
				closeProgressDlg();
				Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
				certListView.onRefreshComplete();
            }
		});
    }

	@Override
	public void onResume() 
    {
		// Same token check as in onShow and onCreateView: without a valid token the login overlay
		// is shown; otherwise it is hidden and the cart is fetched.
		if(!AppUtils.IsValidAccessToken())
		{
			updateUnlogin(true);
		}
		else
		{
			updateUnlogin(false);
			getData();
		}
		super.onResume();
    }
	
	private void getData()
	{
		// The session token is appended to the query string as is.
		String url=app.getAppConfig().RestfulServer + "/appshop/appshophandler.ashx?action=getShoppingCart&sessionId=";
		url += Preferences.getAccessToken();
		http.get(url, REQUEST_DATA, -1);
	}
	
	private void removeData(int position)
	{
		// position must be a valid index into datas at call time.
		String url=app.getAppConfig().RestfulServer + "/appshop/appshophandler.ashx?action=delCartItem&SkuId=";
		url += datas.get(position).SkuId + "&sessionId=";
		url += Preferences.getAccessToken();
		http.get(url, REQUEST_REMOVE_DATA, -1);
	}
	
	@Override
	public void onShow() 
	{
		// BaseFragMent hook that repeats the onResume token check.
		if(!AppUtils.IsValidAccessToken())
		{
			updateUnlogin(true);
		}
		else
		{
			updateUnlogin(false);
			getData();
		}
	}

	
	private void updateUnlogin(boolean isShow)
	{
		// Guards against calls made before onCreateView has assigned the overlay view.
		if(unloginLayoutView != null)
		{
			if(isShow)
				unloginLayoutView.setVisibility(View.VISIBLE);
			else
				unloginLayoutView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        switch (requestCode) 
        {
            // Only a successful login hides the overlay and reloads the cart; other results and
            // request codes go straight to super.
            case REQUEST_LOGIN:
                if (resultCode == Activity.RESULT_OK) 
                {
                    updateUnlogin(false);
                    getData();
                } 
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onDestroy() 
    {
        super.onDestroy();
    }
    
    /**
     * Shows an inline loading layout with the whorl animation instead of a dialog; lyLoading and
     * whorlView must already be set by onCreateView.
     */
    @Override
	protected synchronized void showProgressDlg()
	{
    	lyLoading.setVisibility(View.VISIBLE);
		whorlView.start();
	}

	@Override
	protected synchronized void closeProgressDlg()
	{ 
		whorlView.stop();
		lyLoading.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Collects the SkuIds of rows that are not Type 1 and are selected, valid and in stock; Type 1
	 * rows only set hasGift, whatever their selection. For example, A(selected, valid, in stock,
	 * sku 11), B(unselected, sku 12) and C(Type 1) give ids "11" and hasGift true.
	 */
	private void payOrder()
	{
		String ids="";
		boolean hasGift=false;
		for (int i=0;i<datas.size();i++)
		{
			CertVo cert=datas.get(i);
			if(cert.Type==1)
				hasGift=true;
			else
			{
				if(cert.Selected && cert.IsValid && cert.HasEnoughStock)
				{
					ids+=cert.SkuId + ","; 
				}
			}
		}
		
		// Drops the trailing comma: "11,12," becomes "11,12".
		if(ids.length() > 0)
			ids=ids.substring(0,ids.length()-1);
		
		// A toast is shown only when no SkuId qualified and no Type 1 row exists; with only Type 1
		// rows the page still opens with an empty ckids.
		if(ids.length() <= 0 && !hasGift)
		{
			showToast("购物车为空或没有选择的商品");
		}
		else
		{
			String url=app.getAppConfig().RestfulServer + "/appshop/SubmmitOrder.aspx?ckids=" + ids + "&SessionId=" + Preferences.getAccessToken();
			Intent intent = new Intent(getActivity(), WebViewActivity.class);
			intent.putExtra("webTitle", "确认订单");
			intent.putExtra("webUrl", url);
			startActivity(intent);
		}
	}
	
	/**
	 * view is a plus or minus button whose tag holds the row position set in getView, and the
	 * quantity text is found among the button's parent's children. Nothing is sent when the new
	 * quantity would be 0 or less, so minus at quantity 1 does nothing. Quantity in the request is
	 * the delta, not the new total: at quantity 2, minus sends Quantity=-1.
	 */
	private void adjustQuantity(View view,int quantity)
	{
		int pos=(Integer)view.getTag();
		TextView quantityTextView=(TextView)((ViewGroup)view.getParent()).findViewById(R.id.quantityTextView);
		String url="";
		mCertCountResult=datas.get(pos).Quantity + quantity;
		if(mCertCountResult > 0)
		{
			CertVo item=datas.get(pos);
			if(item.Type == 0)
			{
				// Type 0 rows are only changed while the new quantity stays within Stock; other
				// types are sent by GiftID=ProductId without a stock check.
				if(mCertCountResult <= item.Stock)
				{
					// Shows the current quantity; the new value appears once the REQUEST_ADD_CERT
					// response reloads datas and the adapter redraws.
					quantityTextView.setText(item.Quantity + "");
					url=app.getAppConfig().RestfulServer + "/appshop/appshophandler.ashx?action=addToCart&SkuId=" + item.SkuId + "&SessionId=" + Preferences.getAccessToken() + "&Quantity=" + String.valueOf(quantity);
					http.get(url, REQUEST_ADD_CERT, -1);
				}
			}
			else
			{
				quantityTextView.setText(item.Quantity + "");
				url=app.getAppConfig().RestfulServer + "/appshop/appshophandler.ashx?action=addToCart&GiftID=" + item.ProductId + "&SessionId=" + Preferences.getAccessToken() + "&Quantity=" + String.valueOf(quantity);
				http.get(url, REQUEST_ADD_CERT, -1);
			}
		}
	}
	
	/**
	 * Splits the selected rows into SkuIds for Type 0 and ProductIds for other types, sent
	 * together in one delCartItem request. For example, selected sku 5 and gift product 9 give
	 * SkuIDs=5&GiftIDs=9, and an empty list is sent as an empty parameter.
	 */
	private void deleteProducts()
	{
		String ids="";
		String giftIds="";
		for (int i=0;i<datas.size();i++)
		{
			CertVo cert=datas.get(i);
			if(cert.Selected)
			{
				if(cert.Type == 0)
					ids+=cert.SkuId + ","; 
				else
					giftIds+=cert.ProductId + ","; 
			}
		}
		
		if(ids.length() > 0)
			ids=ids.substring(0,ids.length()-1);
		
		if(giftIds.length() > 0)
			giftIds=giftIds.substring(0,giftIds.length()-1);
		
		// A toast is shown only when neither list has an entry, so one request goes out if either
		// list is non-empty.
		if(ids.length() <= 0 && giftIds.length() <= 0)
		{
			showToast("购物车为空或没有选择的商品");
		}
		else
		{
			String url=app.getAppConfig().RestfulServer + "/appshop/appshophandler.ashx?action=delCartItem&SkuIDs=" + ids + "&GiftIDs=" + giftIds + "&SessionId=" + Preferences.getAccessToken();
			http.get(url, REQUEST_REMOVE_DATA, -1);
		}
	}

	/**
	 * Second half of the bar swap: it shows the view and slides it up from 100 px below into place
	 * over 500 ms, and fillAfter keeps it at the end position.
	 */
	private final class SwapViews implements Runnable 
	{
        private final View sender;
        public SwapViews(View view) 
        {
            sender=view;
        } 
        public void run() 
        {
            sender.setVisibility(View.VISIBLE);
                 TranslateAnimation anim = new TranslateAnimation(0, 0, 100, 0);
                 anim.setFillAfter(true);
                 anim.setDuration(500);
                 sender.startAnimation(anim);
            }
    }
	
	/**
	 * The direction depends on whether the submit bar is visible: if it is, the fragment enters
	 * edit mode and the delete bar comes in. The adapter is redrawn because getView shows
	 * checkboxes differently when isEditing is set. Leaving edit mode recomputes totals and syncs
	 * the select-all boxes.
	 */
	private void swapViews()
	{
		View fromView,toView;
		if(submitView.getVisibility() == View.VISIBLE)
		{
			fromView=submitView;
			toView=deleteView;
			ediTextView.setText("完成");
			isEditing=true;
			adapter.notifyDataSetChanged();
		}
		else
		{
			fromView=deleteView;
			toView=submitView;
			ediTextView.setText("编辑");
			isEditing=false;
			adapter.notifyDataSetChanged();
			calcTotal(true);
		}
         // The outgoing bar slides down 100 px over 500 ms. Only when that ends is it hidden and
         // the incoming bar's animation posted, so the two bars move one after the other.
         TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 100);
         anim.setDuration(500);
         final View hiddenView=fromView;
		 final View shownView=toView;
         anim.setAnimationListener(new Animation.AnimationListener()
         {
              @Override
              public void onAnimationStart(Animation arg0){}
              @Override
              public void onAnimationRepeat(Animation arg0){}

              @Override
              public void onAnimationEnd(Animation arg0)
              {
                   hiddenView.setVisibility(View.INVISIBLE);
                   shownView.post(new SwapViews(shownView));
              }
          });
          fromView.startAnimation(anim);
	}
	
	/**
	 * Example: three rows with quantities 2, 1 and 5 give count 3, which is saved in Preferences
	 * and posted as a CertChangeEvent on the default EventBus.
	 */
	private void calcTotalCount()
	{
		int count=datas.size();
		Preferences.setCertCount(count);
		EventBus.getDefault().post(new CertChangeEvent(count));
	}
	
	/**
	 * Type 1 rows are skipped entirely. A selected, valid, in-stock row adds Quantity*price to
	 * total and Quantity to count. Any unselected row clears allSelected; selected but invalid
	 * rows do not. Example: selected rows priced "12.50" x2 and "3" x1 give total 28.00 and count
	 * 3. An empty list gives total 0 and count 0 and leaves allSelected true, so both boxes get
	 * checked.
	 */
	private void calcTotal(boolean checkAllSelectBox)
	{
		double total=0;
		int count=0;
		boolean allSelected=true;
		boolean showSelfCarry=false;
		for (int i = 0; i < datas.size(); i++) 
		{
			CertVo cert=datas.get(i);
			if(cert.Type != 1)
			{
				// The self-carry bar shows if any non-Type-1 row has HasStore, selected or not.
				if(!showSelfCarry && cert.HasStore) showSelfCarry = true;
				
				if(cert.Selected)
				{
					if(cert.IsValid && cert.HasEnoughStock)
					{
						// Price is a string; a non-numeric value throws out of calcTotal to its
						// caller.
						double price=Double.parseDouble(cert.Price);
						total+=(cert.Quantity * price);
						count+=cert.Quantity;
					}
				}
				else
					allSelected=false;
			}
		}
		
		selfCarryView.setVisibility(showSelfCarry ? View.VISIBLE : View.GONE);
		if(_isOpenSale)
			submitButtonView.setText("结算" + "(" + count + ")");
		totalTextView.setText(String.format("￥%.2f", total));
		// Callers pass false when a select-all box itself caused the change, so the state the user
		// just set is not overwritten.
		if(checkAllSelectBox)
		{
			selectedAllCheckBox.setChecked(allSelected);
			selectedAll1CheckBox.setChecked(allSelected);
		}
	}
	
	/**
	 * Read by getView to decide checkbox visibility; only swapViews changes it.
	 */
	private boolean isEditing=false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView=inflater.inflate(R.layout.tab_cert, container, false);
		
		// 设置标题
		((TextView)rootView.findViewById(R.id.titleTextView)).setText(getString(R.string.layout_menu_cart));
		
        // The loading layout starts hidden until a request calls showProgressDlg.
        lyLoading=rootView.findViewById(R.id.lyLoading);
        lyLoading.setVisibility(View.INVISIBLE);
        if(lyLoading != null)
        {
        	whorlView=(WhorlView) lyLoading.findViewById(R.id.whorl2);
        }
        
		certListView=(MyListView)rootView.findViewById(R.id.certListView);
		certListView.setAdapter(adapter);
		
		// Pulling to refresh simply reloads the cart from the server.
		certListView.setonRefreshListener(new MyListView.OnRefreshListener() 
		{
			public void onRefresh() 
			{
				getData();
			}
		});
		// Hands the first visible index to MyListView on every scroll.
		certListView.setOnScrollListener(new AbsListView.OnScrollListener() {			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				certListView.setFirstItemIndex(firstVisibleItem);
			}
		});
		
		unloginLayoutView=rootView.findViewById(R.id.showNotLoginLayout);
		// All buttons here share onClickListener, which dispatches on view id.
		unloginLayoutView.findViewById(R.id.loginButton).setOnClickListener(onClickListener);
		unloginLayoutView.findViewById(R.id.homeButton).setOnClickListener(onClickListener);
		emptyLayoutView=rootView.findViewById(R.id.showEmptyLayout);
		emptyLayoutView.findViewById(R.id.homeButton1).setOnClickListener(onClickListener);
		
		totalTextView=((TextView)rootView.findViewById(R.id.totalTextView));
		submitButtonView=(TextView)rootView.findViewById(R.id.submitButtonView);
		submitButtonView.setOnClickListener(onClickListener);
		selectedAllCheckBox=(CheckBox)rootView.findViewById(R.id.selectAllCheckBox);
		selectedAllCheckBox.setOnClickListener(onClickListener);
		selectedAll1CheckBox=(CheckBox)rootView.findViewById(R.id.selectAllCheckBox1);
		selectedAll1CheckBox.setOnClickListener(onClickListener);
		ediTextView=(TextView)rootView.findViewById(R.id.rightToolbarButton);
		ediTextView.setOnClickListener(onClickListener);
		submitView=rootView.findViewById(R.id.bottomBarView);
		deleteView=rootView.findViewById(R.id.bottomEditBarView);
		selfCarryView=rootView.findViewById(R.id.selfCarryView);
		rootView.findViewById(R.id.selectSelfCarryTextView).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.deleteButtonView).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.bottomEditBarView).setOnClickListener(onClickListener);
		
		if(!AppUtils.IsValidAccessToken())
		{
			updateUnlogin(true);
		}
		else
		{
			updateUnlogin(false);
			getData();
		}
	     
		return rootView;
	}

	/**
	 * Shared by the toolbar, the bottom bars and the row buttons. Row buttons depend on a position
	 * tag, which getView sets on every bind.
	 */
	private View.OnClickListener onClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			switch (view.getId()) 
			{
				case R.id.loginButton:
					Intent intent = new Intent(getActivity(), UserLoginActivity.class);
					startActivityForResult(intent, REQUEST_LOGIN);
					break;
				// Both home buttons switch the host MainActivity to tab 0; the cast requires that
				// host.
				case R.id.homeButton:
				case R.id.homeButton1:
					((MainActivity)getActivity()).changeTabs(0);
					break;
				case R.id.rightToolbarButton:
					swapViews();
					break;
				case R.id.ascendButtonView:
					adjustQuantity(view, 1);
					break;
				case R.id.decreaseButtonView:
					adjustQuantity(view, -1);
					break;
				case R.id.deleteButtonView:
						// The confirmation dialog cannot be cancelled, so only its buttons close
						// it; OK runs deleteProducts, and Cancel has no listener and just
						// dismisses.
						Dialog dialog=new AlertDialog.Builder(getActivity())
				            .setTitle(R.string.app_name)
				            .setMessage(getString(R.string.cert_del_confirm))
				            .setPositiveButton(R.string.button_title_ok, new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int whichButton) {
				                	deleteProducts();
				                }
				            })
				            .setNegativeButton(R.string.button_title_cancel, null)
				        .create();
						dialog.setCancelable(false);
						dialog.show();
					break;
				case R.id.submitButtonView:
					payOrder();
					break;
				// Selects exactly the rows with HasStore and deselects all others;
				// calcTotal(false) leaves the select-all boxes as they are.
				case R.id.selectSelfCarryTextView:
					for (int i = 0; i < datas.size(); i++) 
						datas.get(i).Selected=datas.get(i).HasStore;
					adapter.notifyDataSetChanged();
					calcTotal(false);
					break;
				// The two select-all boxes, one per bottom bar, act the same, and they set
				// Selected on every row, Type 1 included.
				case R.id.selectAllCheckBox:
					boolean check=((CheckBox)view).isChecked();
					for (int i = 0; i < datas.size(); i++) 
						datas.get(i).Selected=check;
					adapter.notifyDataSetChanged();
					calcTotal(false);
					break;
				case R.id.selectAllCheckBox1:
					check=((CheckBox)view).isChecked();
					for (int i = 0; i < datas.size(); i++) 
						datas.get(i).Selected=check;
					adapter.notifyDataSetChanged();
					calcTotal(false);
					break;
				// The position comes from the tag set in getView.
				case R.id.selectedCheckBox:
					int pos=(Integer)view.getTag();
					datas.get(pos).Selected=((TouchCheckBox)view).isChecked();
					calcTotal(true);
					break;
			}
			
		}
	};

	/**
	 * Reads the fragment's datas live rather than a copy, so notifyDataSetChanged must follow each
	 * change to the list.
	 */
	public class DataAdapter extends BaseAdapter  
    {   
		private LayoutInflater mInflater;   
  
        public DataAdapter(Context context) 
        {   
            mInflater = LayoutInflater.from(context);   
       }   
  
       @Override   
        public int getCount() {   
            return datas.size();
        }   
  
        @Override   
        public Object getItem(int position) {   
            return datas.get(position);   
        }   
  
        @Override   
        public long getItemId(int position) {   
            return position;   
        }   

  
        @Override   
        public View getView(final int position, View convertView, ViewGroup parent) 
        {   
        	// Button listeners are attached only when a row is inflated; recycled rows keep them,
        	// and the current position reaches them through the tags reset below on each bind.
        	if(convertView==null)
            {
        		convertView = mInflater.inflate(R.layout.ly_cert_item, null);
        		convertView.findViewById(R.id.ascendButtonView).setOnClickListener(onClickListener);
        		convertView.findViewById(R.id.decreaseButtonView).setOnClickListener(onClickListener);
            }
        	
        	CertVo cert=datas.get(position);
        	
            TextView titleTextView=ViewHolder.findViewById(convertView, R.id.titleTextView);
            ImageView imgPhoneOnly=ViewHolder.findViewById(convertView, R.id.img_phone_only);
            ImageView posterImageView=ViewHolder.findViewById(convertView, R.id.posterImageView);
            TextView  standardTextView=ViewHolder.findViewById(convertView, R.id.standardTextView);
            TextView  tvInvalide = ViewHolder.findViewById(convertView, R.id.tv_invalide);
            TextView  tvStockLow = ViewHolder.findViewById(convertView, R.id.tv_stock_low);
            LinearLayout layoutChangeStock=ViewHolder.findViewById(convertView, R.id.layout_change_count);
            TextView quantityTextView=ViewHolder.findViewById(convertView, R.id.quantityTextView);
            TextView priceTextView=ViewHolder.findViewById(convertView, R.id.priceTextView);
            ImageView ascendImageView=ViewHolder.findViewById(convertView, R.id.ascendButtonView);
            ImageView decreaseImageView=ViewHolder.findViewById(convertView, R.id.decreaseButtonView);
            
            ascendImageView.setTag(position);
            decreaseImageView.setTag(position);
            titleTextView.setText(cert.Name);
            imgageLoader.displayImage(cert.Image, posterImageView, option);        	
            // A new listener is made on each bind so that it captures this row's position.
            posterImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					getDetial(position);
				}
            });

            imgPhoneOnly.setVisibility(cert.IsMobileExclusive ? View.VISIBLE : View.GONE);

            // Non-Type-1 rows show the quantity stepper only with enough stock, and the low-stock
            // label otherwise; Type 1 rows always show the stepper.
            if(cert.Type != 1)
            {
            	layoutChangeStock.setVisibility(cert.HasEnoughStock ? View.VISIBLE : View.GONE);
            	tvStockLow.setVisibility(cert.HasEnoughStock ? View.GONE : View.VISIBLE);
            }
            else
            {
            	layoutChangeStock.setVisibility(View.VISIBLE);
            	tvStockLow.setVisibility(View.GONE);
            }
            quantityTextView.setText(cert.Quantity + "");
            
            ViewHolder.findViewById(convertView, R.id.supportSelfCarryTextView).setVisibility(cert.HasStore ? View.VISIBLE : View.GONE);
            TouchCheckBox selectedCheckBox=ViewHolder.findViewById(convertView, R.id.selectedCheckBox);
            selectedCheckBox.setChecked(cert.Selected);
            selectedCheckBox.setTag(position);
            // The listener is replaced on each bind and reads the position from the tag, so a
            // recycled checkbox updates the row it now shows.
            selectedCheckBox.setOnCheckedChangeListener(new TouchCheckBox.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(View buttonView,boolean isChecked) {
					int pos=(Integer)buttonView.getTag();
					datas.get(pos).Selected=isChecked;
					calcTotal(true);
				}
			});
            
            // Type 1 rows show Point instead of a price, and their checkbox is visible only in
            // edit mode; INVISIBLE keeps its layout space.
            if(cert.Type == 1)
            {
            	standardTextView.setText("");
            	priceTextView.setText("积分：" + cert.Point);
            	
            	if(isEditing)
            	{
            		selectedCheckBox.setVisibility(View.VISIBLE);
            		tvInvalide.setVisibility(View.GONE);
            	}
            	else
            	{
            		selectedCheckBox.setVisibility(View.INVISIBLE);
            		tvInvalide.setVisibility(View.GONE);
            	}
            }
            else
            {
            	standardTextView.setText(cert.SkuContent);
            	priceTextView.setText("￥" + cert.Price);
            	
            	// Outside edit mode only valid, in-stock rows can be selected, and invalid rows
            	// show the invalid label. In edit mode every checkbox is shown so that any row can
            	// be chosen for deletion.
            	if(!isEditing)
            	{
                	if(cert.IsValid)
                	{
                		if(cert.HasEnoughStock)
                		{
                			selectedCheckBox.setVisibility(View.VISIBLE);
                    		tvInvalide.setVisibility(View.GONE);
	                	}
	            		else
	            		{
	            			selectedCheckBox.setVisibility(View.INVISIBLE);
	                		tvInvalide.setVisibility(View.GONE);
	            		}
                	}
	                else
	                {
	                	selectedCheckBox.setVisibility(View.INVISIBLE);
                		tvInvalide.setVisibility(View.VISIBLE);
	                }
            	}
            	else
            	{
            		selectedCheckBox.setVisibility(View.VISIBLE);
            		tvInvalide.setVisibility(View.GONE);
            	}
            }          
            return convertView;   
        }
    }
	
	/*
	 * 跳到商品详情页面
	 */
	private void getDetial(int position) 
	{
		// Type 1 rows open nothing; other rows pass their ProductId.
		if(datas.get(position).Type != 1) {
			Intent intent = new Intent(getActivity(), ProductDetailActivity.class);
			intent.putExtra(ProductDetailActivity.INTENT_PARAM_ID, datas.get(position).ProductId);
			startActivity(intent);
		}
	}
	
	private void updateSubmitButton(String doc)
	{
		// A plain substring test on the lowercased text, not a JSON parse: {"IsOpenSale":"True"}
		// matches, while {"IsOpenSale":true} does not.
		_isOpenSale=doc.toLowerCase().contains("\"isopensale\":\"true\"");
		if(!_isOpenSale)  
			submitButtonView.setText("暂停购买");
		submitButtonView.setEnabled(_isOpenSale);
	}
}
