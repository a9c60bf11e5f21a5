// Stands in for the shop server at R.string.app_url (http://127.0.0.1:18765): AppShop/AppShopHandler.ashx and the .aspx pages the web views open.
package shopserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * 测试中用 start() 启动（可重复调用），reset() 恢复种子数据，outbox()/lastCode() 读取"发出"的验证码。
 * 服务器登记在 System 属性里，Robolectric 的各个类加载器共用同一个服务器。命令行：main()。
 */
public final class ShopServer {
	/** app_url 的端口 */
	public static final int PORT = 18765;
	public static final String BASE = "http://127.0.0.1:" + PORT;
	private static final String RESET = "shopserver.reset", OUTBOX = "shopserver.outbox", HOLD = "shopserver.hold", PUT = "shopserver.put", FAIL = "shopserver.fail";

	public static synchronized String start() {
		Properties sp = System.getProperties();
		if (sp.get(RESET) == null) {
			final Shop shop = new Shop(BASE);
			try {
				HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
				server.createContext("/", new HttpHandler() {
					public void handle(HttpExchange ex) throws IOException {
						serve(shop, ex);
					}
				});
				server.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "shop-server");
					t.setDaemon(true);
					return t;
				}));
				server.start();
			} catch (IOException e) {
				throw new IllegalStateException("端口 " + PORT + " 无法使用", e);
			}
			sp.put(RESET, (Runnable) shop::reset);
			sp.put(OUTBOX, shop.outbox);
			sp.put(PUT, (java.util.function.BiConsumer<String, String>) shop::put);
		}
		return BASE;
	}

	/** 恢复到种子数据：会员、购物车、订单……和会话、验证码都回到初始状态 */
	public static void reset() {
		start();
		System.clearProperty(FAIL);
		((Runnable) System.getProperties().get(RESET)).run();
	}

	/** 测试用：种子数据的一项换成 json（到下次 reset 为止），如 put("GroupActivities", "[]") */
	@SuppressWarnings("unchecked")
	public static void put(String key, String json) {
		start();
		((java.util.function.BiConsumer<String, String>) System.getProperties().get(PUT)).accept(key, json);
	}

	/** 已"发送"的短信/邮件，每条为 "收件人 验证码 123456" */
	@SuppressWarnings("unchecked")
	public static List<String> outbox() {
		start();
		return (List<String>) System.getProperties().get(OUTBOX);
	}

	/** 最近发给 to 的验证码，没有时为 null */
	public static String lastCode(String to) {
		List<String> box = outbox();
		synchronized (box) {
			for (int i = box.size() - 1; i >= 0; i--)
				if (box.get(i).startsWith(to + " "))
					return box.get(i).substring(box.get(i).lastIndexOf(' ') + 1);
		}
		return null;
	}

	/** 测试用：hold(true) 时应答先压着（如同网络延迟），hold(false) 后才发出 */
	public static void hold(boolean on) {
		System.setProperty(HOLD, String.valueOf(on));
	}

	/** 测试用：fail("getproducts") 时这个操作应答 HTTP 500（如同服务器出错），fail(null) 或 reset() 后恢复 */
	public static void fail(String action) {
		if (action == null)
			System.clearProperty(FAIL);
		else
			System.setProperty(FAIL, action.toLowerCase());
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("[shop-server] " + BASE);
		Thread.currentThread().join();
	}

	private static void serve(Shop shop, HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath(), type = "application/json; charset=utf-8", body;
		int code = 200;
		try {
			while (Boolean.getBoolean(HOLD))
				Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		try {
			if (path.equalsIgnoreCase("/AppShop/AppShopHandler.ashx")) {
				Map<String, String> p = new HashMap<String, String>();
				params(ex.getRequestURI().getRawQuery(), p);
				params(read(ex.getRequestBody()), p);
				String action = p.containsKey("action") ? p.get("action").toLowerCase() : "";
				if (action.equals(System.getProperty(FAIL)))
					throw new IllegalStateException("fail(" + action + ")");
				body = shop.answer(action, p);
				if (body == null) {
					code = 404;
					body = "{\"Result\":{\"Status\":\"false\"},\"ErrorCode\":101,\"Msg\":\"未知的操作\"}";
				}
			} else if (path.toLowerCase().endsWith(".aspx")) {
				type = "text/html; charset=utf-8";
				String name = path.replace("&", "&amp;").replace("<", "&lt;");
				body = "<html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body><p>" + name + "</p></body></html>";
			} else {
				code = 404;
				type = "text/plain; charset=utf-8";
				body = "not found: " + path;
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			code = 500;
			type = "text/plain; charset=utf-8";
			body = String.valueOf(e);
		}
		byte[] b = body.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}

	/** 查询串或表单，参数名一律小写 */
	private static void params(String s, Map<String, String> p) throws UnsupportedEncodingException {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
			p.put(URLDecoder.decode(k, "UTF-8").toLowerCase(), URLDecoder.decode(v, "UTF-8"));
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		return b.toString("UTF-8");
	}
}
