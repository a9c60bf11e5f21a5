/*
 * Drives an in-app update: checkUpdate checks connectivity, then shows a forced or an optional
 * update dialog depending on flags set beforehand. Accepting opens a progress dialog and starts a
 * background thread that streams apkUrl into a fixed file on external storage. The thread reports
 * progress, completion and errors through mhandler, which moves the bar and, on completion, passes
 * the file to installApk. installApk launches the package installer only if the archive has this
 * app's package name and signatures. Outcomes reach the caller through the optional OnUpdateResult
 * listener, and the setters must run before checkUpdate because the dialogs read updateMsg and
 * titleMsg when they are built.
 */
package com.evtavio.mobile.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evtavio.ysc.i5cc.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

public class UpdateManager {

	/**
	 * Optional; every callback site checks it for null, so leaving it unset only silences the
	 * outcome reports.
	 */
	private OnUpdateResult onUpdateResult;
	/**
	 * onNetworkError is also reported when the download fails and when a downloaded archive fails
	 * the signature check; onTeminate is reported when the user cancels a running download.
	 */
	public interface OnUpdateResult{
		public void onUpdateCancel();
		public void onLateUpdate();
		public void onDownSuccess();
		public void onTeminate();
		public void onNetworkError();
	}
	
	public void setOnUpdateResult(OnUpdateResult result){
		onUpdateResult = result;
	}
	
	private String updateMsg = "";
	public void setUpdateMsg(String strMsg){
		updateMsg=strMsg;
	}
	
	private String titleMsg = "";
	public void setTitleMsg(String strTitle){
		titleMsg=strTitle;
		
	}
	
	/**
	 * Public and also writable directly; when true, checkUpdate shows the dialog whose cancel
	 * button finishes the activity.
	 */
	public boolean needFocusUpdate=false;
	public void setNeedFocusUpdate(boolean needUpdate){
		needFocusUpdate=needUpdate;
	}
	
	private String apkUrl="http://203.0.113.29:7771/wap/install.aspx";
	public void setApkUrl(String strUrl){
		apkUrl=strUrl;
	}
	
	private boolean canUpdate=false;
	public void setCanUpdate(boolean cupdate){
		canUpdate=cupdate;
	}
	
