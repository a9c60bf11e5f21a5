/*
 * Drives the member sign-in screen: password login, registration by phone or email, and sign-in
 * through the WEIXIN, SINA or QQ social SDK, all on one screen that switches between a login, a
 * register and a binder panel. The open* methods authorize with a provider, then fetch its profile
 * and store the provider identity in shared fields, which oauthLogin, oauthBindLogin and
 * oauthRegister later send to the server. Every server request goes through the one HttpUtil built
 * in initData and is tagged with a request code. Its listener either reports the verify-code reply
 * or parses a user, stores it in Preferences, posts LoginStatusChangedEvent and finishes. A login
 * reply with error code 104 opens the binder panel, so that user can link the provider account to
 * an existing one or register a new account from it.
 */
package com.evtavio.mobile.ui.activities.user;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.data.DataParser;
import com.evtavio.mobile.entities.UserInfoVo;
import com.evtavio.mobile.events.LoginStatusChangedEvent;
import com.evtavio.mobile.exceptions.HiDataException;
import com.evtavio.mobile.ui.comm.BaseActivity;
import com.evtavio.mobile.utils.HttpUtil;
import com.evtavio.mobile.utils.StringUtil;
import com.evtavio.ysc.i5cc.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 会员登录界面
 */
public class UserLoginActivity extends BaseActivity implements TextView.OnEditorActionListener {

    /**
     * Request codes passed to http.post and handed back as RequestCode, so OnSuccess can tell the
     * verify-code reply (102) apart from login (100) and register (101) replies, which are both
     * parsed as user info.
     */
    private static int REQUEST_LOGIN = 100;
    private static int REQUEST_REGISTER = 101;
    private static int REQUEST_SEND_VERIFY_CODE = 102;
    /**
     * The one HTTP helper, created in initData. Every request method uses it, so those methods
     * depend on initData having already run.
     */
    private HttpUtil http;
    /**
     * The three panels sharing the screen. The otherTextView case in onClick decides which panel
     * to show next by checking which of these is VISIBLE.
     */
    private View lyLogin, lyRegister, lyBinder;
    /**
     * Panel treated as shown. changeView stores the target here as soon as the fade starts, not
     * when it ends.
     */
    private View currentShowView;
    private ImageLoader imageLoader;
    private DisplayImageOptions option;

    /**
     * Tabs of the register panel: left means phone registration, right means email registration
     * (see showReg).
     */
    private RadioButton regTabLeftButton;
    private RadioButton regTabRightButton;


    private ImageView avatarImageView;
    /**
     * Profile and identity from the latest successful provider callback. They are kept until the
     * next callback overwrites them, and the three oauth* request methods send them.
     */
    private String nickNameString, avatarString, thirdLoginUidString, thirdUnionIDString;

    /**
     * Process-wide default bus. A successful login or register posts LoginStatusChangedEvent(true)
     * to it.
     */
    private EventBus eventBus = EventBus.getDefault();
    /**
     * Intent extra read in initData. The int value 1 opens the register panel on the phone tab;
     * any other value, or no extra (default 0), leaves the login panel showing.
     */
    public static final String INTENT_PARAM_TYPE = "open_type";

    /**
     * Providers the screen can sign in with. name() of the chosen constant is sent to the server
     * as the oauthType parameter.
     */
    public enum OAuthType {

        WEIXIN, SINA, QQ;

        /**
         * Maps each constant's toString (its name, since toString is not overridden) to the
         * constant. It is filled once in the static block.
         */
        private static final Map<String, OAuthType> stringToEnum = new HashMap<String, OAuthType>();

        static {
            for (OAuthType type : values()) {
                stringToEnum.put(type.toString(), type);
            }
        }

        /**
         * Case-sensitive lookup: "QQ" gives QQ, while "qq" or an unknown string gives null.
         */
        public static OAuthType fromString(String symbol) {
            return stringToEnum.get(symbol);
        }

    }

    /**
     * Set only inside a provider's profile callback, right before oauthLogin. oauthLogin,
     * oauthBindLogin and oauthRegister all call oAuthType.name(), so they need it set by an
     * earlier provider sign-in.
     */
    private OAuthType oAuthType;

