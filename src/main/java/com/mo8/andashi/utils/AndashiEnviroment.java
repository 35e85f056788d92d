/*
 * Keeps the application context, never an Activity's, in a static field so it cannot hold a screen
 * alive.
 */
package com.mo8.andashi.utils;

import android.content.Context;

/**
 * Holds the application context, set first thing when the application starts.
 */
public class AndashiEnviroment {

	private static Context context;

	public static void init(Context ctx) {
		context = ctx.getApplicationContext();
	}
}
