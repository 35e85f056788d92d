package com.mo8.phonespeedup.actions;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.mo8.andashi.model.ProcessBean;
import com.mo8.andashi.utils.AppUtils;
import com.mo8.phonespeedup.Mo8DesktopActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Scans killable running processes. It sends message 100 at start, 101 for each process and 102
 * with the sorted final list.
 */
public class FindDeskProcessAction extends FindActionBase {

	private Context mContext;
	private Handler mHandler;
	/**
	 * When true, no scan runs and the existing ForceStopDeskAppsAction.ignoreBeans list is sent as
	 * the result.
	 */
	private boolean isIgnore;

	public FindDeskProcessAction(Context context, Handler handler) {
		this.mContext = context;
		this.mHandler = handler;
		this.isIgnore=false;
	}
	
	public FindDeskProcessAction(Context context, Handler handler, boolean isIgnore) {
		this.mContext = context;
		this.mHandler = handler;
		this.isIgnore=isIgnore;
	}
	
	public void doAction() {
		
	}

	@Override
	public void preAction() {
		mHandler.sendEmptyMessage(Mo8DesktopActivity.MSG_PROGRESS_LOAD_START);
	}
	public void doBackground() {
		if (!isIgnore) {
			// Cleared only on a fresh scan. The ignore path sends it unchanged.
			ForceStopDeskAppsAction.ignoreBeans.clear();
			Collection<PackageInfo> packages = AppUtils.getAllPackageInfo(mContext);
			PackageManager pm = mContext.getApplicationContext().getPackageManager();
			ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
			Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes.iterator();
			HashSet<String> whiteList = FindProcessAction.getWhiteList(mContext);
			// The whitelist is not in the skip set here, so whitelisted packages still appear,
			// flagged as ignored.
			HashSet<String> defaultIgnoreNames = FindProcessAction.getAppDefaultIgnoreList(pm, mContext);
			defaultIgnoreNames.addAll(FindProcessAction.getCoreAppList(mContext));
			HashMap<String, ProcessBean> tempNoRepeat = new HashMap<String, ProcessBean>();

			while (iterator.hasNext()) {
				ActivityManager.RunningAppProcessInfo si = iterator.next();
				if (si.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE) {
					int pid = si.pid;
					int uid = si.uid;
					PackageInfo tempPackageInfo = FindProcessAction.getPackageInfo(si.processName, packages);
					if (tempPackageInfo != null && !defaultIgnoreNames.contains(tempPackageInfo.packageName)) {

						int[] myMempid = new int[] { pid };
						// Reported in kB and multiplied by 1024 below to store bytes.
						int memSize = activityManager
								.getProcessMemoryInfo(myMempid)[0]
								.getTotalPrivateDirty();

						ProcessBean bean = new ProcessBean();
						bean.getPkgInfo().setLabel(
								tempPackageInfo.applicationInfo.loadLabel(pm)
										.toString());
						bean.setPid(pid);
						bean.setUid(uid);
						bean.getPkgInfo().setPkgName(tempPackageInfo.packageName);
						bean.setProcessName(si.processName);
						bean.setMemory(memSize * 1024);
						bean.getPkgInfo().setVersionName(tempPackageInfo.versionName);
						bean.getPkgInfo().setVersionCode(tempPackageInfo.versionCode);
						bean.setWhiteList(false);

						if (whiteList.contains(tempPackageInfo.packageName)) {
							bean.setIgnore(true);
						} else {
							bean.setIgnore(false);
						}

						if (mHandler != null)
						{
							// Several processes of one package collapse into a single entry. The
							// newest bean holds the earlier one as a child, so the map keeps one
							// bean per package.
							if (tempNoRepeat.containsKey(tempPackageInfo.packageName)) {
								bean.getChilds().add(tempNoRepeat.get(tempPackageInfo.packageName));
							}
							tempNoRepeat.put(tempPackageInfo.packageName, bean);
							mHandler.sendMessage(ActionMessage.obtain(Mo8DesktopActivity.MSG_PROGRESS_LOADING, bean));
						}
					}
				}
			}
			ArrayList<ProcessBean> arrayList = new ArrayList<ProcessBean>();
			for (Iterator<String> i = tempNoRepeat.keySet().iterator(); i.hasNext();) {
				arrayList.add(tempNoRepeat.get(i.next()));
			}
			// Largest memory first.
			Collections.sort(arrayList, new DefaultComparator());
			mHandler.sendMessage(ActionMessage.obtain(Mo8DesktopActivity.MSG_PROGRESS_LOAD_FINISH, arrayList));
		}else {
			mHandler.sendMessage(ActionMessage.obtain(Mo8DesktopActivity.MSG_PROGRESS_LOAD_FINISH, ForceStopDeskAppsAction.ignoreBeans));
		}
	}

	class DefaultComparator implements Comparator<ProcessBean> {

		@Override
		public int compare(ProcessBean lhs, ProcessBean rhs) {
			// Whitelisted beans sort after the rest, and each group is ordered by getMemoryAll
			// descending. This action sets whiteList false on every bean, so only the memory order
			// applies.
			if (lhs.isWhiteList()) {
				if (rhs.isWhiteList()) {
					return rhs.getMemoryAll() - lhs.getMemoryAll();
				} else {
					return 1;
				}
			} else if (rhs.isWhiteList()) {
				return -1;
			} else {
				return rhs.getMemoryAll() - lhs.getMemoryAll();
			}
		}

	}
}
