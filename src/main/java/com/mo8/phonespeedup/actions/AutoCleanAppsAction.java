package com.mo8.phonespeedup.actions;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.mo8.andashi.utils.AppUtils;
import com.mo8.andashi.utils.MemoryUtils;
import com.mo8.andashi.utils.ShellUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Kills background packages with no list shown, then reports the memory gained to the handler.
 */
public class AutoCleanAppsAction extends ForceStopActionBase {
	private Context mContext;
	private Handler mHandler;

	public AutoCleanAppsAction(Context context, Handler handler) {
		this.mContext = context;
		this.mHandler = handler;
	}

	@Override
	public int getDelayTime() {
		return 0;
	}

	@Override
	public void doAction() {
	}

	@Override
	public void doBackground() {
		// Sampled before any kill, so the difference taken at the end measures memory freed.
		long beforMemory=MemoryUtils.getAvailableMemory(mContext);

		Collection<PackageInfo> packages = AppUtils.getAllPackageInfo(mContext);
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		PackageManager pm = mContext.getApplicationContext()
				.getPackageManager();

		// Home apps, input methods, this suite's packages, core apps and the whitelist are never
		// killed here.
		HashSet<String> defaultIgnoreNames = FindProcessAction.getAppDefaultIgnoreList(pm, mContext);
		defaultIgnoreNames.addAll(FindProcessAction.getCoreAppList(mContext));
		defaultIgnoreNames.addAll(FindProcessAction.getWhiteList(mContext));

		List<ActivityManager.RunningAppProcessInfo> processes = activityManager
				.getRunningAppProcesses();
		Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes
				.iterator();
		HashSet<String> packagesToStop = new HashSet<String>();
		while (iterator.hasNext()) {
			ActivityManager.RunningAppProcessInfo si = iterator.next();
			// Only processes at perceptible importance or less important (a higher value) are
			// candidates.
			if (si.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE) {
				PackageInfo tempPackageInfo = FindProcessAction.getPackageInfo(
						si.processName, packages);
				if (tempPackageInfo != null && !defaultIgnoreNames.contains(tempPackageInfo.packageName))
				{
					packagesToStop.add(tempPackageInfo.packageName);
				}
			}
		}
		
		// With root, every package is force-stopped in one call as a space-separated list, e.g. "a
		// b ". killBackgroundProcesses still runs afterwards either way.
		if (ShellUtils.hasRooted()) {
			String packageName="";
			for (String pName : packagesToStop) {
				packageName+=pName+" ";
			}
			AppUtils.forceStopPackage(packageName);
		}
		for (String pName : packagesToStop) {
			activityManager.killBackgroundProcesses(pName);
		}
		
		long afterMemory = MemoryUtils.getAvailableMemory(mContext);
		Message message = new Message();
		message.what = 0;
		// Raw difference in the units MemoryUtils returns. It can be negative if other apps
		// allocate meanwhile. The int cast drops high bits beyond int range.
		message.arg1 = (int)(afterMemory-beforMemory);
		message.arg2 = getPercentSpeedValue(afterMemory-beforMemory, MemoryUtils.getTotalMemorySize(mContext));
		mHandler.sendMessage(message);
	}

	/**
	 * Percent of total memory, never below 1: 50 of 1000 gives 5, 3 of 1000 gives 1 instead of 0.
	 * Zero or negative input also gives 1.
	 */
	private int getPercentSpeedValue(long memorySize, long totalMemorySize) {
		int percent = 1;

		if (memorySize > 0 && totalMemorySize > 0) {
			percent = (int) (((float) memorySize / (float) totalMemorySize) * 100);
			if (percent == 0) {
				percent = 1;
			}
		}
		return percent;
	}
	
}
