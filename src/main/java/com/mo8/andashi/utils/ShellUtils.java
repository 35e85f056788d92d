/*
 * Wraps root access. hasRooted probes su once by running id and caches the answer.
 * runCmdWithoutResult launches any command under the first su found. getSystemDev reads the
 * kernel's mount table.
 */
package com.mo8.andashi.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

/**
 * Runs commands in a root shell, "su -c". Only the places where Android keeps su are searched;
 * without su nothing runs and every command fails.
 */
public class ShellUtils {

	private static final String[] SU_PATHS = { "/system/xbin/su",
			"/system/bin/su", "/sbin/su" };

	private static Boolean rooted;

	/**
	 * True when an su binary exists and runs a command; the first answer is kept.
	 */
	public static synchronized boolean hasRooted() {
		// The cache is a Boolean, null until the first probe; synchronized keeps two first callers
		// from both probing.
		if (rooted == null) {
			rooted = runCmdWithoutResult("id");
		}
		return rooted;
	}

	/**
	 * Runs cmd through "su -c" and waits for it. The output is read and dropped. Returns true
	 * when it exits with 0.
	 */
	public static boolean runCmdWithoutResult(String cmd) {
		String su = null;
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				su = path;
				break;
			}
		}
		if (su == null) {
			return false;
		}
		try {
			Process p = new ProcessBuilder(su, "-c", cmd).redirectErrorStream(true).start();
			InputStream in = p.getInputStream();
			byte[] buf = new byte[1024];
			// Draining the merged stdout and stderr keeps the child from blocking on a full pipe
			// before waitFor.
			while (in.read(buf) != -1) {
			}
			return p.waitFor() == 0;
		} catch (IOException e) {
			return false;
		} catch (InterruptedException e) {
			return false;
		}
	}

	/**
	 * The device mounted on /system, from /proc/mounts, or null.
	 */
	public static String getSystemDev() {
		try {
			BufferedReader br = new BufferedReader(new FileReader("/proc/mounts"));
			try {
				String line;
				while ((line = br.readLine()) != null) {
					// Lines of /proc/mounts are device, mount point, type and options separated by
					// spaces, so f[1] is the mount point.
					String[] f = line.split(" ");
					if (f.length > 1 && "/system".equals(f[1])) {
						return f[0];
					}
				}
			} finally {
				br.close();
			}
		} catch (IOException e) {
		}
		return null;
	}
}
