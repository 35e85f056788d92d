/*
 * Answers whether the device is online through ConnectivityManager; a single shared instance also
 * keeps an application context set by initNetworkUtils.
 */
package com.mo8.andashi.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state queries.
 */
public class NetworkUtils {

	private static final NetworkUtils instance = new NetworkUtils();

	private Context context;

	public static NetworkUtils getInstance() {
		return instance;
	}

	public void initNetworkUtils(Context ctx) {
		context = ctx.getApplicationContext();
	}

	/**
	 * True when there is an active network and it is connected.
	 */
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This is null when no network is up, so null reads as not connected.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
