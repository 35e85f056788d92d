// Stand-in for xUtils 2 (com.lidroid.xutils): holds the request methods HttpUtils sends.
package com.lidroid.xutils.http.client;

public class HttpRequest {
	public enum HttpMethod {
		/**
		 * Only GET and POST exist, while xUtils also has PUT, DELETE, HEAD and others.
		 */
		GET, POST
	}
}