    /**
     * Social service looked up by its descriptor string. All three open* methods and
     * onActivityResult share it, so SSO handlers set on its config are the ones onActivityResult
     * finds.
     */
    private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);
    }

    /**
     * One click handler for every view registered in initViews, dispatched by view id.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.getVerifyCodeButton:
                sendVerifyCode();
                break;
            case R.id.btnLogin:
                login();
                break;
            case R.id.btnBinder:
                oauthBindLogin();
                break;
            case R.id.btnAutoBinder:
                oauthRegister();
                break;
            case R.id.regTabLeftButton:
                showReg(1);
                break;
            case R.id.regTabRightButton:
                showReg(2);
                break;
            case R.id.btnRegister:
                register();
                break;
            case R.id.otherTextView:
                // Cycles panels: login goes to register (phone tab), register goes to login,
                // binder goes to register. Checks run in this order, so while a fade leaves two
                // panels visible, the first match wins.
                if (lyLogin.getVisibility() == View.VISIBLE) {
                    showReg(1);
                } else if (lyRegister.getVisibility() == View.VISIBLE) {
                    showLogin();
                } else if (lyBinder.getVisibility() == View.VISIBLE) {
                    showReg(1);
                }
                break;

            case R.id.showPwdImageView:
                EditText pwdEditText = (EditText) findViewById(R.id.etPassWord);
                CheckBox checkBox = (CheckBox) v;

                // Swaps the password field between visible and hidden text. Changing the input
                // type can move the cursor, so the selection is put back at the end of the text.
                if (checkBox.isChecked())
                    pwdEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                else
                    pwdEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                Editable editable = pwdEditText.getText();
                Selection.setSelection(editable, editable.length());

                break;

            case R.id.forgotPwdTextView:
                forgotPwd();
                break;

            case R.id.wxLoginImageView:
                openWx();
                break;

            case R.id.sinaLoginImageView:
                openSina();
                break;

            case R.id.qqLoginImageView:
                openQQ();
                break;
        }
    }

    /**
     * Opens the account-identification step of password recovery without waiting for a result;
     * this screen stays open underneath.
     */
    private void forgotPwd() {
        Intent intent = new Intent(this, ForgotPwdForIdentifyAccountActivity.class);
        startActivity(intent);
    }

    /**
     * Shows the progress dialog, then authorizes with QQ. On success it reads the openid from the
     * auth bundle and fetches the profile. Only a status 200 with a non-null map leads to
     * oauthLogin; error, cancel or any other status closes the dialog.
     */
    private void openQQ() {
        showProgressDlg();
        mController.doOauthVerify(mContext, SHARE_MEDIA.QQ, new SocializeListeners.UMAuthListener() {

            @Override
            public void onStart(SHARE_MEDIA platform) {
                Toast.makeText(mContext, R.string.toast_auth_start, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(SocializeException e, SHARE_MEDIA platform) {
                Toast.makeText(mContext, R.string.toast_auth_error, Toast.LENGTH_SHORT).show();
                closeProgressDlg();
            }

            @Override
            public void onComplete(Bundle value, SHARE_MEDIA platform) {

                Toast.makeText(mContext, R.string.toast_auth_complate, Toast.LENGTH_SHORT).show();

                // For QQ the uid comes from the authorization bundle, not from the profile map as
                // it does for WEIXIN and SINA.
                thirdLoginUidString = value.getString("openid").toString();
                mController.getPlatformInfo(UserLoginActivity.this, SHARE_MEDIA.QQ, new SocializeListeners.UMDataListener() {

                    @Override
                    public void onStart() {
                        Toast.makeText(UserLoginActivity.this, R.string.toast_auth_get_auth, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete(int status, Map<String, Object> info) {
                        if (status == 200 && info != null) {
                            oAuthType = OAuthType.QQ;
                            // QQ supplies no union id here. Clearing it keeps a value left from an
                            // earlier WEIXIN sign-in from being sent.
                            thirdUnionIDString = null;
                            // Profile keys differ by provider: QQ and SINA use screen_name and
                            // profile_image_url.
                            nickNameString = info.get("screen_name").toString();
                            avatarString = info.get("profile_image_url").toString();
                            oauthLogin();

                        } else {
                            Log.d("TestData", "发生错误：" + status);
                            closeProgressDlg();
                        }
                    }
                });
            }


            @Override
            public void onCancel(SHARE_MEDIA platform) {
                Toast.makeText(mContext, R.string.toast_auth_cancel, Toast.LENGTH_SHORT).show();
                closeProgressDlg();
            }
        });
    }

    /**
     * Authorizes with WEIXIN. Here the progress dialog appears only after authorization completes,
     * and all four identity values (nickname, avatar, openid, unionid) come from the profile map.
     */
    private void openWx() {
        mController.doOauthVerify(mContext, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMAuthListener() {

            @Override
            public void onStart(SHARE_MEDIA platform) {
                Toast.makeText(mContext, R.string.toast_auth_start, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(SocializeException e, SHARE_MEDIA platform) {
                Toast.makeText(mContext, R.string.toast_auth_error, Toast.LENGTH_SHORT).show();
                closeProgressDlg();
            }

            @Override
            public void onComplete(Bundle value, SHARE_MEDIA platform) {
                showProgressDlg();
                Toast.makeText(mContext, R.string.toast_auth_complate, Toast.LENGTH_SHORT).show();

                mController.getPlatformInfo(UserLoginActivity.this, SHARE_MEDIA.WEIXIN, new SocializeListeners.UMDataListener() {

                    @Override
                    public void onStart() {
                        Toast.makeText(UserLoginActivity.this, R.string.toast_auth_get_auth, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onComplete(int status, Map<String, Object> info) {
                        // Status 200 with a map stores the WEIXIN identity, including its unionid,
                        // and tries a provider-only login. Any other result logs the status and
                        // closes the dialog.
                        if (status == 200 && info != null) {
                            oAuthType = OAuthType.WEIXIN;
                            nickNameString = info.get("nickname").toString();
                            avatarString = info.get("headimgurl").toString();
                            thirdLoginUidString = info.get("openid").toString();
                            thirdUnionIDString = info.get("unionid").toString();
                            oauthLogin();

                        } else {
                            Log.d("TestData", "发生错误：" + status);
                            closeProgressDlg();
                        }
                    }
                });

            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                Toast.makeText(mContext, R.string.toast_auth_cancel, Toast.LENGTH_SHORT).show();
                closeProgressDlg();
            }

        });
    }

    /**
     * Authorizes with SINA. The authorization counts only if the bundle is non-null and carries a
     * non-empty uid. The uid that is sent is then taken again from the profile map, not from the
     * bundle.
     */
    private void openSina() {

        showProgressDlg();
        mController.doOauthVerify(UserLoginActivity.this, SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener() {

            @Override
            public void onStart(SHARE_MEDIA platform) {

            }

            @Override
            public void onError(SocializeException e, SHARE_MEDIA platform) {
                Toast.makeText(mContext, R.string.toast_auth_error, Toast.LENGTH_SHORT).show();
                closeProgressDlg();
            }

            @Override
            public void onComplete(Bundle value, SHARE_MEDIA platform) {
                // A missing bundle or an empty uid is reported as failed authorization, and no
                // profile request is made.
                if (value != null && !TextUtils.isEmpty(value.getString("uid"))) {

                    mController.getPlatformInfo(UserLoginActivity.this, SHARE_MEDIA.SINA, new SocializeListeners.UMDataListener() {

                        @Override
                        public void onStart() {
                            Toast.makeText(UserLoginActivity.this, R.string.toast_auth_get_auth, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onComplete(int status, Map<String, Object> info) {
                            if (status == 200 && info != null) {
                                oAuthType = OAuthType.SINA;
                                thirdUnionIDString = null;
                                nickNameString = info.get("screen_name").toString();
                                avatarString = info.get("profile_image_url").toString();
                                thirdLoginUidString = info.get("uid").toString();
                                oauthLogin();
                            } else {
                                Log.d("TestData", "发生错误：" + status);
                                closeProgressDlg();
                            }
                        }
                    });
                } else {
                    Toast.makeText(UserLoginActivity.this, R.string.toast_auth_failed, Toast.LENGTH_SHORT).show();
                    closeProgressDlg();
                }
            }

            // Cancelling SINA closes the dialog without the toast the other providers show.
            @Override
            public void onCancel(SHARE_MEDIA platform) {
                closeProgressDlg();
            }
        });

    }

    /**
     * Hands activity results to the SDK's SSO handler registered for that request code, so a
     * provider sign-in that returned through another activity can finish. Codes with no registered
     * handler are ignored here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Reached from OnSuccess when a login reply fails with code 104. Shows the provider avatar
     * from avatarString in the binder panel and fades to that panel, whose otherTextView then
     * offers registration.
     */
    private void showBinder() {
        // Title部分
        ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.code_user_login_binder));
        setTitle(getString(R.string.code_user_login_binder));
        ((TextView) findViewById(R.id.otherTextView)).setText(getString(R.string.register));

        imageLoader.displayImage(avatarString, avatarImageView, option);

        changeView(currentShowView, lyBinder);
    }

    /**
     * Argument 1 selects the phone tab; any other value selects the email tab. register() later
     * picks phone or email mode from regPhoneView's visibility, so these settings decide which
     * fields it validates.
     */
    private void showReg(int type) {
        if (type == 1) {

            regTabLeftButton.setChecked(true);
            regTabRightButton.setChecked(false);
            findViewById(R.id.regPhoneView).setVisibility(View.VISIBLE);
            findViewById(R.id.regMailView).setVisibility(View.GONE);

        } else {
            regTabLeftButton.setChecked(false);
            regTabRightButton.setChecked(true);
            findViewById(R.id.regPhoneView).setVisibility(View.GONE);
            findViewById(R.id.regMailView).setVisibility(View.VISIBLE);
        }
        // Title部分
        ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.register));
        ((TextView) findViewById(R.id.otherTextView)).setText(getString(R.string.login));
        setTitle(getString(R.string.register));

        changeView(currentShowView, lyRegister);
    }

    /**
     * Restores the login titles and fades back to the login panel from whichever panel is current.
     */
    private void showLogin() {
        setTitle(getString(R.string.login));
        ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.login));
        ((TextView) findViewById(R.id.otherTextView)).setText(getString(R.string.register));
        changeView(currentShowView, lyLogin);
    }

    /**
     * Fades fromView from full to 30% opacity over 500 ms, hides it, then posts SwapViews to fade
     * toView from 30% back to full. Switching to the panel already shown fades it out and back in.
     */
    private void changeView(View fromView, View toView) {
        AlphaAnimation anim = new AlphaAnimation(1.0F, 0.3f);
        anim.setDuration(500);
        anim.setAnimationListener(new AlphaAnimation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fromView.setVisibility(View.INVISIBLE);
                // Posting to toView's queue runs the fade-in on the UI thread after this animation
                // callback has returned.
                toView.post(new SwapViews(toView));
            }

        });
        fromView.startAnimation(anim);
        currentShowView = toView;
    }

    /**
     * Runnable that makes its view visible and fades it in. It is created only by changeView.
     */
    private final class SwapViews implements Runnable {

        private final View sender;

        public SwapViews(View view) {
            sender = view;
        }

        @Override
        public void run() {
            sender.setVisibility(View.VISIBLE);

            AlphaAnimation anim = new AlphaAnimation(0.3f, 1.0F);
            // Keeps the view at full opacity after the animation ends instead of snapping back.
            anim.setFillAfter(true);
            anim.setDuration(500);
            sender.startAnimation(anim);
        }
    }

    /**
     * Tries to log in with only the provider identity, without username or password. The reply
     * comes back as REQUEST_LOGIN, so an error code 104 there switches to the binder panel.
     */
    private void oauthLogin() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.etPassWord)).getWindowToken(), 0);

        String url = app.getAppConfig().RestfulServer + "/AppShop/AppShopHandler.ashx?action=login";
        Map<String, String> params = new HashMap<String, String>();
        params.put("oauthType", oAuthType.name());
        params.put("oauthOpenId", thirdLoginUidString);
        params.put("UnionID",thirdUnionIDString);

        http.post(url, REQUEST_LOGIN, params);
        showProgressDlg();
    }

    // 发送短信
    private void sendVerifyCode() {
  
        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.etRegPhone)).getWindowToken(), 0);

        String strPhone = ((EditText) findViewById(R.id.etRegPhone)).getText().toString().trim();
        if (strPhone.isEmpty()) {
            ((EditText) findViewById(R.id.etRegPhone)).setError(getString(R.string.code_user_login_phone_error));
            return;
        }
        // The phone goes in the query string percent-encoded, so characters such as '+' or a space
        // arrive intact. The request carries no body parameters.
        String url = app.getAppConfig().RestfulServer + "/AppShop/AppShopHandler.ashx?action=SendVerifyCode&Phone=" + Uri.encode(strPhone);
        http.post(url, REQUEST_SEND_VERIFY_CODE, null);
        showProgressDlg();
    }

    // 登录
    private void login() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.etPassWord)).getWindowToken(), 0);

        String strUserName = ((EditText) findViewById(R.id.etUserName)).getText().toString().trim();
        String strUserPwd = ((EditText) findViewById(R.id.etPassWord)).getText().toString().trim();
        if (strUserName.isEmpty()) {
            ((EditText) findViewById(R.id.etUserName)).setError(getString(R.string.code_user_login_name_error));
            return;
        }
        if (strUserPwd.isEmpty()) {
            ((EditText) findViewById(R.id.etPassWord)).setError(getString(R.string.code_user_login_pwd_error));
            return;
        }

        String url = app.getAppConfig().RestfulServer + "/AppShop/AppShopHandler.ashx?action=login";
        Map<String, String> params = new HashMap<String, String>();
        params.put("userName", strUserName);
        params.put("password", strUserPwd);
        http.post(url, REQUEST_LOGIN, params);
        showProgressDlg();
    }

    /**
     * Binder panel login: sends an existing account's credentials together with the stored
     * provider identity and profile, so the server can link them. It uses the login action and
     * REQUEST_LOGIN, so success is handled like any login.
     */
    private void oauthBindLogin() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.etPassWord)).getWindowToken(), 0);

        String strUserName = ((EditText) findViewById(R.id.etBinderUserName)).getText().toString().trim();
        String strUserPwd = ((EditText) findViewById(R.id.etBinderPassWord)).getText().toString().trim();
        if (strUserName.isEmpty()) {
            ((EditText) findViewById(R.id.etBinderUserName)).setError(getString(R.string.code_user_login_name_error));
            return;
        }
        if (strUserPwd.isEmpty()) {
            ((EditText) findViewById(R.id.etBinderPassWord)).setError(getString(R.string.code_user_login_pwd_error));
            return;
        }

        String url = app.getAppConfig().RestfulServer + "/AppShop/AppShopHandler.ashx?action=login";
        Map<String, String> params = new HashMap<String, String>();
        params.put("userName", strUserName);
        params.put("password", strUserPwd);
        params.put("oauthType", oAuthType.name());
        params.put("oauthOpenId", thirdLoginUidString);
        params.put("UnionID", thirdUnionIDString);
        params.put("oauthNickName", nickNameString);
        params.put("oauthAvatar", avatarString);

        http.post(url, REQUEST_LOGIN, params);
        showProgressDlg();
    }

    // 注册
    private void register() {

        String strUserName, strUserPwd, strUserPwdAgain, strCode;
        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);

        // 0:手机注册 1:邮箱注册
        int type;
        // The mode follows which register sub-view showReg left visible, not the radio buttons.
        if (findViewById(R.id.regPhoneView).getVisibility() == View.VISIBLE) {
            type = 0;
        } else {
            type = 1;
        }

        if (type == 0) {
            imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.etRegPassWord)).getWindowToken(), 0);
            strUserName = ((EditText) findViewById(R.id.etRegPhone)).getText().toString().trim();
            strUserPwd = ((EditText) findViewById(R.id.etRegPassWord)).getText().toString().trim();
            strUserPwdAgain = ((EditText) findViewById(R.id.etRegPassWordAgain)).getText().toString().trim();

            strCode = ((EditText) findViewById(R.id.etRegVerifyCode)).getText().toString().trim();

        } else {
            imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.etRegPassWord1)).getWindowToken(), 0);
            strUserName = ((EditText) findViewById(R.id.etRegMail)).getText().toString().trim();
            strUserPwd = ((EditText) findViewById(R.id.etRegPassWord1)).getText().toString().trim();
            strUserPwdAgain = ((EditText) findViewById(R.id.etRegPassWordAgain1)).getText().toString().trim();
            // Email mode has no code. An empty string keeps the later code check and the
            // verifyCode parameter limited to phone mode.
            strCode = "";
        }

        if (type == 0 && !StringUtil.isMobileNo(strUserName)) {
            EditText editText = (EditText) findViewById(R.id.etRegPhone);
            // Makes the field focusable before requesting focus, so focus and the error popup land
            // on it, including in touch mode.
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            editText.requestFocusFromTouch();
            editText.setError(getString(R.string.code_user_login_phone_error));
            return;
        }

        if (type == 1 && !StringUtil.isEmail(strUserName)) {
            EditText editText = (EditText) findViewById(R.id.etRegMail);
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            editText.requestFocusFromTouch();
            editText.setError(getString(R.string.code_user_login_email_error));
            return;
        }

        if (type == 0 && strCode.isEmpty()) {
            EditText editText = (EditText) findViewById(R.id.etRegVerifyCode);
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            editText.requestFocusFromTouch();
            editText.setError(getString(R.string.code_user_login_verify_code_error));
            return;
        }

        if (strUserPwd.isEmpty()) {
            EditText editText;
            if (type == 0) {
                editText = (EditText) findViewById(R.id.etRegPassWord);
            } else {
                editText = (EditText) findViewById(R.id.etRegPassWord1);
            }
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            editText.requestFocusFromTouch();
            editText.setError(getString(R.string.code_user_login_pwd_error));
            return;
        }

        // Compares the trimmed values. When both are empty, the earlier empty-password check has
        // already returned.
        if (!strUserPwdAgain.equals(strUserPwd)) {
            EditText editText;
            if (type == 0) {
                editText = (EditText) findViewById(R.id.etRegPassWordAgain);
            } else {
                editText = (EditText) findViewById(R.id.etRegPassWordAgain1);
            }
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.requestFocus();
            editText.requestFocusFromTouch();
            editText.setError(getString(R.string.code_user_login_pwd_error1));
            return;
        }
        String url = app.getAppConfig().RestfulServer + "/AppShop/AppShopHandler.ashx?action=regiester";
        Map<String, String> params = new HashMap<String, String>();
        params.put("userName", strUserName);
        params.put("password", strUserPwd);
        // Only phone registration sends the SMS code.
        if (type == 0)
            params.put("verifyCode", strCode);
        http.post(url, REQUEST_REGISTER, params);
        showProgressDlg();
    }

    // 第三方账号注册
    private void oauthRegister() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.etPassWord)).getWindowToken(), 0);

        String url = app.getAppConfig().RestfulServer + "/AppShop/AppShopHandler.ashx?action=regiester";
        Map<String, String> params = new HashMap<String, String>();
        params.put("oauthType", oAuthType.name());
        params.put("oauthOpenId", thirdLoginUidString);
        params.put("UnionID", thirdUnionIDString);
        params.put("oauthNickName", nickNameString);
        params.put("oauthAvatar", avatarString);

        http.post(url, REQUEST_REGISTER, params);
        showProgressDlg();
    }

    /**
     * Override of a BaseActivity hook. It finds the panels and sets the login panel as current, so
     * the first changeView fades from lyLogin. It also routes clicks to onClick.
     */
    @Override
    protected void initViews() {
        lyLogin = findViewById(R.id.lyLogin);
        lyRegister = findViewById(R.id.lyRegister);
        lyBinder = findViewById(R.id.lyBinder);
        currentShowView = lyLogin;

        findViewById(R.id.btnBinder).setOnClickListener(this);
        findViewById(R.id.btnAutoBinder).setOnClickListener(this);

        findViewById(R.id.btnLogin).setOnClickListener(this);
        findViewById(R.id.btnRegister).setOnClickListener(this);
        findViewById(R.id.imgBack).setOnClickListener(this);
        findViewById(R.id.showPwdImageView).setOnClickListener(this);
        findViewById(R.id.otherTextView).setOnClickListener(this);
        // The avatar is looked up inside the binder panel, where showBinder fills it.
        avatarImageView = (ImageView) lyBinder.findViewById(R.id.avatarImageView);

        findViewById(R.id.wxLoginImageView).setOnClickListener(this);
        findViewById(R.id.sinaLoginImageView).setOnClickListener(this);
        findViewById(R.id.qqLoginImageView).setOnClickListener(this);
        findViewById(R.id.getVerifyCodeButton).setOnClickListener(this);

        ((EditText) findViewById(R.id.etUserName)).setOnEditorActionListener(this);
        ((EditText) findViewById(R.id.etPassWord)).setOnEditorActionListener(this);

        ((EditText) findViewById(R.id.etRegPhone)).setOnEditorActionListener(this);
        ((EditText) findViewById(R.id.etRegPassWord)).setOnEditorActionListener(this);

        regTabLeftButton = (RadioButton) findViewById(R.id.regTabLeftButton);
        // Checks the phone tab, matching the phone sub-view that showReg(1) shows.
        regTabLeftButton.setChecked(true);
        regTabLeftButton.setOnClickListener(this);
        regTabRightButton = (RadioButton) findViewById(R.id.regTabRightButton);
        regTabRightButton.setOnClickListener(this);

        findViewById(R.id.forgotPwdTextView).setOnClickListener(this);
    }

    /**
     * Override of a BaseActivity hook. It builds the avatar display options (default_pic for
     * empty, loading and failed images, with disk caching) and registers the WEIXIN and QQ
     * handlers with the social SDK. It also sets the SINA SSO handler on the shared controller,
     * then creates the HTTP helper.
     */
    @Override
    protected void initData() {
        option = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.default_pic)
                .showImageOnLoading(R.drawable.default_pic)
                .showImageOnFail(R.drawable.default_pic).cacheOnDisc(true).build();

        imageLoader = ImageLoader.getInstance();

        // wx
        UMWXHandler wxHandler = new UMWXHandler(this, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
        wxHandler.addToSocialSDK();

        // qq
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(this, "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
        qqSsoHandler.addToSocialSDK();

        // sina
        mController.getConfig().setSsoHandler(new SinaSsoHandler());

        // All three listener callbacks close the progress dialog that every request method opened.
        http = new HttpUtil(mContext, new HttpUtil.HttpEventListener() {

            @Override
            public void OnTimeOut(int RequestCode) {
                showToast(R.string.oper_time_out);
                closeProgressDlg();
            }

            @Override
            public void OnSuccess(int RequestCode, String content) {
                closeProgressDlg();
                // Verify-code replies are a JSON object whose trimmed "status" is compared
                // case-insensitively with "true". Otherwise its "msg" is shown, and a
                // JSONException is only printed.
                if (RequestCode == REQUEST_SEND_VERIFY_CODE) {
                    JSONTokener parser = new JSONTokener(content);
                    try {
                        JSONObject json = (JSONObject) parser.nextValue();
                        if (json.getString("status").trim().equalsIgnoreCase("true")) {
                            showToast(R.string.toast_reg_send_verify_code_success);
                        } else {
                            showToast(json.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // Login and register replies both land here. A parsed user is stored as
                        // member info, its SessionToken becomes the access token, the cert count
                        // resets to 0, RESULT_OK is set, the event is posted and the screen
                        // closes.
                        UserInfoVo user = DataParser.getUserInfo(content);

                        Preferences.setMemberinfo(user);
                        Preferences.setAccessToken(user.SessionToken);

                        showToast(R.string.login_success);

                        setResult(Activity.RESULT_OK);

                        Preferences.setCertCount(0);
                        eventBus.post(new LoginStatusChangedEvent(true));

                        finish();
                    } catch (HiDataException ex) {
                        // Only a login reply with error code 104 opens the binder panel. Any other
                        // HiDataException, including code 104 on a register reply, shows its
                        // message.
                        if (RequestCode == REQUEST_LOGIN && ex.ErrorCode == 104) {
                            showBinder();

                        } else {
                            showToast(ex.Message);
                        }
                    } catch (Exception e) {
                        showToast(e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            // Transport errors show the helper's message; they do not change the panel.
            @Override
            public void OnError(int RequestCode, int ErrorCode, String ErrorMsg) {
                showToast(ErrorMsg);
                closeProgressDlg();
            }
        });

        // Read after the listeners are set up, so the register panel can be opened on start when
        // the extra is 1.
        int type = getIntent().getIntExtra(INTENT_PARAM_TYPE, 0);
        if (type == 1) {
            showReg(1);
        }
    }

    /**
     * Consumes only IME_ACTION_SEND by calling login(). Returning false for other actions lets the
     * field's default handling run.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEND) {
            login();
            return true;
        }
        return false;
    }
}
