/*
 * Wraps one private SharedPreferences file with static getters and setters, each call fetching the
 * file by name from the context. Writes use apply, so they return before the value reaches disk,
 * but later reads in the process already see the new value.
 */
package com.mo8.andashi.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one preferences file. Unset values read as "", false, 0, and -1
 * for getLong without a default.
 */
public class SharedPrefreUtils {

	/**
	 * Changing this name starts from an empty file, so every stored setting would read as its
	 * default.
	 */
	private static final String NAME = "mo8_settings";
	private static final String FIRST_START = "first_start";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(Context context, String key) {
		return getBoolean(context, key, false);
	}

	public static boolean getBoolean(Context context, String key, boolean def) {
		return prefs(context).getBoolean(key, def);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).apply();
	}

	public static int getInt(Context context, String key) {
		return prefs(context).getInt(key, 0);
	}

	public static void putInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).apply();
	}

	public static long getLong(Context context, String key) {
		// -1 rather than 0 marks a long never written, so a stored 0 can be told apart.
		return getLong(context, key, -1);
	}

	public static long getLong(Context context, String key, long def) {
		return prefs(context).getLong(key, def);
	}

	public static void putLong(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).apply();
	}

	public static String getString(Context context, String key) {
		return prefs(context).getString(key, "");
	}

	public static void putString(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).apply();
	}

	public static void remove(Context context, String key) {
		prefs(context).edit().remove(key).apply();
	}

	/**
	 * True until saveFirstStart(context, false) is called.
	 */
	public static boolean isFirstStart(Context context) {
		// Defaults to true, so a fresh install, or one whose data was cleared, reads as a first
		// start.
		return getBoolean(context, FIRST_START, true);
	}

	public static void saveFirstStart(Context context, boolean firstStart) {
		putBoolean(context, FIRST_START, firstStart);
	}
}
