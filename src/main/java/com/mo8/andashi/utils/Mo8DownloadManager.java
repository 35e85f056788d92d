/*
 * Wraps the com.mo8.download DownloadManager as one shared instance. It turns download callbacks
 * and package-install broadcasts into DownloadEvent objects, posts them to optional UI Handlers,
 * and broadcasts begin, finish and cancel actions. createInstance must run first, because it
 * stores the Context, installs the download callback and registers the PACKAGE_ADDED receiver;
 * before then getInstance returns null. The download overloads post a task and report its state.
 * The queries map the library's numeric task status onto DownloadEventType. Pause, resume and
 * delete pass the request to the library and then refresh the UI. The static map holds a
 * silent-install flag per URL, which is read and cleared when a download finishes.
 */
package com.mo8.andashi.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Button;

import com.mo8.download.DownLoadCallback;
import com.mo8.download.DownloadManager;
import com.mo8.download.DownloadTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mo8 下载管理类 下载监听/通知类 接口
 */
public final class Mo8DownloadManager {

	// 下载事件
	public static final class DownloadEventType {

		// 无下载任务
		public static final int NODOWNLOAD = 8;

		// 下载，开始下载
		public static final int START = 1;

		// 下载，继续下载,断点续传
		public static final int RESUME = 2;

		// 下载，暂停
		public static final int PAUSE = 3;

		// 下载，完成
		public static final int FINISH = 4;

		// 下载，正在下载
		public static final int RUN = 5;

		// 安装，完成安装
		public static final int INSTALL = 6;

		// 下载，重复下载
		public static final int DUPLICATE = 7;

	}

	/**
	 * Snapshot of one download or install state. getJsonObject flattens every field except the
	 * Button under the keys package, filePath, url, event, progress and isSlientInstall.
	 */
	public static final class DownloadEvent {

		public boolean isSlientInstall = false;

		public String mDownloadUrl;

		public String mPackageName;

		public String mFilePath;

		/**
		 * @see DownloadEventType
		 */
		public int mEventType;

		public int mProgress;

		/**
		 * Never set in this class and not included in the JSON.
		 */
		public Button view;

