/*
 * Static helpers about installed packages. getAllPackageInfo fills packageInfoMap from the package
 * manager, addPackageInfoCache and removePackageInfoCache keep it current, and
 * isPkgInstalled(String) answers from it, so that check only sees packages loaded by those calls.
 * loadAppInfo merges package manager data with PkgInfo and PkgLaunchInfo database rows into an
 * AppInfo. Install and force-stop actions are shell command strings run through ShellUtils, with
 * arguments quoted by shellQuote.
 */
package com.mo8.andashi.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.rest.entites.PkgInfo;
import com.mo8.andashi.rest.entites.PkgLaunchInfo;
import com.mo8.phonespeedup.DbHelper;
import com.mo8.stat.AnLog;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AppUtils {

    /**
     * Packages for which loadAppInfo returns null unless the self_show setting reads true.
     */
    public static final HashSet<String> selfAppSet = new HashSet<>(2);
    static{
        selfAppSet.add("com.mo8.appremove");
        selfAppSet.add("com.mo8.andashi");
    }
    /**
     * Public so other code can force a reload; it is cleared only after a reload completes.
     */
    public static boolean PackageInfoListDirty = true;
    private static final ConcurrentHashMap<String, PackageInfo> packageInfoMap = new ConcurrentHashMap<>(200);
    private static final Hashtable<String, AppInfo> cache = new Hashtable<>(200);

    synchronized
    public static Collection<PackageInfo> getAllPackageInfo(Context context) {
        // Reloads when the map is empty or marked dirty. The map is cleared first, so a failure
        // mid-load leaves a partial map with the flag still true, and the next call retries. The
        // returned collection is a live view of the map, not a copy.
        if (packageInfoMap.size() == 0 || PackageInfoListDirty) {
            try {
                packageInfoMap.clear();
                List<PackageInfo> packageInfoList = context.getPackageManager().getInstalledPackages(0);
                for (PackageInfo p : packageInfoList) {
                    packageInfoMap.put(p.packageName, p);
                }
                PackageInfoListDirty = false;
            } catch (Throwable ignored) {
            }
        }
        return packageInfoMap.values();
    }

    public static void addPackageInfoCache(PackageInfo packageInfo){
        packageInfoMap.put(packageInfo.packageName, packageInfo);
    }
    public static void removePackageInfoCache(String pkgName){
        packageInfoMap.remove(pkgName);
    }

    public static AppInfo loadAppInfo(Context context, String pkgName) {
        AppInfo apkInfo;

        if(selfAppSet.contains(pkgName) && !SharedPrefreUtils.getBoolean(context, "self_show")) {
            // do not show myself.
            return null;
        }else if (cache.contains(pkgName)) {
            apkInfo = cache.get(pkgName);
        } else {
            apkInfo = new AppInfo();
            apkInfo.setPkgName(pkgName);
            // 预先找给默认值
            apkInfo.setLabel(pkgName);

            // A missing package throws and is ignored, leaving only the package name and the
            // default label. The label becomes the loaded label when loadLabel succeeds, or empty
            // if it returns null.
            try {
                PackageManager pm = context.getPackageManager();
                int flag = 0;
                PackageInfo pkgInfo = pm.getPackageInfo(pkgName, flag);
                if(pkgInfo != null && pkgInfo.applicationInfo != null) {
                    ApplicationInfo appInfo = pkgInfo.applicationInfo;
                    apkInfo.setFirstInstallTime(pkgInfo.firstInstallTime);
                    apkInfo.setApkPath(appInfo.sourceDir);
                    apkInfo.setDataPath(appInfo.dataDir);
                    apkInfo.setLibPath(appInfo.nativeLibraryDir);
                    apkInfo.setVersionName(pkgInfo.versionName);
                    apkInfo.setVersionCode(pkgInfo.versionCode);

                    // FLAG_SYSTEM is a single bit, so the masked value is either 0 for a user app
                    // or the bit itself for a system app.
                    if( (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0){
                        apkInfo.setSystem(false);
                    }else{
                        apkInfo.setSystem(true);
                    }

                    CharSequence label = pkgInfo.applicationInfo.loadLabel(pm);
                    apkInfo.setLabel(label == null ? "" : label.toString());
                }
            } catch (Throwable ignored) {
            }

            // The database step runs even when the package lookup failed. The result is cached
            // under the package name only if this step finishes without throwing; otherwise it is
            // still returned, uncached.
            try {
                // 从数据库里找PkgInfo
                DbUtils du = DbHelper.getDbUtils(context);
                PkgInfo pkg = du.findFirst(Selector.from(PkgInfo.class).where("pkgName", "=", pkgName));
                if (pkg != null) {
                    apkInfo.setPkgInfo(pkg);
                    // 看看有没有发射过
                    PkgLaunchInfo pkgLaunchInfo = du.findFirst(Selector.from(PkgLaunchInfo.class).where("pkgInfoId", "=", pkg.getId()));
                    if (pkgLaunchInfo != null) {
                        apkInfo.setLastLaunchTime(pkgLaunchInfo.getLastLaunchTime().getTime());
                    }
                }

                cache.put(pkgName, apkInfo);
            } catch (Throwable ignored) {
            }
        }
        return apkInfo;
    }

    /**
     * 找到自己实际在的路径
     */
    public static String getSelfPath(Context context) {

        // Scans the top level of /system/app for files ending in .apk, parses each one and returns
        // the first whose package is com.mo8.appremove. It returns null when none matches or the
        // folder is absent; parse errors are printed and the scan continues.
        PackageManager packageManager = context.getPackageManager();
        File file = new File("/system/app");
        if (file.exists()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                if( f.getPath().endsWith(".apk")) {
                    try{
                        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(f.getPath(), PackageManager.GET_ACTIVITIES);
                        if(packageInfo != null) {
                            AnLog.e(AppUtils.class,f.getPath());
                            if( packageInfo.packageName.equalsIgnoreCase("com.mo8.appremove") ){
                                return f.getPath();
                            }
                        }
                    }catch (Throwable e){
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    /**
     * 给出包名检测是否已经安装了
     */
    public static boolean isPkgInstalled(String pkgName){
        return packageInfoMap.containsKey(pkgName);
    }

    /**
     * 给出包名检测是否已经安装了
     */
    public static boolean isPkgInstalled(PackageManager pm,String pkgName){
        try {
            // Any result without NameNotFoundException counts as installed.
            PackageInfo pkgInfo = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);//需要卸载的pkg的具体主要Activity信息
            if (pkgInfo != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return false;
    }
    /**
     * 直接强制停止某软件
     */
    public static void forceStopPackage(String pkgName){
        // The package name is quoted so it reaches the command as a single argument.
        ShellUtils.runCmdWithoutResult("andashi_service force-stop " + shellQuote(pkgName));
    }

    /**
     * 强制安装自己
     */
    public static void forceInstallAndashi(String path){
        // Steps are joined with &&, so the reinstall runs only if the stop succeeded and the
        // service start only if the reinstall did; -r reinstalls while keeping app data.
        ShellUtils.runCmdWithoutResult("andashi_service force-stop com.mo8.andashi"+" && pm install -r "+shellQuote(path)+" && am startservice -n com.mo8.andashi/com.mo8.andashi.service.Mo8MemoryService");
    }
    /**
     * 强制安装一分应用
     */
    public static void forceInstall(String path,String pkgName){
        ShellUtils.runCmdWithoutResult("andashi_service force-stop "+shellQuote(pkgName)+" && pm install -r "+shellQuote(path));
    }
    public static void install(String path){
        ShellUtils.runCmdWithoutResult("pm install -r "+shellQuote(path));
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'', so a'b becomes
     * 'a'\''b'; a null value becomes the text null.
     */
    private static String shellQuote(String arg) {
        return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
    }

    public static boolean isEnabledPackage(Context context, String pkgName) {
        try {
            PackageManager pm = context.getPackageManager();
            // Enabled-setting constants are DEFAULT 0, ENABLED 1, then DISABLED 2 and higher
            // disabled states, so only default or explicitly enabled counts. An unknown package
            // throws and yields false.
            if( pm.getApplicationEnabledSetting(pkgName) < PackageManager.COMPONENT_ENABLED_STATE_DISABLED){
                return true;
            }else{
                return false;
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean isValidApk(Context context, String apkFile) {
        try{
            // True when the file parses as a package archive; false when parsing returns null or
            // throws.
            PackageInfo pkgInfo = context.getPackageManager().getPackageArchiveInfo(apkFile, PackageManager.GET_ACTIVITIES);
            if(pkgInfo != null){
                return true;
            }
            return false;
        }catch (Throwable e){
            return false;
        }
    }

    private static HashSet<String> launchers;
    public static boolean isLauncher(PackageManager pm, String pkgName) {
        // The home-app set is filled on the first call and reused afterwards, so launchers
        // installed later are not seen. A failed query leaves the set empty for the life of the
        // process.
        if (launchers == null) {
            launchers = new HashSet<>();
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo ri : resolveInfo) {
                    launchers.add(ri.activityInfo.packageName);
                }
            } catch (Throwable ignored) {
            }
        }
        return launchers.contains(pkgName);
    }
}
