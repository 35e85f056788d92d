/*
 * Static fields that stay 0 and null until StasticManager's constructor fills them.
 */
package com.mo8.stat;

/** The installed app's version; StasticManager fills it from the package info. */
public class DeviceInfo {
	public static int versionCode;
	public static String appVersion;
}
