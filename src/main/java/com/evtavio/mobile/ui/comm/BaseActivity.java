/*
 * Common base for the app's screens: onCreate hides the title, builds a shared progress dialog,
 * reads the screen width and registers the activity with ExitApplication, after which the int
 * overload of setContentView runs the subclass hooks initViews then initData. Toasts go through
 * one static Toast shared by every screen, with repeat suppression.
 */
package com.evtavio.mobile.ui.comm;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.evtavio.mobile.app.ExitApplication;
import com.evtavio.mobile.app.HiApplication;
import com.evtavio.ysc.i5cc.R;

/**
 * 所有页面的基类：子类在onCreate中setContentView之后，依次调用initViews()和initData()
 */
public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener {
    protected Context mContext;
    protected HiApplication app;
    protected int screenWidth;
    protected ProgressDialog progressDialog;

    private static String oldMsg;
    protected static Toast toast = null;
    private static long oneTime = 0;
    private static long twoTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android rejects window features requested after content is set, so this comes first in
        // onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContext = this;
        app = (HiApplication) getApplication();
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(getString(R.string.dialog_title_waitting));
        progressDialog.setMessage(getString(R.string.dialog_content_waitting));
        progressDialog.setIndeterminate(false);
        // Not cancelable: the dialog stays until closeProgressDlg dismisses it.
        progressDialog.setCancelable(false);
        ExitApplication.getInstance().addActivity(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Only this int overload runs the hooks; a subclass calling setContentView(View) gets
        // neither. Views are set up before data, so initData can use them.
        initViews();
        initData();
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so a showing dialog does not outlive its window.
        closeProgressDlg();
        super.onDestroy();
    }

    protected abstract void initViews();

    protected abstract void initData();

    public abstract void onClick(View v);

    /**
     * 主界面是否还在运行（退出时正在关闭的主界面也算，不再重新打开）
     */
    protected boolean isMainRunning() {
        return app.getMain() != null && !app.getMain().isDestroyed();
    }

    /**
     * 显示等待bar
     */
    protected synchronized void showProgressDlg() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * 取消等待bar
     */
    protected synchronized void closeProgressDlg() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 弹出消息
     *
     * @param message 消息内容
     */
    protected void showToast(String message) {
        if (message != null) {
            if (toast == null) {
                toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
                toast.show();
                oldMsg = message;
                twoTime = System.currentTimeMillis();
            } else {
                twoTime = System.currentTimeMillis();
                // The same text again within 2000 ms of the previous call is not re-shown, and
                // since oneTime moves on every call, steady repeats stay hidden: calls at 0, 1500
                // and 3000 ms show it only at 0.
                if (message.equals(oldMsg)) {
                    if (twoTime - oneTime > 2000) { // LENGTH_SHORT 的提示显示约 2 秒
                        toast.show();
                    }
                } else {
                    // New text reuses the one static Toast, replacing whatever it shows.
                    oldMsg = message;
                    toast.setText(message);
                    toast.show();
                }
            }
            oneTime = twoTime;
        }
    }

    protected void showToast(int id) {
        showToast(getResources().getString(id));
    }
}
