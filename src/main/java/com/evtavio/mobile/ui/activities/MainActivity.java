/*
 * Hosts a four-tab bottom bar that switches fragments by tag, and keeps a cert-count badge in step
 * with event-bus posts. onCreate builds views, then initData registers on the default EventBus,
 * hands the activity to the application and loads the tab resources, and a broadcast receiver is
 * registered last; onDestroy undoes both registrations. Tab choices come from onClick, or from an
 * index stored by preChangeTabs and applied in onResume, and go into changeTabs, which adds each
 * fragment once and afterwards only hides and shows. JPush alias and tags are set from the stored
 * member info at start and on each login change, with a delayed retry on result code 6002.
 */
package com.evtavio.mobile.ui.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.evtavio.mobile.app.ExitApplication;
import com.evtavio.mobile.app.HiApplication;
import com.evtavio.mobile.app.Preferences;
import com.evtavio.mobile.entities.UserInfoVo;
import com.evtavio.mobile.events.CertChangeEvent;
import com.evtavio.mobile.events.LoginStatusChangedEvent;
import com.evtavio.mobile.ui.activities.user.UserLoginActivity;
import com.evtavio.mobile.ui.comm.BaseFragMent;
import com.evtavio.mobile.utils.AppUtils;
import com.evtavio.mobile.widgets.BadgeView;
import com.evtavio.ysc.i5cc.R;

import de.greenrobot.event.EventBus;

import java.util.LinkedHashSet;
import java.util.Set;

