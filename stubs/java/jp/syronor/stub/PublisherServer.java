/*
 * Stand-in for the publisher's servers: ad version, ASCT page, age check, point rescue,
 * Syronor activation (always refuses) and Syronor store. Tests and the start run it on
 * 127.0.0.1 ports 80 (http) and 443 (https, key from stubs/age-check.p12); the host names
 * reach it through stubs/hosts (-Djdk.net.hosts.file). Its data are the files next to this
 * class on the class path; its state is kept in memory only.
 */
package jp.syronor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PublisherServer {

	private static final String TEXT = "text/plain; charset=UTF-8";
	private static final String JSON = "application/json; charset=UTF-8";
	private static final String HTML = "text/html; charset=UTF-8";

	private static HttpServer http;
	private static HttpsServer https;

	private static Properties ad;
	private static Properties items;
	private static final Map<String, Integer> rescue = new HashMap<String, Integer>();
	// purchase ID -> item codes paid, in the order they were paid
	private static final Map<String, List<String>> paid = new HashMap<String, List<String>>();

	/** Starts both servers; does nothing when they already run. Throws when a port is taken. */
	public static synchronized void start() throws IOException {
		if (http != null) {
			return;
		}
		ad = properties("ad.properties");
		items = properties("store_items.properties");
		rescue.clear();
		Properties codes = properties("rescue.properties");
		for (String code : codes.stringPropertyNames()) {
			rescue.put(code, Integer.valueOf(codes.getProperty(code).trim()));
		}

		InetAddress loopback = InetAddress.getLoopbackAddress();
		HttpHandler handler = new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				try {
					route(ex);
				} finally {
					ex.close();
				}
			}
		};
		HttpServer h = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		h.createContext("/", handler);
		// started before the https one, so that stop() frees port 80 if 443 fails
		h.start();
		HttpsServer s;
		try {
			s = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
			s.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		} catch (IOException e) {
			h.stop(0);
			throw e;
		}
		s.createContext("/", handler);
		s.start();
		http = h;
		https = s;
	}

	/** Stops both servers and forgets the payments. */
	public static synchronized void stop() {
		if (http != null) {
			http.stop(0);
			https.stop(0);
			http = null;
			https = null;
		}
		synchronized (paid) {
			paid.clear();
		}
	}

	/** Records that the item was paid under the purchase ID (the only way an item gets paid). */
	public static void markPaid(String purchaseId, String itemCode) {
		synchronized (paid) {
			List<String> list = paid.get(purchaseId);
			if (list == null) {
				list = new ArrayList<String>();
				paid.put(purchaseId, list);
			}
			list.add(itemCode);
		}
	}

	private static void route(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null) {
			host = "";
		}
		int colon = host.indexOf(':');
		if (colon >= 0) {
			host = host.substring(0, colon);
		}
		host = host.toLowerCase();
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());

		if (host.equals("www.games-publisher.example")) {
			if (path.equals("/ad/get_ver.php")) {
				String v = value(q, "v");
				if (v.equals(ad.getProperty("version"))) {
					send(ex, 200, TEXT, "OK");
				} else {
					send(ex, 200, TEXT, "UPDATE," + ad.getProperty("version") + ","
							+ ad.getProperty("height") + "," + ad.getProperty("page"));
				}
				return;
			}
			if (path.equals("/ad/" + ad.getProperty("page"))) {
				send(ex, 200, HTML, resource(ad.getProperty("page")));
				return;
			}
		} else if (host.equals("www.publisher.example")) {
			if (path.equals("/asct/asct.html")) {
				send(ex, 200, HTML, resource("asct.html"));
				return;
			}
		} else if (host.equals("age-check.example")) {
			if (path.equals("/age_vertificate_sys/avs.php")
					|| path.equals("/age_vertificate_sys_test/avs.php")) {
				String lang = value(q, "lang").equals("ja") ? "ja" : "en";
				String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
				send(ex, 200, JSON, resource("age_check_" + lang + ".json").replace("@DATE@", now));
				return;
			}
		} else if (host.equals("restore.example")) {
			if (path.equals("/link/ios/point_rescue.php")
					|| path.equals("/link/ios/point_rescue_test.php")) {
				send(ex, 200, TEXT, rescue(value(q, "rand_txt")));
				return;
			}
		} else if (host.equals("activation.example")) {
			if (path.equals("/syronor/activation.php")) {
				// A licence server: always refuses.
				send(ex, 200, TEXT, "NG,NOTPURCHASED");
				return;
			}
		} else if (host.equals("store.example")) {
			if (path.equals("/billing/item_list.php")) {
				String list = items.getProperty(value(q, "p_name"));
				send(ex, 200, TEXT, list == null ? "ERR|NOTACCESS" : "OK|" + list);
				return;
			}
			if (path.equals("/billing/pay.php")) {
				String item = value(q, "item");
				send(ex, 200, HTML, "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Payment</title></head>"
						+ "<body><p>Stand-in payment page for " + (item.equals("") ? "restore" : "item " + item)
						+ ". No payment is taken here.</p></body></html>");
				return;
			}
			if (path.equals("/billing/pay_info.php")) {
				send(ex, 200, TEXT, payInfo(value(q, "p_name"), value(q, "pid"), value(q, "dl")));
				return;
			}
		}
		send(ex, 404, TEXT, "Not Found");
	}

	// "err" unknown, "0" used, else the points (and the code becomes used)
	private static String rescue(String code) {
		synchronized (rescue) {
			Integer points = rescue.get(code);
			if (points == null) {
				return "err";
			}
			rescue.put(code, 0);
			return String.valueOf(points);
		}
	}

	private static String payInfo(String pName, String pid, String dl) {
		String list = items.getProperty(pName);
		if (list == null) {
			return "ERR|NOTACCESS";
		}
		if (pid.equals("")) {
			return "ERR|ERR1";
		}
		int delivered;
		try {
			delivered = dl.equals("") ? 0 : Integer.parseInt(dl);
		} catch (NumberFormatException e) {
			return "ERR|ERR2";
		}
		Map<String, Integer> points = new HashMap<String, Integer>();
		for (String item : list.split(";")) {
			String[] f = item.split(",");
			points.put(f[0], Integer.valueOf(f[2]));
		}
		List<String> codes;
		synchronized (paid) {
			codes = paid.containsKey(pid) ? new ArrayList<String>(paid.get(pid)) : new ArrayList<String>();
		}
		if (delivered < 0 || delivered >= codes.size()) {
			return "NOTPAY";
		}
		int sum = 0;
		StringBuilder all = new StringBuilder();
		StringBuilder flags = new StringBuilder();
		for (String code : codes.subList(delivered, codes.size())) {
			Integer p = points.get(code);
			int n = p == null ? 0 : p;
			sum += n;
			if (all.length() > 0) {
				all.append(',');
			}
			all.append(code);
			if (n == 0) {
				if (flags.length() > 0) {
					flags.append(',');
				}
				flags.append(code);
			}
		}
		return "OK|" + sum + "|" + all + "|" + codes.size() + "|" + flags;
	}

	private static SSLContext sslContext() throws IOException {
		char[] pass = "changeit".toCharArray();
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(System.getProperty("stub.keystore", "stubs/age-check.p12"));
			try {
				ks.load(in, pass);
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> map = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq);
				String v = eq < 0 ? "" : pair.substring(eq + 1);
				map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			}
		}
		return map;
	}

	private static String value(Map<String, String> q, String key) {
		String v = q.get(key);
		return v == null ? "" : v;
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}

	private static Properties properties(String name) throws IOException {
		Properties p = new Properties();
		InputStream in = open(name);
		try {
			p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} finally {
			in.close();
		}
		return p;
	}

	private static String resource(String name) throws IOException {
		InputStream in = open(name);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	private static InputStream open(String name) throws IOException {
		InputStream in = PublisherServer.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("missing stand-in data: " + name);
		}
		return in;
	}
}
