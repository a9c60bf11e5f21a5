/*
 * Runs each GET or POST on a new thread with HttpURLConnection and hands the outcome to the
 * listener on the main thread. request does the network work and maps the outcome to a code: 0 for
 * a 200 body, TIMEOUT for a socket timeout, ERROR_NETWORK for other I/O failures, otherwise the
 * HTTP status. deliver turns that code into one listener call. The request code is passed back
 * unchanged, so one listener can tell concurrent requests apart.
 */
package com.evtavio.mobile.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 异步HTTP请求：在后台线程访问服务器，结果带请求码在主线程回调
 */
public class HttpUtil {

	public interface HttpEventListener {
		void OnTimeOut(int RequestCode);

		void OnSuccess(int RequestCode, String content);

		void OnError(int RequestCode, int ErrorCode, String ErrorMsg);
	}

	/** 网络不通、无法连接服务器 */
	public static final int ERROR_NETWORK = -1;
	/**
	 * Used only inside deliver; the listener gets OnTimeOut instead of this value.
	 */
	private static final int TIMEOUT = -2;
	private static final int DEFAULT_TIMEOUT = 15000;

	/**
	 * Bound to the main looper, so listener methods run on the UI thread whichever thread calls
	 * deliver.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final HttpEventListener listener;

	public HttpUtil(Context context, HttpEventListener listener) {
		this.listener = listener;
	}

	/** timeout：超时毫秒数，-1为默认 */
	public void get(String url, int requestCode, int timeout) {
		request(url, requestCode, false, null, timeout);
	}

	/** 以表单（UTF-8）提交params，params可为null */
	public void post(String url, int requestCode, Map<String, String> params) {
		// POST always uses the default timeout.
		request(url, requestCode, true, params, -1);
	}

	private void request(final String url, final int requestCode, final boolean post,
			final Map<String, String> params, final int timeout) {
		new Thread() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					// Any negative timeout, not just -1, selects 15000 ms, and the same value
					// limits both connecting and reading. 0 passes through, and HttpURLConnection
					// treats 0 as no limit.
					conn.setConnectTimeout(timeout < 0 ? DEFAULT_TIMEOUT : timeout);
					conn.setReadTimeout(timeout < 0 ? DEFAULT_TIMEOUT : timeout);
					if (post) {
						conn.setRequestMethod("POST");
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
						OutputStream out = conn.getOutputStream();
						out.write(form(params).getBytes("UTF-8"));
						out.close();
					}
					// Any status other than 200, other 2xx codes included, goes to OnError with
					// the status as ErrorCode.
					int code = conn.getResponseCode();
					if (code != HttpURLConnection.HTTP_OK)
						deliver(requestCode, code, "服务器繁忙，请稍后再试（" + code + "）");
					else
						deliver(requestCode, 0, read(conn.getInputStream()));
				} catch (SocketTimeoutException e) {
					// SocketTimeoutException is an IOException, so it must be caught first to be
					// handled separately.
					deliver(requestCode, TIMEOUT, null);
				} catch (IOException e) {
					deliver(requestCode, ERROR_NETWORK, "网络连接失败，请检查网络设置");
				} finally {
					// disconnect runs on every path, including after deliver has queued its
					// callback.
					if (conn != null)
						conn.disconnect();
				}
			}
		}.start();
	}

	private void deliver(final int requestCode, final int code, final String text) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// No HTTP status is 0, so 0 can mark success.
				if (code == 0)
					listener.OnSuccess(requestCode, text);
				else if (code == TIMEOUT)
					listener.OnTimeOut(requestCode);
				else
					listener.OnError(requestCode, code, text);
			}
		});
	}

	/**
	 * Builds key=value pairs joined by '&', with both sides URL-encoded as UTF-8. Null params give
	 * an empty body, and a null value gives an empty value. {a=1, b=x y} gives a=1&b=x+y, in the
	 * map's iteration order.
	 */
	private static String form(Map<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
			}
		}
		return sb.toString();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1)
			bytes.write(buf, 0, n);
		in.close();
		// The whole body is decoded as UTF-8, whatever charset the response declares.
		return bytes.toString("UTF-8");
	}
}
