/*
 * Keeps a floating memory window in step with user settings and runs automatic app cleanups in the
 * background. A Timer runs RefreshTask every second on its own thread. It reads the window
 * settings and the foreground task, then posts window create, update or remove calls to the
 * main-thread handler. A screen receiver registered in onCreate queues a cleanup when the screen
 * turns off. On screen on, it shows the result that CleanHandler stored in cleanMemory and
 * speedPromote. Lock-screen and low-memory cleanups share one stored timestamp, so together they
 * run at most once per 15 minutes.
 */
package com.mo8.andashi.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.mo8.andashi.utils.MemoryUtils;
import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.andashi.utils.action.DelayActionHandler;
import com.mo8.andashi.view.Mo8WindowManager;
import com.mo8.andashi.view.ToastUtils;
import com.mo8.phonespeedup.actions.AutoCleanAppsAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Mo8MemoryService extends Service {
	// 服务是否在运行
	public static boolean running = false;

	private Timer timer;
	private RefreshTask refreshTask;
	/**
	 * Created while the service is constructed on the main thread, so runnables posted from the
	 * timer thread change the window on the main thread.
	 */
	private Handler handler = new Handler();
	private CleanHandler cleanHandler = new CleanHandler();

	/**
	 * Result of the last cleanup, written by CleanHandler; the next screen on shows it and resets
	 * it to 0 and an empty string. A toast needs both a positive percent and a non-empty size.
	 */
	private int speedPromote = 0;
	private String cleanMemory = "";

	private Context mContext;

	public static final String Setting_auto_clean_on_keyguard_time = "auto_clean_on_keyguard_time";
	/**
	 * 1000 * 60 * 15 = 900,000 ms, the minimum gap between automatic cleanups.
	 */
	public static final long AUTO_CLEAN_TIME_INTERVEL = 1000 * 60 * 15;// 15 // 分
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		running = true;

	}

	@Override
	public void onCreate() {
		super.onCreate();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		// Screen on and off broadcasts reach only receivers registered at runtime, so this one
		// lives from onCreate to onDestroy.
		registerReceiver(mScreenChangeedReceiver, filter);

		mContext = getApplicationContext();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start request cancels the current refresh task and schedules a fresh one every 1000
		// ms with no initial delay, so repeated starts leave a single task running. The timer is
		// created only when none exists.
		if (timer == null) {
			timer = new Timer();
			if (refreshTask != null) {
				refreshTask.cancel();
			}
			refreshTask = new RefreshTask();
			timer.scheduleAtFixedRate(refreshTask, 0, 1000);
		} else {
			if (refreshTask != null) {
				refreshTask.cancel();
			}
			refreshTask = new RefreshTask();
			timer.scheduleAtFixedRate(refreshTask, 0, 1000);
		}

		return super.onStartCommand(intent, 1, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mScreenChangeedReceiver);

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		// The service starts itself again while being destroyed, then clears running.
		Intent intent = new Intent(this, Mo8MemoryService.class);
		startService(intent);
		running = false;
		Log.e("", "Service onDestroy");
	}

	private BroadcastReceiver mScreenChangeedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, Intent intent) {
			final String action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action)) {

				if (SharedPrefreUtils.getBoolean(mContext, "settings_lock_auto_clean_on_keyguard", true)) {
					if (cleanMemory != null && speedPromote > 0 && !cleanMemory.equals("")) {

						ToastUtils.showToastCleanLong(mContext, "释放内存" + cleanMemory + ",提升速度" + speedPromote + "%");
						cleanMemory = "";
						speedPromote = 0;
					}
				}
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				// A cleanup is queued only if the setting is on (default true) and the 15-minute
				// gap has passed. The timestamp is saved first, so another screen off within the
				// gap queues nothing. The action reports back through cleanHandler.
				if (SharedPrefreUtils.getBoolean(mContext, "settings_lock_auto_clean_on_keyguard", true)) {
					if (getShowMemoryTime()) {
						saveShowMemoryTime();// 保存后台加速时间
						// 运行后台加速 。
						DelayActionHandler delayActionHandler = new DelayActionHandler();
						AutoCleanAppsAction autoCleanAppsAction = new AutoCleanAppsAction(mContext, cleanHandler);
						delayActionHandler.addDelayAction(autoCleanAppsAction);
					}
				}
			}

		}

	};

	class RefreshTask extends TimerTask {

		@Override
		public void run() {
				// Setting off removes a showing window. Desktop-only mode shows or updates the
				// window while a home app is on top and removes it elsewhere. Otherwise the window
				// is shown or updated everywhere. The checks run on the timer thread, while the
				// window changes are posted to the main thread.
				if (isOpenFloatWindow()) // 显示
				{
					if (isShowOnlyOnDesktop()) // 只有在桌面才显示
					{
						if (isHome()) { // 当前在桌面

							if (Mo8WindowManager.isWindowShowing()) {

								handler.post(new Runnable() {
									public void run() {
										Mo8WindowManager.updateUsedPercent(getApplicationContext());
									}
								});
							} else {

								handler.post(new Runnable() {
									public void run() {
										Mo8WindowManager.createSmallWindow(getApplicationContext());
									}
								});
							}

						} else { // 当前不在桌面，移除通知

							if (Mo8WindowManager.isWindowShowing()) {
								handler.post(new Runnable() {
									public void run() {
										Mo8WindowManager.removeSmallWindow(getApplicationContext());
									}
								});
							}
						}
					} else { // 不区分是否在桌面。
						if (Mo8WindowManager.isWindowShowing()) {
							handler.post(new Runnable() {
								public void run() {
									Mo8WindowManager.updateUsedPercent(getApplicationContext());
								}
							});
						} else {

							handler.post(new Runnable() {
								public void run() {
									Mo8WindowManager.createSmallWindow(getApplicationContext());
								}
							});
						}

					}
				} else { // 不显示
					if (Mo8WindowManager.isWindowShowing()) {

						handler.post(new Runnable() {
							public void run() {
								Mo8WindowManager.removeSmallWindow(getApplicationContext());
							}
						});
					}
				}
		}

	}

	private boolean isOpenFloatWindow() {
		return SharedPrefreUtils.getBoolean(mContext, "settings_open_float_window", true);
	}

	private boolean isShowOnlyOnDesktop() {
		return SharedPrefreUtils.getBoolean(mContext, "settings_float_window_only_desktop_tip", true);
	}

	private int getAndroidSDKVersion() {
		int version = 0;
		try {
			version = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {

		}
		return version;
	}

	/**
	 * Compares the package of the top running task with the home-screen packages; false when no
	 * task is listed.
	 */
	private boolean isHome() {

		ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);

		return !rti.isEmpty() && getHomes().contains(rti.get(0).topActivity.getPackageName());
	}

	/**
	 * 获得属于桌面的应用的应用包名称
	 * 
	 * @return 返回包含所有包名的字符串列表
	 */
	private List<String> getHomes() {
		List<String> names = new ArrayList<String>();
		PackageManager packageManager = this.getPackageManager();
		// 属性
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// Every activity answering the home intent counts, not only the default launcher. The
		// query runs on each call, which is once per second while desktop-only mode is on.
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo ri : resolveInfo) {
			names.add(ri.activityInfo.packageName);
		}
		return names;
	}

	private void saveShowMemoryTime() {
		SharedPrefreUtils.putLong(mContext, Setting_auto_clean_on_keyguard_time, System.currentTimeMillis()); // 当前时间。
	}

	private boolean getShowMemoryTime() {
		long time = SharedPrefreUtils.getLong(mContext, Setting_auto_clean_on_keyguard_time, 0L); // 上次清理时间
		// True when no time was saved (default 0 gives a huge interval), when the clock went back
		// (interval ≤ 0), or after more than 900,000 ms. For example, saved 1,000,000 and now
		// 1,600,000 gives 600,000, so false.
		long timeInterval = (System.currentTimeMillis() - time);
		if (timeInterval <= 0 || timeInterval > AUTO_CLEAN_TIME_INTERVEL) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Writes the same key as saveShowMemoryTime, so a low-memory cleanup also delays the next
	 * lock-screen cleanup, and the reverse.
	 */
	private void saveShowLowMemoryTime() {
		SharedPrefreUtils.putLong(mContext, Setting_auto_clean_on_keyguard_time, System.currentTimeMillis()); // 当前时间。
	}

	private boolean getShowLowMemoryTime() {
		long time = SharedPrefreUtils.getLong(mContext, Setting_auto_clean_on_keyguard_time, 0L); // 上次清理时间
		long timeInterval = (System.currentTimeMillis() - time);
		if (timeInterval <= 0 || timeInterval > AUTO_CLEAN_TIME_INTERVEL) {
			return true;
		} else {
			return false;
		}
	}

	class CleanHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// what 0 carries a cleanup result: arg1 is a byte count formatted for display and arg2
			// the speed gain percent. A non-positive arg1 leaves the previous result in place.
			switch (msg.what) {
			case 0: {
				if (msg.arg1 > 0) {
					cleanMemory = MemoryUtils.formatFileSize(msg.arg1, true);
					speedPromote = msg.arg2;
				}
			}
				break;
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		// 判断内存过低时，自动加速下。

		if (getShowLowMemoryTime()) {
			boolean autoCleanOnLowMemory = SharedPrefreUtils.getBoolean(mContext, "settings_auto_clean_on_mem_low", false);
			if (autoCleanOnLowMemory) {
				saveShowLowMemoryTime();// 保存后台加速时间
				// 运行后台加速 。
				DelayActionHandler delayActionHandler = new DelayActionHandler();
				AutoCleanAppsAction autoCleanAppsAction = new AutoCleanAppsAction(mContext, cleanHandler);
				delayActionHandler.addDelayAction(autoCleanAppsAction);
			}
		}
	}
}
