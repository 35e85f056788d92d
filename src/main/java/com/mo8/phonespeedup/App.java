/*
 * Sets up the shared environment, network helper and download manager once per process start,
 * before any activity runs.
 */
package com.mo8.phonespeedup;

import android.app.Application;

import com.mo8.andashi.utils.AndashiEnviroment;
import com.mo8.andashi.utils.Mo8DownloadManager;
import com.mo8.andashi.utils.NetworkUtils;

public class App extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		AndashiEnviroment.init(this);
		NetworkUtils.getInstance().initNetworkUtils(this);
		Mo8DownloadManager.createInstance(this);
	}
}
