/*
 * Network helpers. reachable checks for a connected active network. getAsync runs get on a new
 * thread and posts its HttpResult to the callback through a main-looper handler. get builds the
 * URL with encoded query parameters, adds the headers, sends the GET with connect and read
 * timeouts, and reads the body as UTF-8 text. An I/O failure is not thrown on but becomes a false
 * result whose body is the exception text.
 */
package jp.syronor.billing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTP helpers of the billing module: the network check and a GET whose answer comes back on the
 * UI thread.
 */
public class HttpUtil {

	/**
	 * Milliseconds, used for both the connect timeout and the socket read timeout, so each gives
	 * up after 10 s.
	 */
	private static final int TIMEOUT = 10000;

	/**
	 * True only when an active network exists and reports connected.
	 */
	public static boolean reachable(Context context) {
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = conMgr.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	/**
	 * Sends a GET on a background thread and hands the result to the callback on the UI thread.
	 *
	 * @param context	context whose main looper runs the callback
	 * @param callback	receives the result
	 * @param url	address without a query
	 * @param headers	request headers, or null for none
	 * @param params	query parameters, URL-encoded as UTF-8, or null for none
	 */
	public static void getAsync(final Context context, final HttpCallback callback, final String url,
			final HashMap<String, String> headers, final HashMap<String, String> params) {

		// Bound to the main looper, so getAsync may be called from any thread and the callback
		// still runs on the UI thread.
		final Handler handler = new Handler(context.getMainLooper());

		new Thread(new Runnable() {
			@Override
			public void run() {
				final HttpResult result = get(url, headers, params);
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.callback(result);
					}
				});
			}
		}).start();
	}

	private static HttpResult get(String url, HashMap<String, String> headers, HashMap<String, String> params) {
		HttpResult result = new HttpResult();

		HttpClient httpclient = new DefaultHttpClient();
		HttpParams hp = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(hp, TIMEOUT);
		HttpConnectionParams.setSoTimeout(hp, TIMEOUT);

		try {
			StringBuilder sb = new StringBuilder(url);
			if (params != null) {
				// Uses ? unless the URL already has a query; for example, url "a?x=1" with one
				// parameter k=v gives "a?x=1&k=v".
				char sep = url.contains("?") ? '&' : '?';
				// Parameters follow HashMap iteration order, which is not the order they were put
				// in.
				for (Map.Entry<String, String> e : params.entrySet()) {
					sb.append(sep);
					sb.append(URLEncoder.encode(e.getKey(), "UTF-8"));
					sb.append('=');
					sb.append(URLEncoder.encode(e.getValue(), "UTF-8"));
					sep = '&';
				}
			}

			HttpGet httpget = new HttpGet(sb.toString());
			if (headers != null) {
				for (Map.Entry<String, String> e : headers.entrySet()) {
					httpget.addHeader(e.getKey(), e.getValue());
				}
			}

			HttpResponse response = httpclient.execute(httpget);
			// Only the status decides success: below 400 is true, 400 and above false, whatever
			// the body says.
			result.result = response.getStatusLine().getStatusCode() < 400;

			// Lines are joined without their terminators, as the other readers here do.
			StringBuilder body = new StringBuilder();
			if (response.getEntity() != null) {
				InputStream in = response.getEntity().getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					body.append(line);
				}
				in.close();
			}
			// An error status with no body gives its status line, so it never reads as an answer.
			result.body = !result.result && body.length() == 0
					? response.getStatusLine().toString() : body.toString();
		} catch (IOException e) {
			e.printStackTrace();
			result.result = false;
			result.body = e.toString();
		} finally {
			// Runs on every path; a new client is made for each call, so its connections are shut
			// down here.
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}

	public interface HttpCallback {
		public void callback(HttpResult result);
	}

	public static class HttpResult {
		/** true when the server answered with a status below 400 */
		public boolean result = false;
		/** the answer's body; when the request failed with none, a short description of the failure */
		public String body = "";
	}
}
