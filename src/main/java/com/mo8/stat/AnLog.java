/*
 * Writes an error-level log line tagged with the given class's simple name.
 */
package com.mo8.stat;

import android.util.Log;

/** Error log tagged with the caller's simple class name. */
public class AnLog {
	public static void e(Class<?> tag, String msg) {
		Log.e(tag.getSimpleName(), msg);
	}
}
