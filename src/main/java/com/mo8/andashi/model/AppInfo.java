/*
 * Holds one app's metadata, gathered from the installed package and from download listings, as a
 * bean of getters and setters. Most setters just store their value. setLabel trims the name, and
 * setApkPath also derives the APK size and looks up matching odex and dalvik-cache files on disk,
 * so those three values exist only after setApkPath runs. Identity in equals and hashCode is the
 * package name alone, and it must be set before instances go into hash-based collections.
 */
package com.mo8.andashi.model;

import android.text.TextUtils;

import com.mo8.andashi.rest.entites.PkgInfo;

import java.io.File;

/**
 * 应用实体类
 * 
 */
public class AppInfo {
	private String brief;
	private long downloadCount;
	private String downloadURL;
	private String iconURL;
	private PkgInfo pkgInfo;
	private String label;// 应用名称
	private String pkgName;// 包名称
	private String versionName;// 版本名称
	private int versionCode;// 版本号
	/**
	 * apk安装包所在的路径
	 */
	private String apkPath;
	/**
	 * Filled only by setApkPath from File.length(), so it stays 0 when the path is empty and is 0
	 * when the file is missing.
	 */
	private long apkSize;// apk大小
	/**
	 * odex文件所在的路径，如果没有则为null
	 */
	private String dexPath;
	/**
	 * dalvik cache路径
	 */
	private String dalvikCachePath;
	private String dataPath; // 程序data目录
	private String libPath; // lib路径
	private long firstInstallTime;
	private long lastLaunchTime;
	private boolean canUpdate; // 能否更新
	private String appSize;
	private String appID;
	private String search;
	private boolean isNotShow;
	/**
	 * 系统应用
	 */
	private boolean system;
	
	public boolean isNotShow() {
		return isNotShow;
	}

	public void setNotShow(boolean isNotShow) {
		this.isNotShow = isNotShow;
	}
	
	public String getSearch() {
		return search;
	}

	public void setSearch(String search) {
		this.search = search;
	}

	public String getAppSize() {
		return appSize;
	}

	public void setAppSize(String appSize) {
		this.appSize = appSize;
	}

	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getBrief() {
		return brief;
	}

	public void setBrief(String brief) {
		this.brief = brief;
	}

	public String getDownloadURL() {
		return downloadURL;
	}

	public void setDownloadURL(String downloadURL) {
		this.downloadURL = downloadURL;
	}

	public String getIconURL() {
		return iconURL;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	public PkgInfo getPkgInfo() {
		return pkgInfo;
	}

	public void setPkgInfo(PkgInfo pkgInfo) {
		this.pkgInfo = pkgInfo;
	}

	/**
	 * Never returns null: an unset label reads as an empty string.
	 */
	public String getLabel() {
		return label == null ? "" : label;
	}

	public void setLabel(String label) {
		// A null argument is ignored and any earlier label is kept; the regex strips leading and
		// trailing whitespace, e.g. "  Maps " becomes "Maps", while inner spaces stay.
		if (label != null) {
			this.label = label.replaceAll("(^\\s{1,})|(\\s{1,}$)", "");
		}
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getApkPath() {
		return apkPath;
	}

	public void setApkPath(String apkPath) {
		this.apkPath = apkPath;
		// An empty or null path is stored, but size, dexPath and dalvikCachePath are left
		// untouched.
		if (!TextUtils.isEmpty(apkPath)) {
			apkSize = new File(apkPath).length();
			// The odex sibling is found by renaming, e.g. /data/app/com.example-1.apk gives
			// /data/app/com.example-1.odex; dexPath is set only if that file exists, otherwise any
			// earlier value is kept.
			String filePath = apkPath.replace(".apk", ".odex");
			filePath = filePath.replace(".hk", "");
			File file = new File(filePath);
			if (file.exists()) {
				dexPath = filePath;
			}
			File apkFile = new File(apkPath);
			if (apkPath.startsWith("/system/app/")) {
				filePath = "/data/dalvik-cache/system@app@" + apkFile.getName()
						+ "@classes.dex";
				file = new File(filePath);
				if (file.exists()) {
					dalvikCachePath = filePath;
				}
			} else {
				filePath = "/data/dalvik-cache/data@app@" + apkFile.getName()
						+ "@classes.dex";
				file = new File(filePath);
				if (file.exists()) {
					dalvikCachePath = filePath;
				}
			}
		}
	}

	public long getApkSize() {
		return apkSize;
	}

	public String getDexPath() {
		return dexPath;
	}

	public String getDalvikCachePath() {
		return dalvikCachePath;
	}

	public String getDataPath() {
		return dataPath;
	}

	public void setDataPath(String dataPath) {
		this.dataPath = dataPath;
	}

	public String getLibPath() {
		return libPath;
	}

	public void setLibPath(String libPath) {
		this.libPath = libPath;
	}

	public long getFirstInstallTime() {
		return firstInstallTime;
	}

	public void setFirstInstallTime(long firstInstallTime) {
		this.firstInstallTime = firstInstallTime;
	}

	public long getLastLaunchTime() {
		return lastLaunchTime;
	}

	public void setLastLaunchTime(long lastLaunchTime) {
		this.lastLaunchTime = lastLaunchTime;
	}

	public boolean isCanUpdate() {
		return canUpdate;
	}

	public void setCanUpdate(boolean canUpdate) {
		this.canUpdate = canUpdate;
	}

	public void setDownloadCount(long downloadCount) {
		this.downloadCount = downloadCount;
	}

	public long getDownloadCount() {
		return downloadCount;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		AppInfo appInfo = (AppInfo) o;

		// pkgName is dereferenced, so an instance with no package name set throws
		// NullPointerException here; version and label are ignored, so two versions of one package
		// are equal.
		if (!pkgName.equals(appInfo.pkgName))
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return pkgName.hashCode();
	}

	@Override
	public String toString() {
		// String.valueOf turns an unset label into "null", e.g. "Maps,42" or "null,0".
		return new StringBuilder(String.valueOf(label)).append(',').append(versionCode).toString();
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	public boolean isSystem() {
		return system;
	}
}
