/*
 * Shows a profile tab that switches between a guest panel and a member panel, depending on whether
 * AppUtils reports a valid access token. When the token is valid and member data is not yet
 * loaded, getData sends a GET through the HttpUtil field. The shared httpListener then fills the
 * member views, sets isLoaded, and ends both the loading overlay and the pull-to-refresh state.
 * Login goes through UserLoginActivity, and a successful result triggers a reload; logout resets
 * the stored token and member info after a confirmation dialog. Most other buttons open
 * WebViewActivity with a title and a URL from the app config, each behind the same token check.
 */
package com.evtavio.mobile.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.UserInfoExtraVo;
import com.evtavio.mobile.exceptions.HiDataException;
import com.evtavio.mobile.ui.activities.more.AboutActivity;
import com.evtavio.mobile.ui.activities.user.UserLoginActivity;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.mobile.ui.comm.BaseFragMent;
import com.evtavio.mobile.utils.AppUtils;
import com.evtavio.mobile.utils.HttpUtil;
import com.evtavio.mobile.widgets.PullScrollListener;
import com.evtavio.mobile.widgets.PullScrollView;
import com.evtavio.mobile.widgets.WhorlView;
import com.evtavio.mobile.widgets.roundedImageView.RoundedImageView;
import com.evtavio.ysc.i5cc.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Date;

@SuppressLint("NewApi")
public class TabUserProfileFragMent extends BaseFragMent {
	/**
	 * Keeps onShow from fetching again on every display; it becomes true only after a member
	 * response is parsed, and false again on logout or on error code 107.
	 */
	private boolean isLoaded = false;
	/**
	 * Matched in onActivityResult to find the login screen's result.
	 */
	private static final int REQUEST_LOGIN = 1000;
	/**
	 * Passed to http.get and matched in OnSuccess to choose the member-info parse branch.
	 */
	private static final int REQUEST_USER_INFO = 100;
	private static final int REQUEST_USER_LOGOUT = 101;
	private RoundedImageView userPicture;
	private TextView userNameTextView, userPointsTextView, userBillsTextView,
			waitFinishCountTextView, waitPayCountTextView,
			userCouponsCountTextView;
	private Button exitButton;
	private View guestInfoView, userInfoView;
	private ImageLoader imageLoader;
	private View lyLoading;// 载入中视图
	private WhorlView whorlView;// 滚动圈圈
	private HttpUtil http;
	private PullScrollView scrollView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Singleton loader, used in OnSuccess to put the avatar into userPicture.
		imageLoader = ImageLoader.getInstance();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onShow() {

		// The guest case only switches panels and makes no network call; with a valid token and
		// isLoaded already true, nothing runs and the views keep their last values.
		if (!AppUtils.IsValidAccessToken()) {
			showGuest();
		} else {
			if (!isLoaded) {
				// Relies on http, lyLoading and whorlView being assigned in onCreateView, which
				// calls onShow only after setting them.
				getData();
				showProgressDlg();
			}
		}

	}

	/**
	 * 处理activity返回的结果
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A login that ends with any result other than RESULT_OK leaves the guest panel shown.
		switch (requestCode) {
		case REQUEST_LOGIN:
			if (resultCode == Activity.RESULT_OK) {
				getData();
				showProgressDlg();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 显示进度框
	 */
	@Override
	protected synchronized void showProgressDlg() {
		// Paired with closeProgressDlg, which each httpListener callback calls first.
		lyLoading.setVisibility(View.VISIBLE);
		whorlView.start();
	}

	/**
	 * 关闭进度框
	 */
	@Override
	protected synchronized void closeProgressDlg() {
		whorlView.stop();

		lyLoading.setVisibility(View.INVISIBLE);
	}

	/**
	 * 获取页面数据
	 */
	private void getData() {
		// The URL is the configured server root, the handler path with action getMember, and the
		// stored access token joined as-is as the sessionid parameter.
		String host = app.getAppConfig().RestfulServer;
		String url = host + "/AppShop/AppShopHandler.ashx?action=getMember"
				+ "&sessionid=" + Preferences.getAccessToken();
		// The reply reaches httpListener, which was given to HttpUtil in onCreateView, tagged with
		// REQUEST_USER_INFO.
		http.get(url, REQUEST_USER_INFO, -1);
	}

