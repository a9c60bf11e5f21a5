/*
 * Base fragment that sets up a blocking spinner dialog and a toast that suppresses repeats, for
 * subclasses to use. onCreate must run before showProgressDlg, which uses the dialog without a
 * null check. The toast and its timing fields are static, so every instance shares one toast and
 * one repeat-suppression state.
 */
package com.evtavio.mobile.ui.comm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.evtavio.mobile.app.HiApplication;
import com.evtavio.ysc.i5cc.R;

public class BaseFragMent extends Fragment {
    protected ProgressDialog progressDialog;
    protected HiApplication app;
    protected Context mContext;

    private static String oldMsg;
    protected static Toast toast = null;
    private static long oneTime = 0;
    private static long twoTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this.getActivity();
        app = (HiApplication) (this.getActivity().getApplication());
        // The dialog is not cancelable, so Back cannot close it; closeProgressDlg dismisses it.
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(getString(R.string.dialog_title_waitting));
        progressDialog.setMessage(getString(R.string.dialog_content_waitting));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
    }

    public void onShow() {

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
    public void showToast(String message) {
        if (message != null) {
            if (toast == null) {
                toast = Toast.makeText(getActivity().getApplicationContext(), message, Toast.LENGTH_SHORT);
                toast.show();
                oldMsg = message;
                twoTime = System.currentTimeMillis();
            } else {
                twoTime = System.currentTimeMillis();
                // A repeat of the last message is shown again only if more than 2000 ms have
                // passed since the previous call. Because oneTime is updated on every call, calls
                // at 0, 1500 and 3000 ms with the same text show it only once, starting with the
                // first call.
                if (message.equals(oldMsg)) {
                    if (twoTime - oneTime > 2000) { // LENGTH_SHORT 的提示显示约 2 秒
                        toast.show();
                    }
                } else {
                    oldMsg = message;
                    // A new message reuses the same Toast and replaces its text.
                    toast.setText(message);
                    toast.show();
                }
            }
            oneTime = twoTime;
        }
    }

    public void showToast(int id) {
        showToast(createStrFromRes(id));
    }

    /**
     * 获取提示信息资源
     *
     * @return String 对应状态码资源描述
     */
    public String createStrFromRes(int code) {
        Resources resources = getResources();
        return resources.getString(code);
    }
}
