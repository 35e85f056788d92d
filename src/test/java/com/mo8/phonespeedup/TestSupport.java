/*
 * Helpers shared by the app's Robolectric tests: installing fake packages and running processes,
 * finding the process or store list in MainActivity's pager, flattening visible texts for string
 * comparison, and pumping the main looper while worker threads finish. runApp keeps every process
 * it adds in one static list and republishes the whole list on each call, so processes from
 * earlier calls stay running. waitFor is how tests meet background work: it idles the main looper
 * between checks so that results posted by workers are delivered.
 */
package com.mo8.phonespeedup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mo8.andashi.view.PushListView;

import com.mo8.stub.device.ShadowProcessMemory;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Shared test helpers: texts on screen and waiting for the app's worker threads. */
public class TestSupport {

	/**
	 * Static and never cleared, so it grows for the life of the JVM.
	 */
	private static final List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();

	/** Installs an app and runs it as a background process of the given memory (kB). */
	public static PackageInfo runApp(String pkg, String label, String processName, int pid, int kB, boolean system) {
		Context ctx = RuntimeEnvironment.getApplication();
		PackageInfo info = installApp(pkg, label, system, 3);
		// pkgList holds the package rather than the process name, and the uid is copied from the
		// installed app, tying the process to it.
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(processName, pid, new String[] { pkg });
		p.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		p.uid = info.applicationInfo.uid;
		processes.add(p);
		shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>(processes));
		ShadowProcessMemory.setPss(pid, kB);
		return info;
	}

	/** Installs an app (label, system flag, version code) in the host's package manager. */
	public static PackageInfo installApp(String pkg, String label, boolean system, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		// versionName follows the code, e.g. 3 gives "1.3".
		info.versionName = "1." + versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.name = label;
		info.applicationInfo.nonLocalizedLabel = label;
		// The uid lies in 10000 to 18999: the remainder of the hash by 9000 is in -8999..8999 and
		// its absolute value is added; two packages may get the same uid.
		info.applicationInfo.uid = 10000 + Math.abs(pkg.hashCode() % 9000);
		// FLAG_SYSTEM is the only flag set; user apps get 0.
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		return info;
	}

	/** The list of the process page, or of the store page (a PushListView). */
	public static ListView list(Activity main, boolean store) {
		ViewGroup pager = (ViewGroup) main.findViewById(R.id.viewpager);
		// Only pager pages that exist as children are searched; a page not yet created yields
		// null.
		for (int i = 0; i < pager.getChildCount(); i++) {
			ListView list = (ListView) pager.getChildAt(i).findViewById(R.id.ll_app_list);
			// The store list is the PushListView subclass; the process list is any other ListView
			// with the same id.
			if (list != null && (list instanceof PushListView) == store) {
				return list;
			}
		}
		return null;
	}

	/** The texts of the visible TextViews under a view, one per line. */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// A view that is not VISIBLE is skipped with its whole subtree, so gone or invisible parts
		// never reach the text.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty TextViews add nothing, not even a blank line.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	/** Runs the main looper until the condition holds (or 15 s pass); worker threads post to it. */
	public static boolean waitFor(Callable<Boolean> condition) {
		// The 15 s deadline is in wall-clock time, since the workers run on real threads.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				// Idling runs what is already posted to the main looper, delivering workers'
				// results before the condition is checked.
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return true;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// An exception from the condition, or an interrupt while sleeping, reaches the caller
			// as a RuntimeException.
			throw new RuntimeException(e);
		}
		// A timeout returns false instead of throwing; callers wrap the result in assertTrue.
		return false;
	}
}
