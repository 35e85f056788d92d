package com.mo8.phonespeedup.actions;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;
import com.mo8.andashi.model.ProcessBean;
import com.mo8.andashi.rest.entites.CoreApp;
import com.mo8.andashi.rest.entites.PkgInfo;
import com.mo8.andashi.rest.entites.WhiteProcess;
import com.mo8.andashi.utils.AppUtils;
import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.phonespeedup.DbHelper;
import com.mo8.phonespeedup.ProcessListAdapter;
import com.mo8.phonespeedup.R;
import com.mo8.phonespeedup.SamplePagerAdapter;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Fills the shared runningProcess map and sends each bean as message 0. A scan runs only if the
 * saved time is more than 10 s away.
 */
public class FindProcessAction extends FindActionBase {
	/**
	 * Keyed by package name and shared with FindWhiteListAction. Each scan clears and refills it.
	 */
	public static HashMap<String, ProcessBean> runningProcess = null;

	private Context mContext;
	private Handler mHandler;
	private ProcessListAdapter adapter;
	/**
	 * Loaded from the database once and kept for the process lifetime, so later database changes
	 * are not seen.
	 */
	private static HashMap<String, PkgInfo> pkgMap;

	/**
	 * Minimum gap between scans in milliseconds.
	 */
	private static long FIND_PROCESS_TIME_INTERVEL = 10000L;

	public FindProcessAction(Context context, Handler handler,
			ProcessListAdapter adapter) {
		this.mContext = context;
		this.mHandler = handler;
		this.adapter = adapter;

	}

	/**
	 * Sorts the list, then signals 100 half a second later.
	 */
	public void doAction() {
		adapter.sortDefault();
		mHandler.sendEmptyMessageDelayed(SamplePagerAdapter.MSG_REFRESH_PAGE_PROCESS_FINISH, 500);
	}

	@Override
	public void preAction() {
	}

	public void doBackground() {
		long saveTime = SharedPrefreUtils.getLong(mContext,
				"setting_list_find_process_time_intervel", 0l);
		// abs also lets a saved time ahead of the clock trigger a scan. The default of 0 always
		// scans.
		if (Math.abs(System.currentTimeMillis() - saveTime) > FIND_PROCESS_TIME_INTERVEL) {
			Collection<PackageInfo> packages = AppUtils
					.getAllPackageInfo(mContext);
			PackageManager pm = mContext.getApplicationContext()
					.getPackageManager();
			ActivityManager activityManager = (ActivityManager) mContext
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processes = activityManager
					.getRunningAppProcesses();
			Iterator<ActivityManager.RunningAppProcessInfo> iterator = processes
					.iterator();
			HashSet<String> whiteList = getWhiteList(mContext);
			HashSet<String> defaultIgnoreNames = getAppDefaultIgnoreList(pm,
					mContext);
			defaultIgnoreNames.addAll(getCoreAppList(mContext));

			HashMap<String, PkgInfo> hashMapDescription = getPackageDescriptionList(mContext);
			if (runningProcess == null)
				runningProcess = new HashMap<String, ProcessBean>();
			runningProcess.clear();
			while (iterator.hasNext()) {
				ActivityManager.RunningAppProcessInfo si = iterator.next();
				if (si.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE) {
					int pid = si.pid;
					int uid = si.uid;
					PackageInfo tempPackageInfo = getPackageInfo(si.processName,
							packages);

					if (tempPackageInfo != null
							&& !defaultIgnoreNames
									.contains(tempPackageInfo.packageName)) {

						int[] myMempid = new int[] { pid };
						int memSize = activityManager
								.getProcessMemoryInfo(myMempid)[0]
								.getTotalPrivateDirty();

						ProcessBean bean = new ProcessBean();
						bean.getPkgInfo().setLabel(tempPackageInfo.applicationInfo.loadLabel(pm)
										.toString());
						bean.setPid(pid);
						bean.setUid(uid);
						bean.getPkgInfo().setPkgName(tempPackageInfo.packageName);
						bean.setProcessName(si.processName);
						bean.setMemory(memSize * 1024);
						bean.getPkgInfo().setVersionName(tempPackageInfo.versionName);
						bean.getPkgInfo().setVersionCode(tempPackageInfo.versionCode);
						bean.setWhiteList(false);

						PkgInfo info = hashMapDescription
								.get(tempPackageInfo.packageName);
						if (info != null) {
							// A missing or empty description falls back to the default string
							// resource.
							if (info.getDescription() != null
									&& !info.getDescription().equals("")) {
								bean.getPkgInfo().setDescription(info.getDescription());
							} else {
								bean.getPkgInfo()
										.setDescription(
												mContext.getString(R.string.process_default_description));
							}
							if (info.isSuggestDisableAutoBoot()) {
								bean.setSuggestClose(true);
							} else {
								bean.setSuggestClose(false);
							}
						} else {
							bean.getPkgInfo()
									.setDescription(
											mContext.getString(R.string.process_default_description));
							bean.setSuggestClose(false);
						}

						if ((tempPackageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
							bean.setSystem(false);
						} else {
							bean.setSystem(true);
						}

						// Whitelisted processes are listed but start unchecked. All others start
						// checked.
						if (whiteList.contains(tempPackageInfo.packageName)) {
							bean.setChecked(false);
							bean.setWhiteList(true);
						} else {
							bean.setChecked(true);
							bean.setWhiteList(false);
						}

						if (mHandler != null) {
							// Extra processes of the same package chain as children, leaving one
							// map entry per package.
							if (runningProcess
									.containsKey(tempPackageInfo.packageName)) {
								bean.getChilds().add(
										runningProcess
												.get(tempPackageInfo.packageName));
							}
							runningProcess.put(tempPackageInfo.packageName,
									bean);
							mHandler.sendMessage(ActionMessage.obtain(
									0, bean));
						}
					}
				}
			}
		}
	}

	/**
	 * Packages never offered for killing: current home apps, all installed input methods and this
	 * suite's three packages. A new mutable set is returned so callers can add to it.
	 */
	public static HashSet<String> getAppDefaultIgnoreList(
			PackageManager packageManager, Context context) {
		HashSet<String> names = new HashSet<String>();
		getHomes(packageManager, names);
		getInputMethodList(names, context);
		names.add("com.mo8.andashi");
		names.add("com.mo8.appremove");
		names.add("com.mo8.phonespeedup");
		return names;
	}

	private static void getInputMethodList(HashSet<String> names, Context ctx) {
		InputMethodManager imm = (InputMethodManager) ctx
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		List<InputMethodInfo> inputMethods = imm.getInputMethodList();
		Iterator<InputMethodInfo> iterator = inputMethods.iterator();
		while (iterator.hasNext()) {
			InputMethodInfo mi = iterator.next();
			names.add(mi.getPackageName());
		}
	}

	private static void getHomes(PackageManager packageManager,
			HashSet<String> names) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);

