/*
 * Static helpers turn millisecond counts and byte counts into display text, or into an
 * hours/minutes map. The time helpers take whole hours first, subtract them, then take whole
 * minutes from what is left, dropping seconds. The size helpers share one ladder: a size of zero
 * or less gives "0M", and the bounds 1024, 1048576 and 1073741824 pick B, K, M or G, dividing by
 * that unit before formatting. The size variants differ only in which shared static DecimalFormat
 * gets the scaled value.
 */
package com.mo8.andashi.utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Util类：格式化数据
 * 
 */
public class FormatUtils {
	
	/**
	 * Pattern "#0.#" keeps at most one fractional digit, so 1536 bytes scaled to 1.5 prints "1.5";
	 * the one-argument formatFileSize uses it.
	 */
	private static DecimalFormat fileSizeFormat = new DecimalFormat("#0.#");
	/**
	 * No fractional digits; the value is rounded, so 1.6 prints "2".
	 */
	private static DecimalFormat fileIntegerFormat = new DecimalFormat("#0");
	private static DecimalFormat fileDecimalFormat = new DecimalFormat("#0.#");
	/**
	 * Two fractional digits; only the gigabyte branch of formatFileSizeDoubleAndInt uses it.
	 */
	private static DecimalFormat fileDecimalDoubleFormat = new DecimalFormat("#0.##");
	
	/**
	 * 将毫秒转换成日期类型字符串
	 * 
	 * @param time
	 * @param formatStr
	 * @return
	 */
	public static String formatDate(long time, String formatStr) {
		// A new formatter is built on every call, using the default locale and time zone;
		// formatStr must be a valid SimpleDateFormat pattern.
		SimpleDateFormat df = new SimpleDateFormat(formatStr);
		Date date = new Date(time);
		return df.format(date);
	}

	/**
	 * 将毫秒转换成小时:分钟
	 * 
	 * @param time
	 * @return
	 */
	public static String formatTimeSpan(long time) {
		// Example: 5,430,000 ms gives h = 1 and leaves 1,830,000 ms, then m = 30, so the result is
		// "1小时30分". Anything under a minute, including negative input, gives 0 for both parts.
		int h = 0;
		int m = 0;
		if (time >= 1000 * 60 * 60) {
			// h
			h = (int) (time / (1000 * 60 * 60));
			// The long literal keeps the product in long arithmetic. Without this subtraction the
			// minute count would still include the hours.
			time -= h * 1000L * 60 * 60;
		}
		if (time >= 1000 * 60) {
			// m
			m = (int) (time / (1000 * 60));
		}
		return h + "小时" + m + "分";
	}

	/**
	 * 将毫秒转换成map
	 * 
	 * @param time
	 * @return
	 */
	public static Map<String, Integer> formatTime(long time) {
		// Uses the same hour-then-minute split as formatTimeSpan, but returns the parts under the
		// keys "h" and "m".
		Map<String, Integer> map = new HashMap<String, Integer>();
		int h = 0;
		int m = 0;
		if (time >= 1000 * 60 * 60) {
			// h
			h = (int) (time / (1000 * 60 * 60));
			time -= h * 1000L * 60 * 60;
		}
		if (time >= 1000 * 60) {
			// m
			m = (int) (time / (1000 * 60));
		}
		map.put("h", h);
		map.put("m", m);
		return map;
	}
	
	/**
	 * 格式化文件尺寸
	 * @param size
	 * @return
	 */
	public static String formatFileSize(long size){
		String fileSizeString = "0M";
        // Zero and negative sizes both report "0M", not "0B".
        if (size <= 0) {
            fileSizeString = "0M";
        } else if (size < 1024) {
            fileSizeString = fileSizeFormat.format((double) size) + "B";
        } else if (size < 1048576) {
            // Example: 1536 is below 1048576, so 1536 / 1024 = 1.5 prints "1.5K".
            fileSizeString = fileSizeFormat.format((double) size / 1024) + "K";
        } else if (size < 1073741824) {
            fileSizeString = fileSizeFormat.format((double) size / 1048576) + "M";
        } else {
            fileSizeString = fileSizeFormat.format((double) size / 1073741824) + "G";
        }
        return fileSizeString;
	}
	
	/**
	 * 格式化文件尺寸
	 * @param size
	 * @param isInteger 是否只取整数部分的值
	 * @return
	 */
	public static String formatFileSize(long size,boolean isInteger){
		String fileSizeString = "0M";
		// isInteger picks the whole-number format or the one-decimal format; the ladder below is
		// the same as in the one-argument overload.
		DecimalFormat df = isInteger ? fileIntegerFormat : fileDecimalFormat;
        if (size <= 0) {
            fileSizeString = "0M";
        } else if (size < 1024) {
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
	 * 格式化文件尺寸(G以内取整数位，G取两位小数)
	 * @param size
	 * @return
	 */
	public static String formatFileSizeDoubleAndInt(long size){
		String fileSizeString = "0M";
        if (size <= 0) {
            fileSizeString = "0M";
        } else if (size < 1024) {
            fileSizeString = fileIntegerFormat.format((double) size) + "B";
        } else if (size < 1048576) {
            fileSizeString = fileIntegerFormat.format((double) size / 1024) + "K";
        } else if (size < 1073741824) {
            fileSizeString = fileIntegerFormat.format((double) size / 1048576) + "M";
        } else {
            // Only sizes of one gigabyte or more keep decimals: 1610612736 bytes scales to 1.5 and
            // prints "1.5G". Every smaller size is rounded to a whole number.
            fileSizeString = fileDecimalDoubleFormat.format((double) size / 1073741824) + "G";
        }
        return fileSizeString;
	}
}
