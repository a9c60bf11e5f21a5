/*
 * Drives the user-center tab. It shows either a guest placeholder or the signed-in member's
 * profile, which is fetched from the RestfulServer getMember endpoint and parsed into
 * UserInfoExtraVo, and it routes taps on its rows to order, coupon, account, message and web
 * screens. Login state is read from Preferences and AppUtils. LoginStatusChangedEvent posts on the
 * default EventBus reset the screen to guest, while the isLoaded flag and the data field record
 * whether the profile has been fetched. Views, HttpUtil and listeners are bound in onCreateView,
 * which has to run before onShow, getData or the progress methods touch them. A Handler loop
 * pulses the gift icon on a one-second beat and then slides it partly aside, and the bell icon
 * reflects unread rows in the local tMessage table.
 */
package com.evtavio.mobile.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.database.tMessage;
import com.evtavio.mobile.entities.UserInfoExtraVo;
import com.evtavio.mobile.entities.UserInfoVo;
import com.evtavio.mobile.events.LoginStatusChangedEvent;
import com.evtavio.mobile.events.ReceiveMessageEvent;
import com.evtavio.mobile.exceptions.HiDataException;
import com.evtavio.mobile.ui.activities.group.MygroupListActivity;
import com.evtavio.mobile.ui.activities.more.AboutActivity;
import com.evtavio.mobile.ui.activities.more.HiMessageActivity;
import com.evtavio.mobile.ui.activities.more.LotteryActivity;
import com.evtavio.mobile.ui.activities.products.ProductOrdersActivity;
import com.evtavio.mobile.ui.activities.user.AccountManagerActivity;
import com.evtavio.mobile.ui.activities.user.MyFavoritesActivity;
import com.evtavio.mobile.ui.activities.user.MyImprestActivity;
import com.evtavio.mobile.ui.activities.user.MyPointsActivity;
import com.evtavio.mobile.ui.activities.user.OpenImprestActivity;
import com.evtavio.mobile.ui.activities.user.UserLoginActivity;
import com.evtavio.mobile.ui.activities.web.WebViewActivity;
import com.evtavio.mobile.ui.comm.BaseFragMent;
import com.evtavio.mobile.utils.AppUtils;
import com.evtavio.mobile.utils.HttpUtil;
import com.evtavio.mobile.widgets.PullScrollListener;
import com.evtavio.mobile.widgets.WhorlView;
import com.evtavio.mobile.widgets.ZoomHeaderScrollView;
import com.evtavio.mobile.widgets.roundedImageView.RoundedImageView;
import com.evtavio.ysc.i5cc.R;
import com.meiqia.core.MQManager;
import com.meiqia.core.callback.OnClientInfoCallback;
import com.meiqia.meiqiasdk.activity.MQConversationActivity;
import com.meiqia.meiqiasdk.util.MQIntentBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class TabUserCenterFragMent extends BaseFragMent {

    /**
     * Request code passed to startActivityForResult when opening UserLoginActivity from the name
     * or avatar; onActivityResult reloads the profile only for this code.
     */
    private static final int REQUEST_LOGIN = 1000;
    /**
     * Request code handed to HttpUtil by getData; httpListener.OnSuccess uses it to pick the
     * profile-parsing branch.
     */
    private static final int REQUEST_USER_INFO = 100;
    public static final String TAG = "userprofile";
    /**
     * Request code matched by the second branch of httpListener.OnSuccess, which resets the token,
     * clears the member info and posts a logged-out event.
     */
    private static final int REQUEST_USER_LOGOUT = 101;
    private RoundedImageView userPicture;
    private TextView userNameTextView;
    private TextView gradeTextView;
    private TextView pointsTextView;
    private TextView waitForCommentCountTextView;
    private TextView userCouponsCountTextView;// 优惠券数量
    private ImageLoader imageLoader;
    private TextView userImprestTextView;
    private HttpUtil http;
    private View lyLoading;
    private WhorlView whorlView;
    private TextView tvGroupCount;

    /**
     * Shared default bus, used both to receive events through the onEvent methods and to post
     * logout notifications.
     */
    private EventBus eventBus = EventBus.getDefault();
    /**
     * Last successfully parsed profile, or null while a guest is shown or before the first load.
     * Click handlers for the imprest, canvasser and gift views check it before they use it.
     */
    private UserInfoExtraVo data = null;
    private Button exitButton;
    private ImageView messageImageView;
    private ImageView giftImageView;
    private LinearLayout layoutBindEmailOrMobile;
    private ZoomHeaderScrollView scrollView;

    /**
     * Registers this fragment on the bus here and unregisters it in onDestroy, so events are
     * delivered for the whole lifetime between those two calls, even while no view exists yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = ImageLoader.getInstance();
        eventBus.register(this);
    }

    /**
     * Shows the loading overlay and starts its spinner. lyLoading and whorlView are assigned in
     * onCreateView, so this needs the view to exist.
     */
    @Override
    synchronized protected void showProgressDlg() {
        lyLoading.setVisibility(View.VISIBLE);
        whorlView.start();
    }

    /**
     * Stops the spinner before hiding the overlay. Every HttpUtil callback in httpListener calls
     * this, so the overlay closes on success, timeout and error alike.
     */
    @Override
    synchronized protected void closeProgressDlg() {
        whorlView.stop();
        lyLoading.setVisibility(View.INVISIBLE);
    }

    /**
     * True once a getMember response has been parsed without error. onShow fetches only while it
     * is false, and logout, the logged-out event and error code 107 set it back to false so that
     * the next showing fetches again.
     */
    private boolean isLoaded = false;

    /**
     * Hides the bind-email-or-mobile prompt whenever the access token is not valid, so a guest
     * never sees a prompt left over from a previous member.
     */
    @Override
    public void onResume() {
        if (!AppUtils.IsValidAccessToken()) {
            layoutBindEmailOrMobile.setVisibility(View.GONE);
        }
        super.onResume();
    }

    /**
     * Delivered by EventBus by parameter type. Only the logged-out case is handled here: it drops
     * the cached profile and redraws the guest placeholders. A logged-in event leaves the screen
     * unchanged, because the reload after login happens in onActivityResult.
     */
    public void onEvent(LoginStatusChangedEvent event) {
        if (!event.IsLogined()) {
            isLoaded = false;
            data = null;
            showGuest();
        }
    }

    // 监听消息
    public void onEvent(ReceiveMessageEvent e) {
        updateMessageImageView();
    }

    /**
     * Switches the bell between the new and the plain icon depending on whether any tMessage row
     * has status 0 and is addressed to everyone (userId 0) or to the stored member. For example,
     * with member UID 42, one row having status 0 and userId 42 gives the new icon. A guest sees
     * only userId 0 rows. Only the row count matters, so the ordering in the guest query does not
     * change the result.
     */
    public void updateMessageImageView() {
        List<tMessage> ret;
        UserInfoVo user = Preferences.getMemberinfo();
        if (user != null) {
            ret = new Select().from(tMessage.class).where("status = 0 and (userId = 0 or userId =" + user.UID + ")")
                    .execute();
        } else {
            ret = new Select().from(tMessage.class).where("userId = 0 and status = 0").orderBy("Id desc").execute();
        }

        // An empty result list means nothing unread, so the plain bell is shown.
        if (ret.size() > 0) {
            messageImageView.setImageResource(R.drawable.icon_bell_new);
        } else {
            messageImageView.setImageResource(R.drawable.icon_bell);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.evtavio.mobile.ui.comm.BaseFragMent#onShow()
     */
    @Override
    public void onShow() {
        if (!AppUtils.IsValidAccessToken()) {
            showGuest();
        } else if (!isLoaded) {
            getData();
        }
        // Resets the pulse counter so that a fresh showing gets the full sequence: beats at
        // counter values 0 through 4, which is five beats one second apart, and then the hide
        // animation one second later.
        showTime = 0;
        // The gift icon appears only when a profile is already cached and it enables the feature.
        // On a first load data is still null here, and OnSuccess starts the animation instead once
        // the response arrives.
        if (data != null && data.EnableAppShake) {
            giftImageView.setVisibility(View.VISIBLE);
            myHandler.sendEmptyMessage(1);
        } else {
            giftImageView.clearAnimation();
            giftImageView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_LOGIN:
                if (resultCode == Activity.RESULT_OK) {
                    ((MainActivity) getActivity()).clearWebCookies();
                    getData();
                    showProgressDlg();
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }

    /**
     * Posts the getMember request with the current access token as the sessionid query parameter
     * and no body. The response arrives asynchronously in httpListener under REQUEST_USER_INFO.
     * http is created in onCreateView, so this can only run after the view is built. The log line
     * leaves out the session id.
     */
    private void getData() {
        String url = app.getAppConfig().RestfulServer + "/AppShop/AppShopHandler.ashx?action=getMember&sessionid="
                + Preferences.getAccessToken();
        http.post(url, REQUEST_USER_INFO, null);
        Log.v(TAG, app.getAppConfig().RestfulServer + "/AppShop/AppShopHandler.ashx?action=getMember");

    }

    /**
     * 打开美洽客服
     */
    private void openMQService() {
        // This local UserInfoVo from Preferences shadows the data field. When it is null, the
        // client info map stays empty and the customized id is null.
        UserInfoVo data = Preferences.getMemberinfo();
        HashMap<String, String> clientInfo = new HashMap<>();
        if (data != null) {
            clientInfo.put("name", data.realName);
        }

        // MQIntentBuilder builds the conversation intent from the name map and the member UID, and
        // startActivity opens it directly without waiting on any callback.
        Intent mqIntent = new MQIntentBuilder(getActivity())
                .setClientInfo(clientInfo)
                .setCustomizedId(data != null ? data.UID : null)
                .build();
        startActivity(mqIntent);
    }

    private void test() {
        Intent intent = new Intent(getActivity(), AccountManagerActivity.class);
        startActivity(intent);
    }

    /**
     * 打开美洽客服
     */
    private void openCustomerService() {
        if (data != null) {
            Map<String, String> info = new HashMap<>();
            info.put("name", data.RealName);
            info.put("avatar", data.picture);
            info.put("会员", data.GradeName);
            MQManager.getInstance(getActivity()).setClientInfo(info, new OnClientInfoCallback() {
                @Override
                public void onSuccess() {
                    Intent intent = new Intent(getActivity(), MQConversationActivity.class);
                    // The callback reads the data field when it fires, not when the request was
                    // made.
                    intent.putExtra("clientId", data.UID);
                    startActivity(intent);
                }

                @Override
                public void onFailure(int code, String message) {
                    Intent intent = new Intent(getActivity(), MQConversationActivity.class);
                    intent.putExtra("clientId", data.UID);
                    startActivity(intent);
                }
            });
        } else {
            startActivity(new Intent(getActivity(), MQConversationActivity.class));
        }

    }

    private void showUser() {
    }

    /**
     * Resets every profile widget to its guest text and zero counts, and hides the pending-count
     * badge. The avatar falls back to default_avatar here, while a loaded profile with a missing
     * picture uses default_avatar1.
     */
    private void showGuest() {
        userPicture.setImageResource(R.drawable.default_avatar);
        userNameTextView.setText("点击登录");
        gradeTextView.setText("未知");

        pointsTextView.setText("积分：0");
        userImprestTextView.setText("您还未开启预付款账号");
        waitForCommentCountTextView.setText("0");
        waitForCommentCountTextView.setVisibility(View.INVISIBLE);
        userCouponsCountTextView.setText("你有0张优惠劵可用");
        tvGroupCount.setText("");

    }

    /**
     * Asks for confirmation in a dialog that cannot be dismissed by tapping outside it or pressing
     * back, so only OK or Cancel closes it. OK performs the logout locally with no server call.
     */
    private void logout() {
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name)
                .setMessage(getString(R.string.dialog_content_sign_out))
                .setPositiveButton(R.string.button_title_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The stored token, member info, load flag, web cookies and cert count are
                        // all reset before the event is posted. This fragment's own onEvent then
                        // clears data and draws the guest view, as does any other subscriber that
                        // reacts to the state already reset.
                        Preferences.setAccessToken(AppUtils.DEFAULT_ACCESS_TOKEN);
                        Preferences.setMemberinfo(null);
                        isLoaded = false;
                        ((MainActivity) getActivity()).clearWebCookies();
                        Preferences.setCertCount(0);

                        eventBus.post(new LoginStatusChangedEvent(false));
                    }
                }).setNegativeButton(getString(R.string.button_title_cancel), null).create();
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * Single listener for every tappable view, dispatched on view id. The intent defaults to
     * WebViewActivity: web rows only add webTitle and webUrl extras, while native screens replace
     * the intent. Most rows require a valid token and otherwise show the login prompt toast.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            switch (v.getId()) {
                case R.id.img_mq_service:
                    if (AppUtils.IsValidAccessToken()) {
                        // Without a token this opens the login screen as well as the toast. The
                        // result comes back under request code 200, which onActivityResult does
                        // not act on, so the profile is not reloaded from here.
                        openMQService();
                    } else {
                        Intent mIntent = new Intent(getActivity(), UserLoginActivity.class);
                        startActivityForResult(mIntent, 200);
                        showToast(R.string.toast_login_prompts);
                    }
                    break;
                case R.id.pointsTextView:
                    if (AppUtils.IsValidAccessToken()) {
                        Intent mIntent = new Intent(getActivity(), MyPointsActivity.class);
                        startActivity(mIntent);
                    } else {
                        showToast(R.string.toast_login_prompts);
                    }
                    break;
                // Name and avatar share one branch. It opens login only for a guest, and for a
                // logged-in member a tap does nothing.
                case R.id.nameTextView:
                case R.id.imgAvatar:
                    if (!AppUtils.IsValidAccessToken()) {
                        intent = new Intent(getActivity(), UserLoginActivity.class);
                        startActivityForResult(intent, REQUEST_LOGIN);
                    }
                    break;
                case R.id.myConsultView:
                    if (AppUtils.IsValidAccessToken()) {
                        intent.putExtra("webTitle", getString(R.string.layout_profile_my_consult));
                        intent.putExtra("webUrl", app.getAppConfig().getUserConsultations());
                        startActivity(intent);
                    } else {
                        showToast(R.string.toast_login_prompts);
                    }
                    break;
                // Logout is not gated on the token because the dialog itself only resets stored
                // state.
                case R.id.btnExitApp:
                    logout();
                    break;
                // The four order-status rows open the same ProductOrdersActivity and differ only
                // in the status string they pass under INTENT_PARAM_STATUS.
                case R.id.waittingForPayView:
                    if (AppUtils.IsValidAccessToken()) {
                        intent = new Intent(getActivity(), ProductOrdersActivity.class);
                        intent.putExtra(ProductOrdersActivity.INTENT_PARAM_STATUS, "1");
                        startActivity(intent);
                    } else {
                        showToast(R.string.toast_login_prompts);
                    }
                    break;
                case R.id.waittingForSendView:
                    if (AppUtils.IsValidAccessToken()) {
                        intent = new Intent(getActivity(), ProductOrdersActivity.class);
                        intent.putExtra(ProductOrdersActivity.INTENT_PARAM_STATUS, "2");
                        startActivity(intent);
                    } else {
                        showToast(R.string.toast_login_prompts);
                    }
                    break;
                case R.id.waittingForReceiveView:
                    if (AppUtils.IsValidAccessToken()) {
                        intent = new Intent(getActivity(), ProductOrdersActivity.class);
                        intent.putExtra(ProductOrdersActivity.INTENT_PARAM_STATUS, "3");
                        startActivity(intent);
                    } else {
                        showToast(R.string.toast_login_prompts);
                    }
                    break;
                case R.id.waittingForCommentView:
                    if (AppUtils.IsValidAccessToken()) {
                        intent = new Intent(getActivity(), ProductOrdersActivity.class);
                        intent.putExtra(ProductOrdersActivity.INTENT_PARAM_STATUS, "0");
                        startActivity(intent);
                    } else {
                        showToast(R.string.toast_login_prompts);
                    }
                    break;
                case R.id.myCouponsView:
                    if (AppUtils.IsValidAccessToken()) {
                        intent.putExtra("webTitle", getString(R.string.layout_profile_my_coupon));
                        intent.putExtra("webUrl", app.getAppConfig().getUserCoupons());
                        startActivity(intent);
                    } else {
                        showToast(R.string.toast_login_prompts);
                    }
                    break;
                case R.id.myCashTicketView:
                    if (AppUtils.IsValidAccessToken()) {
                        intent.putExtra("webTitle", getString(R.string.layout_profile_my_cash_ticket));
                        intent.putExtra("webUrl", app.getAppConfig().getMyCashTicket());
                        startActivity(intent);
                    } else {
                        showToast(R.string.toast_login_prompts);
                    }
                    break;
                case R.id.myReturnApplyView:
                    if (AppUtils.IsValidAccessToken()) {
                        intent.putExtra("webTitle", getString(R.string.layout_profile_my_return_apply));
                        intent.putExtra("webUrl", app.getAppConfig().getMyReturnApply());
                        startActivity(intent);
                    } else {
                        showToast(R.string.toast_login_prompts);
                    }
                    break;
                case R.id.myRefundApplyView:
                    if (AppUtils.IsValidAccessToken()) {
                        intent.putExtra("webTitle", "我的售后");
                        intent.putExtra("webUrl", app.getAppConfig().getMyRefundApply());
                        startActivity(intent);
                    } else {
                        showToast(R.string.toast_login_prompts);
                    }
                    break;
                case R.id.myFavoriteView:
                    if (AppUtils.IsValidAccessToken()) {
                        intent = new Intent(getActivity(), MyFavoritesActivity.class);
                        startActivity(intent);
                    } else {
                        showToast(R.string.toast_login_prompts);
                    }
                    break;
                // Not gated on the token; openCustomerService itself handles the case where no
                // profile is cached.
                case R.id.myCustomerServiceView:
                    openCustomerService();
                    break;
                case R.id.myProfileView:
                    if (AppUtils.IsValidAccessToken()) {
                        intent.putExtra("webTitle", getString(R.string.layout_profile_my_profile));
                        intent.putExtra("webUrl", app.getAppConfig().getUserProfile());
                        startActivity(intent);
                    } else {
                        showToast(R.string.toast_login_prompts);
                    }
                    break;
                case R.id.myHotGroupView:
                    if (AppUtils.IsValidAccessToken()) {
                        intent = new Intent(getActivity(), MygroupListActivity.class);
                        startActivity(intent);
                    } else {
                        showToast(R.string.toast_login_prompts);
                    }
                    break;
                // Needs a cached profile as well as a token. IsOpenBalance chooses between the
                // account screen and the opening screen. With a valid token but no profile yet,
                // the same login prompt toast is shown.
                case R.id.myImprestAccountView:
                    if (AppUtils.IsValidAccessToken() && data != null) {
                        if (data.IsOpenBalance) {
                            intent = new Intent(getActivity(), MyImprestActivity.class);
                        } else {
                            intent = new Intent(getActivity(), OpenImprestActivity.class);
                        }
                        startActivity(intent);
                    } else {
                        showToast(R.string.toast_login_prompts);
                    }
                    break;
                // With a token but no cached profile, the tap does nothing at all, not even a
                // toast. The gift icon below behaves the same way.
                case R.id.myCanvasserView:
                    if (AppUtils.IsValidAccessToken()) {
                        if (data != null) {
                            intent.putExtra("webTitle", getString(R.string.layout_profile_my_canvasser));
                            intent.putExtra("webUrl", app.getAppConfig().getMyReferral());
                            startActivity(intent);
                        }
                    } else {
                        showToast(R.string.toast_login_prompts);
                    }
                    break;
                case R.id.myAddressView:
                    if (AppUtils.IsValidAccessToken()) {
                        intent.putExtra("webTitle", getString(R.string.layout_profile_my_address));
                        intent.putExtra("webUrl", app.getAppConfig().getUserAddress());
                        startActivity(intent);
                    } else {
                        showToast(R.string.toast_login_prompts);
                    }
                    break;
                case R.id.myAccountView:
                    if (AppUtils.IsValidAccessToken()) {
                        intent = new Intent(getActivity(), AccountManagerActivity.class);
                        startActivity(intent);
                    } else {
                        showToast(R.string.toast_login_prompts);
                    }
                    break;
                case R.id.aboutView:
                    intent = new Intent(getActivity(), AboutActivity.class);
                    startActivity(intent);
                    break;
                case R.id.giftImageView:
                    if (AppUtils.IsValidAccessToken()) {
                        if (data != null) {
                            Intent giftIntent = new Intent(getActivity(), LotteryActivity.class);
                            // LotteryActivity receives the member's points from the cached
                            // profile, not from a fresh request.
                            giftIntent.putExtra("points", data.Points);
                            startActivity(giftIntent);
                        }
                    } else {
                        showToast(R.string.toast_login_prompts);
                    }
                    break;
                case R.id.layout_bind_email_or_mobile:
                    if (AppUtils.IsValidAccessToken()) {
                        intent = new Intent(getActivity(), AccountManagerActivity.class);
                        startActivity(intent);
                    } else {
                        showToast(R.string.toast_login_prompts);
                    }

                    break;
                // Hides the bind prompt only for the current view. The next profile load or
                // onResume check sets its visibility again.
                case R.id.img_warning_close:
                    layoutBindEmailOrMobile.setVisibility(View.GONE);
                    break;
                case R.id.messageImageView:
                    Intent mintent = new Intent(getActivity(), HiMessageActivity.class);
                    startActivity(mintent);
                    break;

            }
        }
    };
    /**
     * Receives every HttpUtil response for this fragment. Each callback first ends the
     * pull-to-refresh and closes the overlay, so a refresh started from any source never stays
     * stuck.
     */
    private HttpUtil.HttpEventListener httpListener = new HttpUtil.HttpEventListener() {

        @Override
        public void OnTimeOut(int RequestCode) {
            scrollView.onRefreshComplete();
            closeProgressDlg();
            Toast.makeText(getActivity(), R.string.request_time_out, Toast.LENGTH_LONG).show();

        }

        @Override
        public void OnSuccess(int RequestCode, String content) {
            scrollView.onRefreshComplete();
            Log.i("Tag", content);
            closeProgressDlg();
            switch (RequestCode) {
                case REQUEST_USER_INFO:
                    try {
                        // data is replaced only if parsing returns. When it throws, the previous
                        // profile stays cached and isLoaded is left unchanged.
                        data = DataParser.getUserInfoExtra(content);
                        // The bind prompt appears only when neither the phone nor the email is
                        // verified. One verification of either kind is enough to hide it.
                        if (!data.CellPhoneVerification && !data.EmailVerification) {// 显示绑定手机或邮箱提示
                            layoutBindEmailOrMobile.setVisibility(View.VISIBLE);
                        } else {
                            layoutBindEmailOrMobile.setVisibility(View.GONE);
                        }
                        userNameTextView.setText(data.RealName);
                        gradeTextView.setText(data.GradeName);
                        pointsTextView.setText("积分：" + data.Points);
                        // The badge on the comment view shows the pending-payment count. For
                        // example, "3" shows the badge with that text, while "" or "0" hides it.
                        if (data.WaitPayCount.length() > 0 && !"0".equals(data.WaitPayCount)) {
                            waitForCommentCountTextView.setText(data.WaitPayCount);
                            waitForCommentCountTextView.setVisibility(View.VISIBLE);
                        } else {
                            waitForCommentCountTextView.setVisibility(View.INVISIBLE);
                        }
                        userCouponsCountTextView.setText("你有" + data.couponsCount + "张优惠劵可用");
                        if (data.IsOpenBalance) {
                            userImprestTextView.setText("￥" + data.Balance);
                        } else {
                            userImprestTextView.setText("您还未开启预付款账号");
                        }

                        // A count of zero or less clears the line, and any positive count, for
                        // example 2, is written into the joined-groups text.
                        if (data.FightGroupActiveNumber <= 0) {
                            tvGroupCount.setText("");
                        } else {
                            tvGroupCount.setText("已参加" + data.FightGroupActiveNumber + "个火拼团");
                        }

                        // The same placeholder is used for an empty URI, while loading and on
                        // failure, and downloaded avatars are cached on disk.
                        DisplayImageOptions option = new DisplayImageOptions.Builder() // 加载图片时的图片
                                .showImageForEmptyUri(R.drawable.default_avatar1) // 没有图片资源时的默认图片
                                .showImageOnLoading(R.drawable.default_avatar1).showImageOnFail(R.drawable.default_avatar1)
                                .cacheOnDisc(true) // 设定缓存
                                .build();


                        // Same show-or-hide rule as in onShow. Here it is applied with the freshly
                        // parsed flag, and the pulse sequence continues from the current showTime
                        // instead of resetting it.
                        if (data.EnableAppShake) {
                            giftImageView.setVisibility(View.VISIBLE);
                            myHandler.sendEmptyMessage(1);
                        } else {
                            giftImageView.clearAnimation();
                            giftImageView.setVisibility(View.INVISIBLE);
                        }
                        imageLoader.displayImage(data.picture, userPicture, option);
                        // Set only after every widget has been filled, so an exception above
                        // leaves isLoaded false and the next onShow tries again.
                        isLoaded = true;
                        showUser();
                    } catch (HiDataException e) {
                        Toast.makeText(getActivity(), e.Message, Toast.LENGTH_LONG).show();
                        // For error code 107 the session is treated as ended. The token and member
                        // info are reset, subscribers are told about the logout, and onShow
                        // redraws the tab with the reset state.
                        if (e.ErrorCode == 107) {
                            Preferences.setAccessToken(AppUtils.DEFAULT_ACCESS_TOKEN);
                            Preferences.setMemberinfo(null);
                            eventBus.post(new LoginStatusChangedEvent(false));
                            isLoaded = false;
                            onShow();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                    break;
                // Resets the stored session in the same way as the error 107 branch, but without
                // calling onShow.
                case REQUEST_USER_LOGOUT:
                    try {
                        Preferences.setAccessToken(AppUtils.DEFAULT_ACCESS_TOKEN);
                        Preferences.setMemberinfo(null);
                        eventBus.post(new LoginStatusChangedEvent(false));
                        isLoaded = false;
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                    break;
            }
        }

        // Network or server failures show the message from HttpUtil and leave the cached profile
        // and isLoaded untouched.
        @Override
        public void OnError(int RequestCode, int ErrorCode, String ErrorMsg) {
            scrollView.onRefreshComplete();
            closeProgressDlg();
            Toast.makeText(getActivity(), ErrorMsg, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Counts heartbeat pulses for the current sequence. onShow resets it to 0 and the handler
     * increments it up to 4.
     */
    private int showTime = 0;
    // 动画
    private Handler myHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    playHeartbeatAnimation();
                    if (showTime < 4) {
                        myHandler.sendEmptyMessageDelayed(1, 1000);
                        showTime++;
                    } else {
                        myHandler.sendEmptyMessageDelayed(2, 1000);
                    }
                    break;
                case 2:
                    hideAnimation();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tab_user_center, container, false);
        userNameTextView = (TextView) v.findViewById(R.id.nameTextView);
        userNameTextView.setOnClickListener(onClickListener);
        waitForCommentCountTextView = (TextView) v.findViewById(R.id.waittingForCommentCountTextView);
        userImprestTextView = (TextView) v.findViewById(R.id.userImprestTextView);
        gradeTextView = (TextView) v.findViewById(R.id.gradeTextView);
        pointsTextView = (TextView) v.findViewById(R.id.pointsTextView);
        tvGroupCount = (TextView) v.findViewById(R.id.myHotGroupText);
        pointsTextView.setOnClickListener(onClickListener);
        userPicture = (RoundedImageView) v.findViewById(R.id.imgAvatar);
        messageImageView = (ImageView) v.findViewById(R.id.messageImageView);
        layoutBindEmailOrMobile = (LinearLayout) v.findViewById(R.id.layout_bind_email_or_mobile);
        layoutBindEmailOrMobile.setOnClickListener(onClickListener);
        messageImageView.setOnClickListener(onClickListener);
        userPicture.setOnClickListener(onClickListener);
        userCouponsCountTextView = (TextView) v.findViewById(R.id.userCouponsCountTextView);
        giftImageView = (ImageView) v.findViewById(R.id.giftImageView);
        giftImageView.setOnClickListener(onClickListener);
        lyLoading = v.findViewById(R.id.lyLoading);
        lyLoading.setVisibility(View.INVISIBLE);
        v.findViewById(R.id.waittingForPayView).setOnClickListener(onClickListener);
        v.findViewById(R.id.waittingForSendView).setOnClickListener(onClickListener);
        v.findViewById(R.id.waittingForReceiveView).setOnClickListener(onClickListener);
        v.findViewById(R.id.waittingForCommentView).setOnClickListener(onClickListener);
        v.findViewById(R.id.img_warning_close).setOnClickListener(onClickListener);
        v.findViewById(R.id.myCouponsView).setOnClickListener(onClickListener);
        v.findViewById(R.id.myCashTicketView).setOnClickListener(onClickListener);
        v.findViewById(R.id.myRefundApplyView).setOnClickListener(onClickListener);
        v.findViewById(R.id.myReturnApplyView).setOnClickListener(onClickListener);
        v.findViewById(R.id.myFavoriteView).setOnClickListener(onClickListener);
        v.findViewById(R.id.myConsultView).setOnClickListener(onClickListener);
        v.findViewById(R.id.myProfileView).setOnClickListener(onClickListener);
        v.findViewById(R.id.myImprestAccountView).setOnClickListener(onClickListener);
        v.findViewById(R.id.myCanvasserView).setOnClickListener(onClickListener);
        v.findViewById(R.id.myAddressView).setOnClickListener(onClickListener);
        v.findViewById(R.id.aboutView).setOnClickListener(onClickListener);
        v.findViewById(R.id.myCustomerServiceView).setOnClickListener(onClickListener);
        v.findViewById(R.id.myAccountView).setOnClickListener(onClickListener);
        v.findViewById(R.id.myHotGroupView).setOnClickListener(onClickListener);
        // The service button is hidden when the feature is off, but its listener is still
        // attached.
        if (!Preferences.isSupportMQServcie()) {
            v.findViewById(R.id.img_mq_service).setVisibility(View.GONE);
        }
        v.findViewById(R.id.img_mq_service).setOnClickListener(onClickListener);
        exitButton = (Button) v.findViewById(R.id.btnExitApp);
        exitButton.setOnClickListener(onClickListener);
        // whorlView is looked up inside the overlay, not in the root view.
        if (lyLoading != null)
            whorlView = (WhorlView) lyLoading.findViewById(R.id.whorl2);
        http = new HttpUtil(getActivity(), httpListener);


        scrollView = (ZoomHeaderScrollView) v.findViewById(R.id.pull_refresh_scrollview);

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
            public void onScroll(ViewGroup view, int l, int t, int oldl, int oldt) {

            }

            // Pull-to-refresh always updates the bell. For a guest it ends the refresh at once
            // because no request is made. Otherwise the refresh indicator is cleared by whichever
            // httpListener callback answers getData.
            @Override
            public void onRefresh() {
                updateMessageImageView();
                if (!AppUtils.IsValidAccessToken()) {
                    showToast(R.string.toast_login_prompts);
                    scrollView.onRefreshComplete();
                } else {
                    getData();
                }
            }

            @Override
            public void onBottom(int t) {

            }
        });
        onShow();
        updateMessageImageView();
        return v;
    }

    // 渐渐放大然后缩小
    private void playHeartbeatAnimation() {

        AnimationSet animationSet = new AnimationSet(true);
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 1.5f, 1f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0.4f);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);

        animationSet.setDuration(200);
        animationSet.setInterpolator(new AccelerateInterpolator());
        animationSet.setFillAfter(true);
        animationSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            // The return set reverses both values over 600 ms with deceleration. fillAfter is
            // false, so the icon ends at its normal size and opacity.
            @Override
            public void onAnimationEnd(Animation animation) {
                AnimationSet animationSet = new AnimationSet(true);
                ScaleAnimation scaleAnimation = new ScaleAnimation(1.5f, 1f, 1.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                AlphaAnimation alphaAnimation = new AlphaAnimation(0.4f, 1f);
                animationSet.addAnimation(scaleAnimation);
                animationSet.addAnimation(alphaAnimation);

                animationSet.setDuration(600);
                animationSet.setInterpolator(new DecelerateInterpolator());
                animationSet.setFillAfter(false);
                giftImageView.startAnimation(animationSet);

            }
        });
        giftImageView.startAnimation(animationSet);

    }

    /**
     * Moves the icon horizontally by 60 percent of its own width over 500 ms and keeps it there
     * through fillAfter. For a 100 px wide icon it ends 60 px to the right, still partly visible.
     * It stays shifted until onShow clears the animation or a new pulse replaces it.
     */
    private void hideAnimation() {
        TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF,
                0.6f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(500);
        animation.setFillAfter(true);
        animation.setInterpolator(new DecelerateInterpolator());
        giftImageView.startAnimation(animation);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            updateMessageImageView();
        }
        super.onHiddenChanged(hidden);
    }
}