		// MATCH_DEFAULT_ONLY limits results to activities that accept the default category.
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(
				intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo ri : resolveInfo) {
			names.add(ri.activityInfo.packageName);
		}
	}

	/**
	 * Matches an exact package name, or a "pkg:sub" process name to a non-system package that
	 * prefixes it. The first hit in iteration order wins, so with "com.a" and "com.a.b",
	 * "com.a.b:x" matches whichever comes first. Returns null for a null or unmatched name.
	 */
	public static PackageInfo getPackageInfo(String processName,
			Collection<PackageInfo> allAppList) {
		if (processName != null) {
			for (PackageInfo pakinfo : allAppList) {
				if (processName.equals(pakinfo.packageName))
					return pakinfo;
				else if (processName.startsWith(pakinfo.packageName)
						&& processName.contains(":"))
					// a sub-process of a non-system package belongs to that package
					if ((pakinfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0)
						return pakinfo;
			}
		}
		return null;
	}

	/**
	 * Package names of whitelist rows. A database error is printed and gives an empty set.
	 */
	public static HashSet<String> getWhiteList(Context mContext) {
		HashSet<String> dbWhitePkgSet = new HashSet<String>();
		DbUtils du = DbHelper.getDbUtils(mContext);
		try {
			List<WhiteProcess> ws = du.findAll(WhiteProcess.class);
			if (ws != null) {
				for (WhiteProcess w : ws) {
					PkgInfo pkgInfo = w.getPkgInfo();
					if (pkgInfo != null) {
						dbWhitePkgSet.add(pkgInfo.getPkgName());
					}
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return dbWhitePkgSet;
	}

	/**
	 * Package names of core app rows. A database error gives an empty set.
	 */
	public static HashSet<String> getCoreAppList(Context mContext) {
		
		HashSet<String> coreApp = new HashSet<String>();

		DbUtils du = DbHelper.getDbUtils(mContext);
		try {
			List<CoreApp> cs = du.findAll(CoreApp.class);
			if (cs != null) {
				for (CoreApp c : cs)
					coreApp.add(c.getPkgName());
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return coreApp;
	}

	/**
	 * Last launch time per package from a join. Duplicate package names keep the last row read.
	 */
	public static HashMap<String, Long> getLaunchTime(Context mContext) {
		HashMap<String, Long> hashMap = new HashMap<String, Long>();
		DbUtils du = DbHelper.getDbUtils(mContext);
		SqlInfo sqlInfo = new SqlInfo();
		sqlInfo.setSql("select l.lastLaunchTime,p.pkgName from PkgInfo as p inner join PkgLaunchInfo as l on p.id = l.pkgInfoId;");
		try {
			List<DbModel> result = du.findDbModelAll(sqlInfo);
			for (DbModel m : result) {
				hashMap.put(m.getString("pkgName"), m.getLong("lastLaunchTime"));
			}

		} catch (DbException e) {
			e.printStackTrace();
		}
		return hashMap;
	}

	/**
	 * First call loads every PkgInfo row. Later calls return the cached map, and a failed load
	 * stays cached as empty.
	 */
	public static HashMap<String, PkgInfo> getPackageDescriptionList(
			Context mContext) {
		if (pkgMap == null) {
			pkgMap = new HashMap<String, PkgInfo>();
			DbUtils du = DbHelper.getDbUtils(mContext);
			try {
				List<PkgInfo> pkgs = du.findAll(PkgInfo.class);
				if (pkgs != null) {
					for (PkgInfo p : pkgs) {
						pkgMap.put(p.getPkgName(), p);
					}
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
		return pkgMap;
	}
}
