/*
 * Exercises HttpUtil against a local HTTP server on a free loopback port, started before and
 * stopped after each test. The handler echoes the method plus the body, or the query string if the
 * body is empty, after "回复 ". /fail answers 500, and /slow sleeps 1.5 s before answering. The
 * listener logs each callback as a short string in calls. await drives the main looper until the
 * next entry arrives, so requests run one at a time in a fixed order.
 */
package com.evtavio.mobile.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {

	private HttpServer server;
	private String base;
	private final List<String> calls = new ArrayList<String>();
	private final HttpUtil http = new HttpUtil(RuntimeEnvironment.getApplication(), new HttpUtil.HttpEventListener() {
		public void OnTimeOut(int code) { record("T" + code); }
		public void OnSuccess(int code, String content) { record("S" + code + ":" + content); }
		public void OnError(int code, int err, String msg) { record("E" + code + ":" + err + (msg.isEmpty() ? "" : ":msg")); }
	});

	private void record(String call) {
		// Only callbacks delivered on the main looper pass.
		assertTrue(Looper.myLooper() == Looper.getMainLooper());
		calls.add(call);
	}

	@Before
	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				if (path.equals("/slow"))
					try { Thread.sleep(1500); } catch (InterruptedException e) { return; }
				InputStream in = ex.getRequestBody();
				Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
				// The "\\A" delimiter reads the whole body as one token. With an empty body the
				// query is echoed instead, which is null for request 3 since /a has none.
				String body = ex.getRequestMethod() + " " + (s.hasNext() ? s.next() : ex.getRequestURI().getQuery());
				byte[] out = ("回复 " + body).getBytes("UTF-8");
				ex.sendResponseHeaders(path.equals("/fail") ? 500 : 200, out.length);
				OutputStream os = ex.getResponseBody();
				os.write(out);
				os.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private void await(int n) throws InterruptedException {
		// Up to 1000 rounds of 10 ms (about 10 s), running queued main-looper tasks each round. On
		// timeout it just returns, and the final assertEquals then fails.
		for (int i = 0; i < 1000 && calls.size() < n; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void getAndFormPostAnswerOnMainThread() throws Exception {
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("userName", "张三");
		form.put("pageIndex", "1");
		http.get(base + "/a?action=x&id=1", 1, -1);
		await(1);
		http.post(base + "/a", 2, form);
		await(2);
		http.post(base + "/a", 3, null);
		await(3);
		// Form fields arrive percent-encoded as UTF-8 and in insertion order, which the
		// LinkedHashMap keeps.
		assertEquals("[S1:回复 GET action=x&id=1, S2:回复 POST userName=%E5%BC%A0%E4%B8%89&pageIndex=1, S3:回复 POST null]",
				calls.toString());
	}

	@Test
	public void httpErrorNetworkFailureAndTimeout() throws Exception {
		// Bound and then closed, so nothing listens on that port and request 5's connection is
		// refused.
		ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int closedPort = free.getLocalPort();
		free.close();
		http.get(base + "/fail", 4, -1);
		await(1);
		http.get("http://127.0.0.1:" + closedPort + "/", 5, -1);
		await(2);
		http.get(base + "/slow", 6, 300);
		await(3);
		// The 500 comes back as the error's err value and a refused connection as -1. The 300 ms
		// limit is shorter than the 1500 ms sleep, so request 6 times out.
		assertEquals("[E4:500:msg, E5:-1:msg, T6]", calls.toString());
	}
}
