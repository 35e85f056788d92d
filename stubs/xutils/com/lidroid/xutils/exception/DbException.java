// Stand-in for xUtils 2 (com.lidroid.xutils): the checked error of every DbUtils query and write.
package com.lidroid.xutils.exception;

public class DbException extends Exception {
	public DbException(Throwable cause) {
		super(cause);
	}
}
