// Stand-in for xUtils 2 (com.lidroid.xutils): form fields of a POST body.
package com.lidroid.xutils.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RequestParams {
	private final StringBuilder body = new StringBuilder();

	public void addBodyParameter(String name, String value) {
		try {
			body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(name, "UTF-8"))
					.append('=').append(URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	/** The fields as an application/x-www-form-urlencoded UTF-8 body. */
	@Override
	public String toString() {
		return body.toString();
	}
}