	public boolean checkNetwork(Context ctx){  
		     ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);  
		     return  connectivityManager.getActiveNetworkInfo() != null?connectivityManager.getActiveNetworkInfo().isAvailable():false;  
	}
	
	public void checkUpdate(){
		if(!checkNetwork(mContext)){
			if(onUpdateResult!=null){
				onUpdateResult.onNetworkError();
			}
		}else{
			// If both flags are true, both dialogs are built in turn; showNoticeDialog dismisses
			// the forced one first, so the optional dialog is the one left on screen.
			if(needFocusUpdate){
				showMustUpdateDialog(updateMsg);
			}
			if(canUpdate){
				showNoticeDialog(updateMsg);
			}
		}
	}

	private Dialog noticeDialog;

	private Dialog downloadDialog;

	/**
	 * Fixed external-storage folder; the download creates it with mkdir, which does not create
	 * missing parents, and every download overwrites the same file inside it.
	 */
	private static final String savePath = "/sdcard/UpdateVersion/";

	private static final String saveFileName = savePath + "hishopmobile.apk";

	private ProgressBar mProgressBar;

	private static final int DOWNLOAD_ING = 1;

	private static final int DOWNLOAD_OVER = 2;

	private static final int DOWNLOAD_ERROR = 3;

	/**
	 * Percentage written by the download thread and read by mhandler when a DOWNLOAD_ING message
	 * arrives.
	 */
	private int progress = 0;

	private Thread downloadApkThread = null;

	/**
	 * Volatile because the cancel button sets it on the UI thread while the download thread tests
	 * it after each write; downloadLatestVersionApk clears it before each new thread.
	 */
	private volatile boolean interceptFlag = false;
	
	

	/**
	 * Built with the no-argument constructor, so it is bound to the Looper of the thread that
	 * constructs UpdateManager; the download thread posts its what codes here so that bar, dialog
	 * and installer calls run on that thread.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case DOWNLOAD_ING:
				mProgressBar.setProgress(progress);
				break;
			case DOWNLOAD_OVER:
				// Completion closes the progress dialog, then verifies and installs the file.
				downloadDialog.dismiss(); 
				installApk(); 
				break;
			case DOWNLOAD_ERROR:
				downloadDialog.dismiss();
				if(onUpdateResult!=null){
					onUpdateResult.onNetworkError();
				}
				break;
			}
		}
	};

	private Activity mContext;

	private String appKey;
	private String appVid;
	

	private final String TAG="版本更新";
	public UpdateManager(Activity context) {
		mContext = context;

		  
	}
	
	/**
	 * Forced variant: not cancelable, and its negative button finishes the hosting activity before
	 * reporting onUpdateCancel, so the user either downloads or leaves.
	 */
	private void showMustUpdateDialog(String updateContent) {
		if (null != noticeDialog && noticeDialog.isShowing()) {
			noticeDialog.dismiss();
		}
		// Cleared so that the click listeners below, which read the field at click time, dismiss
		// the dialog assigned at the end of this call.
		noticeDialog=null;
		TextView messageView = new TextView(mContext);
        messageView.setPadding(25, 10, 25, 25);
        messageView.setText(updateContent);
        messageView.setTextColor(Color.BLACK);
        messageView.setTextSize(16);
		Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(titleMsg);
		builder.setView(messageView);

		builder.setPositiveButton(R.string.button_title_update,
				new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						noticeDialog.dismiss();
						showDownloadDialog();
					}
				});

		builder.setNegativeButton(R.string.button_title_cancel,
				new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						noticeDialog.dismiss();
						mContext.finish();
						if(onUpdateResult!=null){
							onUpdateResult.onUpdateCancel();
						}
					}
				});

		noticeDialog = builder.create();
		noticeDialog.setCancelable(false);
		noticeDialog.show();
	}

	/**
	 * Optional variant with the same layout; its negative button only closes the dialog and
	 * reports onLateUpdate.
	 */
	private void showNoticeDialog(String updateContent) {
		if (null != noticeDialog && noticeDialog.isShowing()) {
			noticeDialog.dismiss();
		}
		noticeDialog=null;
		TextView messageView = new TextView(mContext);
        messageView.setPadding(25, 10, 25, 25);
        messageView.setText(updateContent);
        messageView.setTextColor(Color.BLACK);
        messageView.setTextSize(16);
		Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(titleMsg);
		builder.setView(messageView);
		builder.setPositiveButton(R.string.button_title_update,
				new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						noticeDialog.dismiss();
						showDownloadDialog();
					}
				});

		builder.setNegativeButton(R.string.button_title_latter,
				new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						noticeDialog.dismiss();
						if(onUpdateResult!=null){
							onUpdateResult.onLateUpdate();
						}
					}
				});

		noticeDialog = builder.create();
		noticeDialog.setCancelable(false);
		noticeDialog.show();
	}

	/**
	 * Inflates dlg_progress and keeps its bar in mProgressBar for mhandler, shows the dialog, then
	 * starts the download thread.
	 */
	private void showDownloadDialog() {
		Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.dialog_title_update);

		
		LayoutInflater inflater=LayoutInflater.from(mContext);
		View v=inflater.inflate(R.layout.dlg_progress, null);
		
		
		mProgressBar = (ProgressBar) v.findViewById(R.id.updateProgress);

		builder.setView(v);

		builder.setNegativeButton(R.string.button_title_cancel,
				new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						downloadDialog.dismiss();
						// Ends the download loop after its current pass; a loop ended this way
						// posts no DOWNLOAD_OVER, so installApk is not reached.
						interceptFlag = true;
						if(onUpdateResult!=null){
							onUpdateResult.onTeminate();
						}
					}
				});
		downloadDialog = builder.create();
		downloadDialog.show();

		downloadLatestVersionApk();
	}

	private void downloadLatestVersionApk() {
		interceptFlag = false;
		downloadApkThread = new Thread(downloadApkRunnable);
		downloadApkThread.start();
	}

	private Runnable downloadApkRunnable = new Runnable() {
		public void run() {
			HttpURLConnection conn = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				URL url = new URL(apkUrl);
				conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();

				// Length from the response header, used as the divisor for progress.
				int length = conn.getContentLength();
				Log.e(TAG, "总字节数:" + length);
				// 输入流
				is = conn.getInputStream();

				File file = new File(savePath);
				if (!file.exists()) {
					file.mkdir();
				}
				File apkFile = new File(saveFileName);
				fos = new FileOutputStream(apkFile);
				int count = 0; // 已经下载的大小
				byte buf[] = new byte[1024];
				// Each pass reads up to 1024 bytes, updates progress and posts DOWNLOAD_ING before
				// testing for end of stream. Example: with length 4096, after two full reads count
				// is 2048 and progress is 50.
				do {
					int readnum = is.read(buf);
					count += readnum;
					progress = (int) (((float) count / length) * 100);
					Log.e(TAG, "下载进度" + progress);
					mhandler.sendEmptyMessage(DOWNLOAD_ING);
					// read returns -1 at end of stream; this is the only place that posts
					// DOWNLOAD_OVER, which triggers installation.
					if (readnum <= 0) {
						mhandler.sendEmptyMessage(DOWNLOAD_OVER);
						break;
					}
					fos.write(buf, 0, readnum);

				} while (!interceptFlag); 

			} catch (MalformedURLException e) {
				e.printStackTrace();
				if (!interceptFlag) // 用户已取消的不算出错
					mhandler.sendEmptyMessage(DOWNLOAD_ERROR);
			} catch (IOException e) {
				e.printStackTrace();
				if (!interceptFlag) // 用户已取消的不算出错
					mhandler.sendEmptyMessage(DOWNLOAD_ERROR);
			} finally {
				// Streams are closed and the connection released on every exit, including
				// cancellation and errors.
				try {
					if (is != null)
						is.close();
					if (fos != null)
						fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (conn != null)
					conn.disconnect();
			}
		}
	};

	// 安装包须是本应用、且与已安装的本应用签名相同，被篡改的安装包不安装
	private boolean signedAsThisApp(File apk) {
		PackageManager pm = mContext.getPackageManager();
		// Reads package name and signatures from the downloaded archive; an archive the package
		// manager cannot parse yields null, which fails the check below.
		PackageInfo got = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
		try {
			PackageInfo own = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signature arrays element by element in order, so any
			// difference in count or order fails the check.
			return got != null && own.packageName.equals(got.packageName) && Arrays.equals(own.signatures, got.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Returns quietly when no file exists; a file that fails the signature check is deleted and
	 * reported as onNetworkError. Otherwise starts the system installer with a file URI and
	 * reports onDownSuccess as soon as the installer is launched, before installation finishes.
	 */
	public void installApk() {
		File file = new File(saveFileName);
		if (!file.exists()) {
			return;
		}
		if (!signedAsThisApp(file)) {
			file.delete();
			if(onUpdateResult!=null){
				onUpdateResult.onNetworkError();
			}
			return;
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse("file://" + file.toString()),
				"application/vnd.android.package-archive");
		mContext.startActivity(intent);
		if(onUpdateResult!=null){
			onUpdateResult.onDownSuccess();
		}
	}
	
}
