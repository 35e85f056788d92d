// Stand-in for xUtils 2 (com.lidroid.xutils): a failed request: no connection, an I/O error or a status outside 2xx.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	public HttpException(String message) {
		super(message);
	}

	public HttpException(Throwable cause) {
		super(cause);
	}
}