		public JSONObject getJsonObject() {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("package", mPackageName);
				jsonObject.put("filePath", mFilePath);
				jsonObject.put("url", mDownloadUrl);
				jsonObject.put("event", mEventType);
				jsonObject.put("progress", mProgress);
				jsonObject.put("isSlientInstall", isSlientInstall);
			} catch (JSONException e) {
			}
			// If a JSONException occurs, the object comes back partly filled instead of the call
			// failing.
			return jsonObject;
		}
	}

	/**
	 * Set by createInstance and null until then.
	 */
	private static Mo8DownloadManager sInstance;

	/**
	 * Static copy of the constructor's Context, used for broadcasts, for starting the installer
	 * and for preference writes.
	 */
	private static Context context;
	
	/**
	 * Maps download URL to its silent-install flag. The seven-argument download fills it, onFinish
	 * reads it, and finishing or deleting removes it.
	 */
	public static Map<String, Boolean>  map = new HashMap<String, Boolean>();

	/**
	 * 开始下载
	 */
	public final static String ACTION_DOWNLOAD_CHANGE_BEGIN = "com.mo8.phonespeedup.action.download.change.begin";
	/**
	 * 结束下载
	 */
	public final static String ACTION_DOWNLOAD_CHANGE_FINISH = "com.mo8.phonespeedup.action.download.change.finish";
	/**
	 * 取消下载
	 */
	public final static String ACTION_DOWNLOAD_CHANGE_CANCEL = "com.mo8.phonespeedup.action.download.change.cancel";

	private DownloadManager mDownloadManager; // 下载管理框架

	/**
	 * Both handlers are optional. updateUI sends each one that is set either a DownloadTask with
	 * what = 0, or a package name with what = 1 after an install.
	 */
	private Handler downloadListHandler;
	private Handler appListHandler;

	public void setAppListHandler(Handler handler) {
		this.appListHandler = handler;
	}

	public void setDownloadListHandler(Handler handler) {
		this.downloadListHandler = handler;
	}

	/**
	 * Only createInstance calls this, so the callback and the receiver are set up once, for the
	 * single instance.
	 */
	private Mo8DownloadManager(final Context context) {

		mDownloadManager = DownloadManager.getInstance(context);
		Mo8DownloadManager.context = context;
		mDownloadManager.setDownLoadCallback(new DownLoadCallback() {
			@Override
			public void onFinish(long id, String url) {
				// The task is looked up by id. A null result or an id of -1 means there is no
				// usable record, and the callback does nothing.
				DownloadTask task = mDownloadManager
						.getDownloadedTaskInfo(id);
				if(task != null && task.getId()!= -1){
					// Sends the finish broadcast first, then builds a FINISH event with the saved
					// path and the flag recorded for this URL. A URL missing from map stays
					// non-silent.
					Intent intent = new Intent(ACTION_DOWNLOAD_CHANGE_FINISH);
					intent.putExtra("url", url);
					context.sendBroadcast(intent);
					DownloadEvent event = new DownloadEvent();
					event.mDownloadUrl = url;
					event.mProgress = 100;
					event.mFilePath = task.getSavepath();
					event.mEventType = DownloadEventType.FINISH;
					event.mPackageName = task.getPackageName();
					if(map.containsKey(url)){
						event.isSlientInstall = map.get(url);
					}
					notifyDowloader(event);
					
					if(task.getId() != -1){
						updateUI(task);
					}
				}
			}

			@Override
			public void onLoading(long id, String url, long total, long current, long speedKBps,
					int progress) {
				// Each progress tick becomes a RUN event. notifyDowloader acts only on FINISH, so
				// the visible effect is the speed stored on the task and the UI message.
				DownloadTask task = mDownloadManager.getDownloadedTaskInfo(id);
				if(task != null && task.getId() != -1){
					DownloadEvent event = new DownloadEvent();
					event.mDownloadUrl = url;
					event.mProgress = progress;
					event.mFilePath = task.getSavepath();
					event.mEventType = DownloadEventType.RUN;
					event.mPackageName = task.getPackageName();
					notifyDowloader(event);

					if(task.getId() != -1){
						task.setSpeed(speedKBps);
						updateUI(task);
					}
				}
			}

			@Override
			public void onFailure(long id, String url, String strMsg) {
				super.onFailure(id, url, strMsg);
				// A failure only refreshes the UI; no event or broadcast is sent.
				DownloadTask task = mDownloadManager.getDownloadedTaskInfo(id);
				if(task != null && task.getId() != -1){
					if (task.getId()!= -1) {
						updateUI(task);
					}
				}
			}

			@Override
			public void onStart(long id, String url) {
				super.onStart(id, url);
				Log.e("", "Strar = " + url );
			}
		});

		// Fires for every newly added package, not just ones downloaded here. It sends an INSTALL
		// event with an empty URL and path, plus a what = 1 UI message.
		BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				// In a package: URI, the scheme-specific part is the package name.
				String packageName = intent.getData().getSchemeSpecificPart();
				DownloadEvent event = new DownloadEvent();
				event.mPackageName = packageName;
				Log.v("MyBroadcastReceiver", packageName);
				updateUI(packageName);
				event.mEventType = DownloadEventType.INSTALL;
				event.mProgress = 100;
				event.mDownloadUrl = "";
				event.mFilePath = "";
				notifyDowloader(event);

			}
		};
		IntentFilter intentFilter = new IntentFilter(
				"android.intent.action.PACKAGE_ADDED");
		intentFilter.addDataScheme("package");
		context.registerReceiver(broadcastReceiver, intentFilter);
	}

	// 通知下载
	private void notifyDowloader(DownloadEvent event) {

		// Only FINISH events do anything. A silent install stores the file path under the
		// preference key slient_install_path. Otherwise, if AppUtils accepts the file as an APK,
		// the package installer opens on it in a new task.
		if (event.mEventType == Mo8DownloadManager.DownloadEventType.FINISH) {
			if(event.isSlientInstall){
				if (context != null) {
					SharedPrefreUtils.putString(context, "slient_install_path",event.mFilePath);
				}
			}else{
				if(AppUtils.isValidApk(context, event.mFilePath)){
					Intent intent = new Intent();  
					intent.setAction(Intent.ACTION_VIEW);  
					intent.setDataAndType(Uri.parse("file://" + event.mFilePath),"application/vnd.android.package-archive");
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);  
					
				}
			}
			// Both paths clear the URL's flag and the package's notification, so a later download
			// of the same URL starts without the old flag.
			map.remove(event.mDownloadUrl);
			mDownloadManager.removeNotification(event.mPackageName);
		}

	}

	// 更新UI页面
	private void updateUI(DownloadTask task) {
		if (appListHandler != null) {
			Message msg = appListHandler.obtainMessage();
			msg.obj = task;
			msg.sendToTarget();
		}
		if (downloadListHandler != null) {
			Message msg = downloadListHandler.obtainMessage();
			msg.obj = task;
			msg.sendToTarget();
		}
	}

	/**
	 * @param packageName
	 */
	private void updateUI(String packageName) {
		// what = 1 tells the handlers that obj holds a package name, not a DownloadTask.
		if (appListHandler != null) {
			Message msg = appListHandler.obtainMessage();
			msg.obj = packageName;
			msg.what = 1;
			msg.sendToTarget();
		}
		if (downloadListHandler != null) {
			Message msg = downloadListHandler.obtainMessage();
			msg.obj = packageName;
			msg.what = 1;
			msg.sendToTarget();
		}
	}

	/**
	 * 设置状态栏中下载通知是否可见
	 * 
	 * @param isVisable
	 */
	public void setNotificationVisable(boolean isVisable) {
		mDownloadManager.setNotificationVisable(isVisable);
	}

	/**
	 * Appends each entry as plain "&key=value", so url should already have a query: "a?x=1" with
	 * {y=2} gives "a?x=1&y=2". The order follows the map's key iteration, and an empty map returns
	 * url unchanged.
	 */
	public static String mixUrl(String url, Map<String, String> map) {
		if (!map.isEmpty()) {
			Set<String> keySet = map.keySet();
			for (String key : keySet) {
				url += "&" + key + "=" + map.get(key);
			}
		}
		return url;
	}

	/**
	 * Only the first call's Context is used; later calls return the existing instance.
	 */
	public static Mo8DownloadManager createInstance(final Context context) {
		if (sInstance == null) {
			sInstance = new Mo8DownloadManager(context);
		}
		return sInstance;
	}

	public static Mo8DownloadManager getInstance() {
		return sInstance;
	}

	public void setContext(Context context) {
		mDownloadManager.setContext(context);
	}

	/**
	 * 
	 * @param downloadUrl
	 * @param appName
	 * @param isSlientInstall
	 * @param iconURL
	 * @param versionName
	 * @param packageName
	 */
	public void download(String downloadUrl, String appName,boolean isSlientInstall, String iconURL, String versionName, String packageName) {

		// Passes the arguments on with a progressStep of -1.
		download(downloadUrl, packageName, appName, -1, isSlientInstall, iconURL, versionName);
	}
	public void download(String downloadUrl, String appName,boolean isSlientInstall) {
		// Passes an empty package name and no icon URL or version.
		download(downloadUrl, "", appName, -1, isSlientInstall, null, null);
	}

	/**
	 * An unknown URL gets a placeholder task with status 9. Statuses 0, 1 and 2 report RUN with
	 * the task's progress, 8 reports FINISH at 100, and anything else, 9 included, reports
	 * NODOWNLOAD at 0.
	 */
	public DownloadEvent queryDownloadEvent(String url) {
		DownloadTask task = mDownloadManager.getDownloadedTaskInfo(url);
		if(task == null){
			task = new DownloadTask();
			task.setStatus(9);
		}
		DownloadEvent event = new DownloadEvent();
		event.mPackageName = task.getPackageName();
		event.mDownloadUrl = url;
		event.mFilePath = task.getSavepath();
		switch (task.getStatus()) {
		case 0:
		case 1:
		case 2:
			event.mEventType = Mo8DownloadManager.DownloadEventType.RUN;
			event.mProgress = task.getProgress();
			break;
		case 8:
			event.mEventType = Mo8DownloadManager.DownloadEventType.FINISH;
			event.mProgress = 100;
			break;
		default:
			event.mEventType = Mo8DownloadManager.DownloadEventType.NODOWNLOAD;
			event.mProgress = 0;
		}
		return event;
	}

	public DownloadTask queryDownloadTask(String url) {
		return mDownloadManager.getDownloadedTaskInfo(url);
	}
	public List<DownloadTask> queryAllDownloadTask() {
		return mDownloadManager.getAllDownloadTask();
	}
	public int queryUnCompletedCount() {
		return mDownloadManager.getUnCompletedCount();
	}
	/**
	 * 普通下载，分进度通知
	 * 
	 * @param downloadUrl
	 * @param packageName
	 * @param appName
	 * @param progressStep
	 *            0<=progressStep<=100
	 */
	public void download(String downloadUrl, String packageName, String appName, int progressStep, boolean isSlientInstall, String iconURL, String versionName) {
		// The flag is recorded before the task is posted, so it is already in map when onFinish
		// looks it up by URL.
		map.put(downloadUrl, isSlientInstall);
		JSONObject downloadStrategy = new JSONObject();
		try {
			// The step goes to the library inside a JSON strategy object; the shorter overloads
			// pass -1.
			downloadStrategy.put("step", progressStep);
		} catch (JSONException e) {

		}
		DownloadTask task = mDownloadManager.postTask(downloadUrl, appName, packageName, downloadStrategy, iconURL, versionName);
		// If postTask returns id -1, the existing task for this URL is fetched instead, and that
		// lookup may return null.
		if (task.getId() == -1) {
			task = mDownloadManager.getDownloadedTaskInfo(downloadUrl);
		}
		DownloadEvent event = null;
		if (task != null) {
			Intent intent = new Intent(ACTION_DOWNLOAD_CHANGE_BEGIN);
			intent.putExtra("url", task.getUrl());
			context.sendBroadcast(intent);
			event = new DownloadEvent();
			event.mPackageName = packageName;
			event.mDownloadUrl = downloadUrl;
			event.mFilePath = task.getSavepath();
			event.isSlientInstall = isSlientInstall;

			// The statuses that queryDownloadEvent reports as RUN are reported here as DUPLICATE.
			// Status 8 gives FINISH, which makes notifyDowloader install or store the path again.
			// Any other status is a fresh START.
			switch (task.getStatus()) {
			case 0:
			case 1:
			case 2:
				event.mEventType = Mo8DownloadManager.DownloadEventType.DUPLICATE;
				event.mProgress = task.getProgress();
				break;
			case 8:
				event.mEventType = Mo8DownloadManager.DownloadEventType.FINISH;
				event.mProgress = 100;
				break;
			default:
				event.mEventType = Mo8DownloadManager.DownloadEventType.START;
				event.mProgress = 0;
			}
			notifyDowloader(event);
		}
		// The UI is refreshed only for a task with a real id.
		if(event != null && task.getId() != -1){
			updateUI(task);
		}
	}

	/**
	 * 暂停下载
	 * 
	 * @param downloadUrl
	 */
	public void pauseDownload(String downloadUrl) {
		// A URL with no task returns without doing anything.
		DownloadTask task = mDownloadManager.getDownloadedTaskInfo(downloadUrl);
		if(task == null){
			return;
		}
		mDownloadManager.pauseTask(task.getId());
		// The task is read again after pausing so that the UI gets the updated status.
		task = mDownloadManager.getDownloadedTaskInfo(downloadUrl);
		updateUI(task);
	}

	public void pauseAll() {
		mDownloadManager.pauseAllHandler();
	}

	public void resumeAll() {
		// Continues the paused handlers first, then restarts the tasks the library still counts as
		// uncompleted.
		mDownloadManager.continueAllHandler();
		mDownloadManager.restartUnCompletedTask();
	}

	/**
	 * 启动下载
	 * 
	 * @param url
	 */
	public void resumeDownload(String url) {
		mDownloadManager.continueHandler(url);
		DownloadTask task = mDownloadManager.getDownloadedTaskInfo(url);
		updateUI(task);
	}

	public void deleteDownload(String url) {
		mDownloadManager.deleteHandler(url);
		map.remove(url);
		// If the URL has no task after deletion, a placeholder carrying the URL and status 9 is
		// built, so the handlers still receive a task. The cancel broadcast has no url extra.
		DownloadTask task = mDownloadManager.getDownloadedTaskInfo(url);
		if(task == null){
			task = new DownloadTask();
			task.setUrl(url);
			task.setStatus(9);
		}
		updateUI(task);
		Intent intent = new Intent(ACTION_DOWNLOAD_CHANGE_CANCEL);
		context.sendBroadcast(intent);
	}

	/**
	 * 删除下载任务，同时删除文件
	 * 
	 * @param task
	 * @param isDeleteApk 是否伴随删除APK文件
	 */
	public void deleteDownloadFile(DownloadTask task, boolean isDeleteApk) {
		// Deletes through the library by id and save path. It then sets the caller's own task
		// object to status 9 and posts it to the UI.
		mDownloadManager.deleteHandlerFile(task.getId(), task.getSavepath(), isDeleteApk);
		map.remove(task.getUrl());
		task.setStatus(9);
		updateUI(task);
	}
}
