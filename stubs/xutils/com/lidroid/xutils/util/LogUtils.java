// Stand-in for xUtils 2 (com.lidroid.xutils): logging to android.util.Log.
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {
	/** Logs an error; msg may be null. */
	public static void e(String msg, Throwable t) {
		// The tag is always LogUtils, unlike xUtils, which derives it from the calling class and
		// method.
		Log.e("LogUtils", String.valueOf(msg), t);
	}
}