	/**
	 * 显示会员相关信息
	 */
	private void showUser() {
		// Resets the coupon count and avatar to defaults; OnSuccess overwrites them after calling
		// this, so the default avatar stays until imageLoader replaces it.
		exitButton.setVisibility(View.VISIBLE);
		guestInfoView.setVisibility(View.GONE);
		userInfoView.setVisibility(View.VISIBLE);
		userCouponsCountTextView.setText("0");
		userPicture.setImageResource(R.drawable.default_avatar);
	}

	/**
	 * 显示游客信息
	 */
	private void showGuest() {
		// Zeroing the counters stops a signed-out member's counts from staying on screen.
		waitFinishCountTextView.setText("0");
		waitPayCountTextView.setText("0");
		userCouponsCountTextView.setText("0");
		exitButton.setVisibility(View.GONE);
		userInfoView.setVisibility(View.GONE);
		guestInfoView.setVisibility(View.VISIBLE);
	}

	/**
	 * 登出/注销事件
	 */
	private void logout() {
		// The positive button clears only local state: token back to the default, member info
		// null, isLoaded false, WebView cookies cleared. No server request is sent here.
		Dialog dialogConfirm = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.app_name)
				.setMessage(
						getString(R.string.dialog_content_sign_out))
				.setPositiveButton(R.string.button_title_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// 确定退出帐号
								// 重置Preference
								Preferences.setAccessToken(AppUtils.DEFAULT_ACCESS_TOKEN);
								Preferences.setMemberinfo(null);
								isLoaded = false;
								// 清除webview的cookie（退出时）
								MainActivity mainActivity = (MainActivity) getActivity();
								mainActivity.clearWebCookies();
								showGuest();
							}
						})
				.setNegativeButton(getString(R.string.button_title_cancel), null)
				.create();
		// Back and outside taps do not dismiss the dialog, so the user must pick OK or Cancel.
		dialogConfirm.setCancelable(false);
		dialogConfirm.show();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Every view field is assigned below before onShow runs at the end, because onShow and the
		// listeners use these fields.
		View v = inflater.inflate(R.layout.tab_profile, container, false);

		TextView titleTextView = (TextView) v.findViewById(R.id.titleTextView);
		titleTextView.setText("个人中心");

		lyLoading = v.findViewById(R.id.lyLoading);
		this.userNameTextView = (TextView) v.findViewById(R.id.tvUserName);
		this.userPointsTextView = (TextView) v
				.findViewById(R.id.tv_integral);
		this.userBillsTextView = (TextView) v.findViewById(R.id.tvBalance);

		this.waitPayCountTextView = (TextView) v
				.findViewById(R.id.waitPayCountTextView);
		this.waitFinishCountTextView = (TextView) v
				.findViewById(R.id.waitFinishCountTextView);
		this.userCouponsCountTextView = (TextView) v
				.findViewById(R.id.userCouponsCountTextView);

		userPicture = (RoundedImageView) v
				.findViewById(R.id.imgAvatar);
		v.findViewById(R.id.loginButton).setOnClickListener(onClickListener);
		v.findViewById(R.id.btnMyAddress).setOnClickListener(onClickListener);

		v.findViewById(R.id.btnMyProfile).setOnClickListener(onClickListener);
		v.findViewById(R.id.btnMyOrders).setOnClickListener(onClickListener);
		v.findViewById(R.id.btnMyOrders1).setOnClickListener(onClickListener);
		v.findViewById(R.id.btnMyOrders2).setOnClickListener(onClickListener);
		v.findViewById(R.id.btnMyFavorites).setOnClickListener(onClickListener);
		v.findViewById(R.id.btnMyCoupons).setOnClickListener(onClickListener);
		v.findViewById(R.id.btnMyMessages).setOnClickListener(onClickListener);
		exitButton = (Button) v.findViewById(R.id.btnExitApp);
		exitButton.setOnClickListener(onClickListener);

		v.findViewById(R.id.imgSearch).setOnClickListener(onClickListener);

		guestInfoView = v.findViewById(R.id.guestInfoView);
		userInfoView = v.findViewById(R.id.userInfoView);

		// whorlView is looked up only inside the loading overlay, so it stays null if the layout
		// has no lyLoading.
		if (lyLoading != null) {
			this.whorlView = (WhorlView) lyLoading.findViewById(R.id.whorl2);
		}
		// httpListener is a field initializer, so it is already set when the client is built here.
		http = new HttpUtil(getActivity(), this.httpListener);
		scrollView = (PullScrollView) v
				.findViewById(R.id.pull_refresh_scrollview);
		scrollView.setInfoVisible(View.VISIBLE);
		// The last-refresh text is set once, at view creation; nothing in this class updates it
		// later.
		scrollView.setInfo(getString(R.string.xlistview_header_last_time)
				+ new Date().toLocaleString());
		scrollView.setScrollPullListener(new PullScrollListener() {

			@Override
			public void outTop(int t) {

			}

			@Override
			public void outBottom(int t) {

			}

			@Override
			public void onTop(int t) {

			}

			@Override
			public void onStop(int position) {

			}

			@Override
			public void onScroll(ViewGroup view, int l, int t, int oldl,
					int oldt) {

			}

			@Override
			public void onRefresh() {
				// With a token, the reload runs without the overlay and the listener ends the
				// refresh; without one, the refresh ends at once after a login prompt.
				if (AppUtils.IsValidAccessToken()) {
					getData();
				} else {
					showToast(R.string.toast_login_prompts);
					scrollView.onRefreshComplete();
				}

			}

			@Override
			public void onBottom(int t) {

			}
		});
		onShow();

		return v;
	}

	/** 统一的onClickListener */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Built before the switch and reused by each web-page case; the login case replaces it
			// and the search icon uses its own intent.
			Intent intent = new Intent(getActivity(), WebViewActivity.class);

			switch (v.getId()) {
			// Each web-page case follows one pattern: check the token, then put a title string and
			// a config URL under the keys webTitle and webUrl, or show the login prompt.
			case R.id.btnMyOrders:
				// 我的订单（待付款）
				if (AppUtils.IsValidAccessToken()) {

					intent.putExtra(
							"webTitle",
							getString(R.string.layout_profile_wait_for_pay));
					intent.putExtra(
							"webUrl",
							app.getAppConfig().getUserOrder());
					startActivity(intent);
				} else {
					showToast(R.string.toast_login_prompts);
				}
				break;
			case R.id.btnMyOrders1:
				// 我的订单（待收货）
				if (AppUtils.IsValidAccessToken()) {

					intent.putExtra(
							"webTitle",
							getString(R.string.layout_profile_wait_receive));
					intent.putExtra(
							"webUrl",
							app.getAppConfig().getUserOrder1());
					startActivity(intent);
				} else {
					showToast(R.string.toast_login_prompts);
				}
				break;
			case R.id.btnMyOrders2:
				// 我的全部订单
				if (AppUtils.IsValidAccessToken()) {

					intent.putExtra(
							"webTitle",
							getString(R.string.layout_profile_all_order));
					intent.putExtra(
							"webUrl",
							app.getAppConfig().getUserOrder2());
					startActivity(intent);
				} else {
					showToast(R.string.toast_login_prompts);
				}
				break;
			case R.id.btnMyFavorites:
				// 我的收藏
				if (AppUtils.IsValidAccessToken()) {

					intent.putExtra(
							"webTitle",
							getString(R.string.layout_profile_my_favorites));
					intent.putExtra(
							"webUrl",
							app.getAppConfig().getUserFavorites());
					startActivity(intent);
				} else {
					showToast(R.string.toast_login_prompts);
				}
				break;
			case R.id.btnMyCoupons:
				// 我的优惠券
				if (AppUtils.IsValidAccessToken()) {

					intent.putExtra("webTitle",
							getString(R.string.layout_profile_my_coupon));
					intent.putExtra("webUrl",
							app.getAppConfig().getUserCoupons());
					startActivity(intent);
				} else {
					showToast(R.string.toast_login_prompts);
				}
				break;
			case R.id.btnMyMessages:
				// 我的咨询
				if (AppUtils.IsValidAccessToken()) {

					intent.putExtra(
							"webTitle",
							getString(R.string.layout_profile_my_consult));
					intent.putExtra("webUrl",
							app.getAppConfig().getUserConsultations());
					startActivity(intent);
				} else {
					showToast(R.string.toast_login_prompts);
				}
				break;
			case R.id.btnMyAddress:
				// 我的地址
				if (AppUtils.IsValidAccessToken()) {

					intent.putExtra("webTitle",
							getString(R.string.layout_profile_my_address));
					intent.putExtra("webUrl",
							app.getAppConfig().getUserAddress());
					startActivity(intent);
				} else {
					showToast(R.string.toast_login_prompts);
				}
				break;
			case R.id.btnMyProfile:
				// 个人资料
				if (AppUtils.IsValidAccessToken()) {

					intent.putExtra("webTitle",
							getString(R.string.layout_profile_my_profile));
					intent.putExtra("webUrl",
							app.getAppConfig().getUserProfile());
					startActivity(intent);
				} else {
					showToast(R.string.toast_login_prompts);
				}
				break;
			case R.id.loginButton:
				intent = new Intent(getActivity(), UserLoginActivity.class);
				// Started from the fragment, so the result returns to this fragment's
				// onActivityResult under REQUEST_LOGIN.
				TabUserProfileFragMent.this.startActivityForResult(intent,
						REQUEST_LOGIN);
				break;
			case R.id.btnExitApp:
				// 确认提示退出帐号
				logout();
				break;
			case R.id.imgSearch:
				Intent aboutIntent = new Intent(getActivity(), AboutActivity.class);
				startActivity(aboutIntent);
				break;
			}
		}
	};
	// 网络监听器
	private HttpUtil.HttpEventListener httpListener = new HttpUtil.HttpEventListener() {

		@Override
		public void OnTimeOut(int requestCode) {
			// isLoaded is left unchanged, so the next onShow with a valid token tries the request
			// again.
			closeProgressDlg();
			Toast.makeText(getActivity(), R.string.request_time_out,
					Toast.LENGTH_LONG).show();
			scrollView.onRefreshComplete();
		}

		@Override
		public void OnSuccess(int requestCode, String content) {
			// Hiding the overlay first means it closes whatever the parse outcome.
			closeProgressDlg();
			try {
				switch (requestCode) {
				case REQUEST_USER_INFO:
					// 用户信息
					UserInfoExtraVo userInfoVo = DataParser
							.getUserInfoExtra(content);
					showUser();
					userNameTextView.setText(userInfoVo.RealName + "("
							+ userInfoVo.GradeId + ")");

					userPointsTextView.setText(getString(R.string.layout_profile_points)
							+ userInfoVo.Points);
					userBillsTextView.setText(getString(R.string.layout_profile_consume)
							+ userInfoVo.Balance);

					waitFinishCountTextView.setText(userInfoVo.WaitFinishCount);
					waitPayCountTextView.setText(userInfoVo.WaitPayCount);
					userCouponsCountTextView.setText(userInfoVo.couponsCount);

					// The avatar address is the server root with the returned picture path
					// appended.
					imageLoader.displayImage(app.getAppConfig().RestfulServer
							+ userInfoVo.picture, userPicture);
					isLoaded = true;
					break;
				case REQUEST_USER_LOGOUT:
					// The same local reset as in logout(), but without switching the panels to
					// guest.
					Preferences.setAccessToken(AppUtils.DEFAULT_ACCESS_TOKEN);
					Preferences.setMemberinfo(null);
					isLoaded = false;
					break;
				}
			} catch (HiDataException e) {
				// The exception's Message field is shown to the user as-is.
				Toast.makeText(getActivity(), e.Message, Toast.LENGTH_LONG)
						.show();
				// Only error code 107 clears the credentials; onShow then finds no valid token and
				// shows the guest panel.
				if (e.ErrorCode == 107) {
					Preferences.setAccessToken(AppUtils.DEFAULT_ACCESS_TOKEN);
					Preferences.setMemberinfo(null);
					isLoaded = false;
					onShow();
				}
			} catch (Exception e) {
				// Any other failure shows a toast and keeps the current views and isLoaded.
				Toast.makeText(getActivity(), e.getMessage(),
						Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
			// Runs after every branch, including the caught exceptions, so the pull-refresh
			// indicator always ends.
			scrollView.onRefreshComplete();

		}

		@Override
		public void OnError(int requestCode, int errorCode, String errorMsg) {
			// Handled like a timeout, except that the toast shows the error text supplied by
			// HttpUtil.
			closeProgressDlg();
			Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG)
					.show();
			scrollView.onRefreshComplete();

		}
	};

}
