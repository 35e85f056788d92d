/*
 * Cleans memory without a process list from the caller. It reads available memory and finds
 * running processes at IMPORTANCE_PERCEPTIBLE or a larger value, mapping each to its package. It
 * drops packages in FindProcessAction's default-ignore, core and white lists. The remaining
 * packages are force-stopped on root and then killed through ActivityManager. Afterwards it
 * broadcasts the used-memory percentage and, one second later, shows a toast with the memory
 * freed. toastHandler is created with the instance, so construction must happen on a thread that
 * has a Looper.
 */
package com.mo8.phonespeedup.actions;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.mo8.andashi.utils.AppUtils;
import com.mo8.andashi.utils.MemoryUtils;
import com.mo8.andashi.utils.ShellUtils;
import com.mo8.andashi.view.ToastUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class WidgetCleanAppsAction extends ForceStopActionBase{

	public static final String KEY_WIDGET_CLEAN_PROGRESS="key_widget_clean_progress";
	
	private Context mContext;
	/**
	 * arg1 carries the speed percentage and arg2 the freed bytes. A non-positive arg2, for example
	 * when available memory dropped, shows the fixed message instead.
	 */
	private Handler toastHandler= new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.arg2 > 0) {
				ToastUtils.showToastClean(mContext, "释放内存"+ MemoryUtils.formatFileSize(msg.arg2, false) + ",提升速度" + msg.arg1 + "%");
			}else {
				ToastUtils.showToastClean(mContext, "手机已达最佳状态");
			}
		}
	};
	
	public WidgetCleanAppsAction(Context context){
		this.mContext=context;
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
		long beforMemory=MemoryUtils.getAvailableMemory(mContext);
		Collection<PackageInfo> packages = AppUtils.getAllPackageInfo(mContext);

		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);

		PackageManager pm = mContext.getApplicationContext()
				.getPackageManager();
		HashSet<String> defaultIgnoreNames = FindProcessAction
				.getAppDefaultIgnoreList(pm, mContext);
		
		defaultIgnoreNames.addAll(FindProcessAction.getCoreAppList(mContext));
		
		defaultIgnoreNames.addAll(FindProcessAction.getWhiteList(mContext));
				
				
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager
				.getRunningAppProcesses();
		Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes.iterator();
		
		// A set, so a package running several processes is stopped once.
		HashSet<String> packagesToStop = new HashSet<String>();

		
		while (iterator.hasNext()) {
			ActivityManager.RunningAppProcessInfo si = iterator.next();
			// only processes that are perceptible or less important
			if(si.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE){
				PackageInfo tempPackageInfo=FindProcessAction.getPackageInfo(si.processName, packages);
				// A null from getPackageInfo means no installed package matched the process name,
				// and the process is skipped.
				if(tempPackageInfo!=null && !defaultIgnoreNames.contains(tempPackageInfo.packageName))
					packagesToStop.add(tempPackageInfo.packageName);
			}
		}
		
		if (ShellUtils.hasRooted()) {
			String packageName="";
			for (String pName : packagesToStop) {
				packageName = packageName + pName + " ";
			}
			AppUtils.forceStopPackage(packageName);
		}
		
		for (String pName : packagesToStop) {
			activityManager.killBackgroundProcesses(pName);
		}
		
		long afterMemory=MemoryUtils.getAvailableMemory(mContext);
		
		Intent intent=new Intent("com.mo8.phonespeedup.action.appwidget.clean.end");
		intent.putExtra(KEY_WIDGET_CLEAN_PROGRESS, getPercentValue(
				MemoryUtils.getTotalMemorySize(mContext)-afterMemory, MemoryUtils.getTotalMemorySize(mContext)));
		mContext.sendBroadcast(intent);
		
		Message message = new Message();
		message.arg1 = getPercentSpeedValue(afterMemory-beforMemory, MemoryUtils.getTotalMemorySize(mContext));
		message.arg2 = (int) (afterMemory - beforMemory);
		toastHandler.sendMessageDelayed(message, 1000);
	}
	
	/**
	 * Returns at least 1, even for non-positive input. For example, 5 MB freed of 3000 MB is
	 * 0.16%, truncates to 0 and is raised to 1.
	 */
	private int getPercentSpeedValue(long memorySize, long totalMemorySize) {
		
		int percent = 1;
		if (memorySize > 0 && totalMemorySize > 0) {
			percent =(int) (((float) memorySize / totalMemorySize) * 100);
			if (percent == 0) {
				percent = 1;
			}
		}
		return percent;
	}
	
	/**
	 * Unlike getPercentSpeedValue, this gives 0 for non-positive input and has no floor of 1.
	 */
	private int getPercentValue(long memorySize, long totalMemorySize) {
		return memorySize > 0 && totalMemorySize > 0 ? (int) (((float) memorySize / totalMemorySize) * 100)
				:0;
	}

}