@SuppressLint("NewApi")
public class MainActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Fragment tags indexed by tab position 0-3; their order must match tabButtons and
	 * tabImageRes.
	 */
	private static final String[] FRAGMENT_TAGS = { "page1", "page2", "page3", "page4" };
	/**
	 * Eight drawables: entries 0-3 are each tab's normal image and entries 4-7 its selected image,
	 * so selected tab i uses entry i + 4.
	 */
	private int[] tabImageRes;
	private int[] tabButtons;
	/**
	 * Index of the shown tab, -1 until the first changeTabs call; onResume reads -1 as a signal to
	 * open tab 0.
	 */
	private int currentTabIndex = -1;
	/**
	 * Tab requested through preChangeTabs and applied on the next onResume; -1 means none is
	 * pending.
	 */
	private int preChangeIndex = -1;

	protected ProgressDialog progressDialog;
	private BaseFragMent mFragment;
	private BadgeView certCountBadgeView;
	private EventBus eventBus;
	
	/**
	 * Static, so it can be read without an instance; true between onResume and onPause.
	 */
	public static boolean isForeground = false;
	public static final String MESSAGE_RECEIVED_ACTION = "com.evtavio.mobile.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	
	public static final String INTENT_INIT_TAB="init_tab";
	/**
	 * Handler message code that triggers a retry of setAliasAndTag.
	 */
	public static final int MSG_SEND_PUSH_ALIAS_AND_TAG=1001;
	public static final String TAG = "Main";
	private MessageReceiver mMessageReceiver;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which throws otherwise.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		// initViews must run before initData, because initData writes to the badge view that
		// initViews looks up.
		initViews();
		initData();
		registerMessageReceiver();
	}

	@SuppressWarnings("deprecation")
	protected void initViews() {
		findViewById(R.id.index_nav_btn_01).setOnClickListener(this);
		findViewById(R.id.index_nav_btn_02).setOnClickListener(this);
		findViewById(R.id.index_nav_btn_03).setOnClickListener(this);
		findViewById(R.id.index_nav_btn_04).setOnClickListener(this);

		certCountBadgeView = (BadgeView) findViewById(R.id.certProductCountTextView);
		// The badge starts hidden; it is revealed only for a count above zero.
		certCountBadgeView.setVisibility(View.INVISIBLE);
	}

	@SuppressLint("NewApi")
	protected void initData() {
		setAliasAndTag();
		
		eventBus = EventBus.getDefault();
		// Registration makes EventBus deliver posts to the onEvent methods; onDestroy unregisters.
		eventBus.register(this);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(getString(R.string.dialog_title_waitting));
		progressDialog.setMessage(getString(R.string.dialog_content_waitting));
		progressDialog.setIndeterminate(false);
		// Not cancelable, so only closeProgressDlg dismisses it.
		progressDialog.setCancelable(false);
		HiApplication application = (HiApplication) getApplication();
		application.setMain(this);

		tabImageRes = new int[8];
		tabImageRes[0] = R.drawable.btn_index_01;
		tabImageRes[1] = R.drawable.btn_index_02;
		tabImageRes[2] = R.drawable.btn_index_03;
		tabImageRes[3] = R.drawable.btn_index_04;
		tabImageRes[4] = R.drawable.btn_index_01_d;
		tabImageRes[5] = R.drawable.btn_index_02_d;
		tabImageRes[6] = R.drawable.btn_index_03_d;
		tabImageRes[7] = R.drawable.btn_index_04_d;

		tabButtons = new int[4];
		tabButtons[0] = R.id.index_nav_btn_01;
		tabButtons[1] = R.id.index_nav_btn_02;
		tabButtons[2] = R.id.index_nav_btn_03;
		tabButtons[3] = R.id.index_nav_btn_04;

		// Shown from the stored count only with a valid token and a count above zero; for example,
		// 3 shows "3" and 0 leaves it hidden.
		if (AppUtils.IsValidAccessToken() && Preferences.getCertCount() > 0) {
			certCountBadgeView.setVisibility(View.VISIBLE);
			certCountBadgeView.setText("" + Preferences.getCertCount());
		}
	}

	/**
	 * Synchronized on this activity together with closeProgressDlg; a call while the dialog is
	 * showing does nothing.
	 */
	protected synchronized void showProgressDlg() {
		if (progressDialog.isShowing()) {
			return;// 对话框显示中
		}
		progressDialog.show();
	}

	protected synchronized void closeProgressDlg() {
		// Returns quietly if called before initData has created the dialog.
		if (progressDialog == null)
			return;
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;
		// Only the back key's down event is intercepted; its up event and every other key go to
		// the default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			Dialog quitDialog = new AlertDialog.Builder(this).setTitle(R.string.app_name)
					.setMessage(getString(R.string.dialog_content_quit))
					.setPositiveButton(R.string.button_title_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MainActivity.this.finish();
							ExitApplication.getInstance().exit();
						}
					}).setNegativeButton(R.string.button_title_cancel, null).create();
			// Not cancelable, so the dialog closes only through its two buttons.
			quitDialog.setCancelable(false);
			quitDialog.show();
			// Returning true consumes the key, so the default back handling does not run.
			handled = true;
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	/**
	 * Records a tab to open on the next onResume instead of switching now.
	 */
	public void preChangeTabs(int index) {
		preChangeIndex = index;
	}

	@SuppressWarnings("deprecation")
	public void changeTabs(int index) {
		// index must be 0-3; any other value throws ArrayIndexOutOfBoundsException here.
		String mTag = FRAGMENT_TAGS[index];
		// mFragment is updated even when index equals currentTabIndex, and in that case nothing
		// else happens.
		mFragment = (BaseFragMent) getSupportFragmentManager().findFragmentByTag(mTag);
		if (index != currentTabIndex) {

			// Restores the previous tab's normal image; this is skipped on the first call, when
			// currentTabIndex is -1.
			if (currentTabIndex >= 0) {
				ImageView prevImg = (ImageView) findViewById(tabButtons[currentTabIndex]);
				prevImg.setImageResource(tabImageRes[currentTabIndex]);
				prevImg.invalidate();
			}
			ImageView nextImg = (ImageView) findViewById(tabButtons[index]);
			// Selected image; for example, index 2 uses tabImageRes[6], btn_index_03_d.
			nextImg.setImageResource(tabImageRes[index + 4]);
			nextImg.invalidate();
			currentTabIndex = index;
			// A fragment not yet in the manager is created and added under its tag, and later
			// visits find it by that tag and only show it.
			if (mFragment == null) {
				switch (index) {
				case 0:
					mFragment = new TabHomeFragMent();
					break;
				case 1:
					mFragment = new TabCategoryFragMent();
					break;
				case 2:
					mFragment = new TabCertFragMent();
					break;
				case 3:
					mFragment = new TabUserCenterFragMent();
					break;
				default:
					break;
				}
				if (mFragment != null) {
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

					// Hides each other tab's fragment that exists, so only the new one stays
					// visible; fragments are never removed.
					for (int i = 0; i < 4; i++) {
						if (i != index) {
							BaseFragMent ment = (BaseFragMent) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAGS[i]);
							if (ment != null) {
								ft.hide(ment);
							}
						}
					}
					// Adds it to the R.id.fragments container under its tag, so findFragmentByTag
					// finds it next time.
					ft.add(R.id.fragments, mFragment, FRAGMENT_TAGS[index]);
					ft.commit();
				}
			} else {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				for (int i = 0; i < 4; i++) {
					if (i != index) {
						BaseFragMent ment = (BaseFragMent) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAGS[i]);
						if (ment != null) {
							ft.hide(ment);
						}
					}
				}
				ft.show(mFragment);
				ft.commit();
				// Called only when an existing fragment is shown again, not on first add. commit
				// is scheduled, so this can run before the transaction takes effect.
				mFragment.onShow();
			}
		}
	}

	private void goLogin(){
		String token = Preferences.getAccessToken();
		if (token.isEmpty()) {
			Intent intent = new Intent(this, UserLoginActivity.class);
			this.startActivity(intent);
		}
	}
	@Override
	public void onClick(View v) {
		// Maps each nav button id to its tab index; other ids are ignored.
		switch (v.getId()) {
		case R.id.index_nav_btn_01:
			changeTabs(0);
			break;
		case R.id.index_nav_btn_02:
			changeTabs(1);
			break;
		case R.id.index_nav_btn_03:
			changeTabs(2);
			break;
		case R.id.index_nav_btn_04:
			changeTabs(3);
			break;
		}
	}

	@SuppressWarnings("deprecation")
	public void clearWebCookies() {
		// createInstance must come before the getInstance call below, which throws
		// IllegalStateException otherwise.
		CookieSyncManager.createInstance(getApplicationContext());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeSessionCookie();
		// Session cookies are removed first, then all cookies, and sync writes the change to
		// storage.
		cookieManager.removeAllCookie();

		CookieSyncManager.getInstance().sync();
	}

	@Override
	protected void onResume() {
		isForeground = true;
		// A pending tab wins when it differs from the shown one and is cleared once applied; for
		// example, pending 2 with current 0 switches to tab 2. A pending index equal to the shown
		// tab stays set.
		if (this.preChangeIndex >= 0 && this.preChangeIndex != this.currentTabIndex) {
			changeTabs(this.preChangeIndex);
			this.preChangeIndex = -1;
		} else {
			if (this.currentTabIndex < 0) {
				// The first resume after creation opens the home tab.
				changeTabs(0);
			}
		}

		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls see it; no tab change happens here.
		this.setIntent(intent);
	}

	/**
	 * EventBus delivers this on the posting thread, and it touches views, so posts must come from
	 * the main thread. A count of 0 or below hides the badge; 5 shows "5".
	 */
	public void onEvent(CertChangeEvent event) {
		if (event.getCount() > 0) {
			certCountBadgeView.setVisibility(View.VISIBLE);
			certCountBadgeView.setText("" + event.getCount());
		} else {
			certCountBadgeView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Re-sends push alias and tags, then shows the badge from the stored count on login or hides
	 * it on logout; a logged-in count of 0 leaves the badge unchanged.
	 */
	public void onEvent(LoginStatusChangedEvent event) {
		//重新设置极光推送的别名和标签
		setAliasAndTag();
		
		if (event.IsLogined()) {
			if (Preferences.getCertCount() > 0) {
				certCountBadgeView.setVisibility(View.VISIBLE);
				certCountBadgeView.setText("" + Preferences.getCertCount());
			}
		} else {
			certCountBadgeView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onPause() {
		isForeground = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Undoes both registrations made during onCreate; no events or broadcasts reach this
		// activity afterwards.
		unregisterReceiver(mMessageReceiver);
		eventBus.unregister(this);
		super.onDestroy();
	}
	
	/**
	 * True for null, empty or whitespace-only strings; for example, "  " gives true.
	 */
	public static boolean isEmpty(String s) {
		if (null == s)
			return true;
		if (s.length() == 0)
			return true;
		if (s.trim().length() == 0)
			return true;
		return false;
	}
	
	/**
	 * 设置别名和分组标签
	 */
	public void setAliasAndTag(){
		// A logged-in user gets the UID as alias and GradeId as the single tag; with no user, an
		// empty alias and an empty tag set are sent.
		UserInfoVo user=Preferences.getMemberinfo();
		Set<String> tagSet = new LinkedHashSet<String>();
		if(user!=null){
			tagSet.add(""+user.GradeId);
			JPushInterface.setAliasAndTags(getApplicationContext(), user.UID, tagSet, mAliasTagCallback);
		}else{
			JPushInterface.setAliasAndTags(getApplicationContext(), "", tagSet, mAliasTagCallback);
		}
	}
	
	public final TagAliasCallback mAliasTagCallback = new TagAliasCallback() {
		@Override
		public void gotResult(int code, String alias, Set<String> tags) {
			String logs;
			switch (code) {
			case 0:
				logs = "Set tag and alias success";
				Log.i(TAG, logs);
				break;
			case 6002:
				logs = "Failed to set alias and tags due to timeout. Try again after 60s.";
				Log.i(TAG, logs);
				
				// 延迟 30 秒来调用 Handler 设置别名
				if(AppUtils.isConnected(MainActivity.this.getApplicationContext())){
					msgHandler.sendMessageDelayed(msgHandler.obtainMessage(MSG_SEND_PUSH_ALIAS_AND_TAG), 1000 * 30);
				}
				break;
			default:
				logs = "Failed with errorCode = " + code;
				Log.i(TAG, logs);
			}
		}
	};
	
	/**
	 * Built during activity construction, so it handles messages on the main thread's Looper; only
	 * the retry code triggers work.
	 */
	private final Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEND_PUSH_ALIAS_AND_TAG:
				setAliasAndTag();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Registered at the highest priority for MESSAGE_RECEIVED_ACTION; onDestroy unregisters it.
	 */
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}

	/**
	 * Inner class, so it can call the activity's isEmpty and setCostomMsg.
	 */
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is checked again here even though the filter already limits it to this
			// action.
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				String messge = intent.getStringExtra(KEY_MESSAGE);
				String extras = intent.getStringExtra(KEY_EXTRAS);
				StringBuilder showMsg = new StringBuilder();
				// A null message appears as "message : null"; non-blank extras add a second line,
				// so message "hi" with no extras gives "message : hi\n".
				showMsg.append("message : " + messge + "\n");
				if (!isEmpty(extras)) {
					showMsg.append("extras : " + extras + "\n");
				}
				setCostomMsg(showMsg.toString());
			}
		}
	}

	private void setCostomMsg(String msg) {
	}
}
