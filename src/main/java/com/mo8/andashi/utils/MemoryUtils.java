/*
 * Device memory helpers. Total RAM is read once from /proc/meminfo and cached in a static field,
 * and available RAM comes from the system ActivityManager. The byte counts these two return are
 * the inputs that getUsedPercentValue takes. formatFileSize turns byte counts into text, and
 * killBackgroundProcesses stops a package, with an extra forced stop on rooted devices.
 */
package com.mo8.andashi.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 *  Util类：内存相关
 *
 */
public class MemoryUtils {
	
	/**
	 * Cached total in bytes. 0 means it has not been read yet, so a failed read is tried again on
	 * the next call.
	 */
	private static long memTotal = 0l;
	
	private static DecimalFormat fileIntegerFormat = new DecimalFormat("#0");
	private static DecimalFormat fileDecimalFormat = new DecimalFormat("#0.#");
	
	/**
	 * 获取内存大小
	 * 
	 * @param context
	 * @return
	 */
	public static long getTotalMemorySize(Context context) {

		if (memTotal != 0) {
			return memTotal;
		}

		String dir = "/proc/meminfo";
		try {
			FileReader fr = new FileReader(dir);
			BufferedReader br = new BufferedReader(fr, 2048);
			// Only the first line is read; the code expects the MemTotal entry there, with its
			// value in kB.
			String memoryLine = br.readLine();
			String subMemoryLine = memoryLine.substring(memoryLine
					.indexOf("MemTotal:"));
			br.close();
			// Removing every non-digit leaves the kB figure: "MemTotal:  1877384 kB" becomes
			// 1877384, and multiplying by 1024 gives bytes.
			memTotal = Integer.parseInt(subMemoryLine.replaceAll("\\D+", ""))
					* 1024l;
			return memTotal;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// After an IOException it returns 0 and leaves the cache unset.
		return 0;
	}

	/**
	 * 获取可用内存大小
	 * 
	 * @param context
	 *            Context
	 * @return long
	 */
	public static long getAvailableMemory(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(memoryInfo);
		return memoryInfo.availMem;
	}
	
	/**
	 * 格式化文件尺寸
	 * @param size
	 * @param isInteger 是否只取整数部分的值
	 * @return
	 */
	public static String formatFileSize(long size,boolean isInteger){
		String fileSizeString = "0M";
		DecimalFormat df = isInteger ? fileIntegerFormat : fileDecimalFormat;
        // There is no "0M" case here: zero or negative sizes fall into the bytes branch, so 0
        // prints "0B".
        if (size < 1024) {
            fileSizeString = df.format((double) size) + "B";
        } else if (size < 1048576) {
            fileSizeString = df.format((double) size / 1024) + "K";
        } else if (size < 1073741824) {
            fileSizeString = df.format((double) size / 1048576) + "M";
        } else {
            fileSizeString = df.format((double) size / 1073741824) + "G";
        }
        return fileSizeString;
	}
	
	/**
	 * 获取内存已用空间占总空间的百分比（单位%）
	 * @param totalMemory 总内存
	 * @param availableMemory 可用内存
	 * @return
	 */
	public static int getUsedPercentValue(long totalMemory, long availableMemory){
		// The float cast stops integer division from truncating the ratio. Example: total 2000 and
		// available 500 give 1500 / 2000 = 0.75, times 100 = 75. The final int cast drops any
		// fraction.
		return (int) ((float) (totalMemory - availableMemory) / totalMemory * 100);
	}
	
	/**
	 * Asks the system to kill the package's background processes. When ShellUtils reports root, it
	 * also calls AppUtils.forceStopPackage.
	 */
	public static void killBackgroundProcesses(Context context, String pkgName) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.killBackgroundProcesses(pkgName);
		if (ShellUtils.hasRooted()) {
			AppUtils.forceStopPackage(pkgName);
		}
	}
}
