// Stand-in for xUtils 2 (com.lidroid.xutils): a successful response; result is the body as a String.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {
	/**
	 * Only the body is carried, while xUtils also gives the status code and headers.
	 */
	public T result;

	public ResponseInfo(T result) {
		this.result = result;
	}
}
