// Stand-in for xUtils 2 (com.lidroid.xutils): stream helpers.
package com.lidroid.xutils.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {
	/** Closes c, if not null, ignoring an IOException. */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
}
