// Stand-in for xUtils 2 (com.lidroid.xutils): HTTP requests over HttpURLConnection.
package com.lidroid.xutils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

public class HttpUtils {
	private final int timeout;

	/** Connect and read timeout 15000 ms. */
	public HttpUtils() {
		this(15000);
	}

	/** timeoutMs is the connect and the read timeout. */
	public HttpUtils(int timeoutMs) {
		timeout = timeoutMs;
	}

	/** Blocks until the response arrives and hands back its body; a status outside 2xx fails. */
	public ResponseStream sendSync(HttpRequest.HttpMethod method, String url) throws HttpException {
		return open(method, url, null);
	}

	public <T> void send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
		send(method, url, null, callBack);
	}

	/**
	 * Sends on a new thread (params as a form body) and calls back on the main thread with the body
	 * as a String.
	 */
	public <T> void send(final HttpRequest.HttpMethod method, final String url,
			final RequestParams params, final RequestCallBack<T> callBack) {
		final Handler main = new Handler(Looper.getMainLooper());
		// Each request gets its own new thread, unlike xUtils, which queues requests on a shared
		// thread pool.
		new Thread("HttpUtils") {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				try {
					final ResponseInfo<T> info = new ResponseInfo<T>((T) open(method, url, params)
							.readString());
					main.post(new Runnable() {
						public void run() {
							callBack.onSuccess(info);
						}
					});
				} catch (Exception e) {
					final HttpException he = e instanceof HttpException ? (HttpException) e
							: new HttpException(e);
					main.post(new Runnable() {
						public void run() {
							callBack.onFailure(he, he.getMessage());
						}
					});
				}
			}
		}.start();
	}

	private ResponseStream open(HttpRequest.HttpMethod method, String url, RequestParams params)
			throws HttpException {
		try {
			// the URL must be well formed: escapes stay as given, other non-ASCII text goes out percent-encoded
			URL u = new URL(new URI(url).toASCIIString());
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.setConnectTimeout(timeout);
			c.setReadTimeout(timeout);
			c.setRequestMethod(method.name());
			if (params != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = c.getOutputStream();
				out.write(params.toString().getBytes("UTF-8"));
				out.close();
			}
			int code = c.getResponseCode();
			if (code / 100 != 2) {
				c.disconnect();
				throw new HttpException(code + " " + c.getResponseMessage());
			}
			return new ResponseStream(c.getInputStream());
		} catch (IOException | URISyntaxException e) {
			throw new HttpException(e);
		}
	}
}
