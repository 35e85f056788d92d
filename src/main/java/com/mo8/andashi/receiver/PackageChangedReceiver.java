/*
 * Keeps the package cache in AppUtils in step with system package broadcasts and forwards each
 * change to listeners held in a static list. onReceive extracts the package name, asks
 * PackageManager for its info, then takes one of three paths. A removal drops the cache entry. An
 * addition re-enables the package and clears its uninstalled-system-app record. Any other action
 * treats an enable or disable as an add or a remove. Listeners are registered through
 * addAppRemovedListener and are shared by every receiver instance until clearAppRemovedListener
 * empties the list.
 */
package com.mo8.andashi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.rest.entites.PkgInfo;
import com.mo8.andashi.rest.entites.SysAppUninstall;
import com.mo8.andashi.utils.AppUtils;
import com.mo8.andashi.utils.ShellUtils;
import com.mo8.phonespeedup.DbHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class PackageChangedReceiver extends BroadcastReceiver {
	
	private static final List<AppChangedListener> APP_CHANGED_LISTENERs = new ArrayList<AppChangedListener>();

	/**
	 * Dot-separated segments of letters, digits and underscores: com.example_app passes, while
	 * "com.example app" or an empty string fails. The name is checked against it before it is
	 * placed into a shell command.
	 */
	private static final Pattern PACKAGE_NAME_PATTERN = Pattern.compile("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)*");

	private static boolean isValidPackageName(String name) {
		return name != null && PACKAGE_NAME_PATTERN.matcher(name).matches();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The data string looks like package:com.example.app, so stripping the scheme leaves the
		// bare name.
		String pkgName = intent.getDataString().replace("package:", "");
		PackageInfo pkgInfo = null;
		// Any failure, such as the package no longer being installed, leaves pkgInfo null, and the
		// later branches treat it as unknown.
		try {
			pkgInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
		} catch (Throwable e) {
		}
		if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
			Log.e("", "appInfo.getPkgName() = " + pkgName);
			AppUtils.removePackageInfoCache(pkgName);
			AppInfo appInfo = AppUtils.loadAppInfo(context, pkgName);
			if(APP_CHANGED_LISTENERs.size() > 0){
				for (AppChangedListener appListener : APP_CHANGED_LISTENERs) {
					try {
						appListener.onAppRemoved(appInfo.getPkgName());	
					} catch (Throwable e) {
					}
				}
			}
		} else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
			// Short-circuits, so pm enable runs only for names that match the pattern.
			boolean success = isValidPackageName(pkgName)
					&& ShellUtils.runCmdWithoutResult("pm enable "+ pkgName);
			if(success){
				// a reinstalled package is no longer an uninstalled system app
				DbUtils du = DbHelper.getDbUtils(context);
				try {
					// Errors, including no matching PkgInfo row, are swallowed, so the cache and
					// listeners are still updated.
					PkgInfo pkg = du.findFirst(Selector.from(PkgInfo.class).where("pkgName","=",pkgName));
					du.delete(SysAppUninstall.class,WhereBuilder.b("pkgInfoId","=",pkg.getId()));
				} catch (Throwable e) {
				}
			}
			// Without package info the cached list is only flagged dirty, not updated.
			if (pkgInfo == null) {
				AppUtils.PackageInfoListDirty = true;
			} else {
				AppUtils.addPackageInfoCache(pkgInfo);
			}
			if(APP_CHANGED_LISTENERs.size() > 0){
				for (AppChangedListener appListener : APP_CHANGED_LISTENERs) {
					// Each listener call has its own try, so one failing listener does not stop
					// the others.
					try {
						AppInfo appInfo = AppUtils.loadAppInfo(context, pkgName);
						appListener.onAppAdded(appInfo.getPkgName());	
					} catch (Throwable e) {
					}
				}
			}
		} else {
			if (pkgInfo == null) {
				AppUtils.PackageInfoListDirty = true;
			if(APP_CHANGED_LISTENERs.size() > 0){
				for (AppChangedListener appListener : APP_CHANGED_LISTENERs) {
					try {
						AppInfo appInfo = AppUtils.loadAppInfo(context, pkgName);
						appListener.onAppChanged(appInfo.getPkgName());	
					} catch (Throwable e) {
					}
				}
			}
			} else {
				// A package that still exists but was disabled is reported to listeners as
				// removed, and a re-enabled one as added.
				if (AppUtils.isEnabledPackage(context, pkgName)) {
					AppUtils.addPackageInfoCache(pkgInfo);
					if(APP_CHANGED_LISTENERs.size() > 0){
						for (AppChangedListener appListener : APP_CHANGED_LISTENERs) {
							try {
								AppInfo appInfo = AppUtils.loadAppInfo(context, pkgName);
								appListener.onAppAdded(appInfo.getPkgName());	
							} catch (Throwable e) {
							}
						}
					}
				} else {
					AppUtils.removePackageInfoCache(pkgName);
					if(APP_CHANGED_LISTENERs.size() > 0){
						for (AppChangedListener appListener : APP_CHANGED_LISTENERs) {
							try {
								AppInfo appInfo = AppUtils.loadAppInfo(context, pkgName);
								appListener.onAppRemoved(appInfo.getPkgName());	
							} catch (Throwable e) {
							}
						}
					}
				}
			}
		}
	}
	
	public static void addAppRemovedListener(AppChangedListener appChangedListener){
		APP_CHANGED_LISTENERs.add(appChangedListener);
	}
	
	public static void clearAppRemovedListener(){
		APP_CHANGED_LISTENERs.clear();
	}

}
