/*
 * Feeds a ListView of downloadable apps, switching between the full list and a label-filtered
 * subset, and drives each row's button and progress area from Mo8DownloadManager task state.
 * getView binds a ViewHolder to each row and records the position at which each download URL and
 * package name was last drawn. The Handler registered with the download manager uses those maps to
 * repaint just the affected visible row through the two updateUI overloads. search and clearSearch
 * reset the filter and the position maps, while getCount rebuilds the filtered list lazily. Row
 * button clicks open, install, start, pause or resume a download, depending on install state and
 * task status.
 */
package com.mo8.phonespeedup;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.utils.AppUtils;
import com.mo8.andashi.utils.FormatUtils;
import com.mo8.andashi.utils.Mo8DownloadManager;
import com.mo8.andashi.utils.NetworkUtils;
import com.mo8.andashi.view.ToastUtils;
import com.mo8.download.DownloadTask;
import com.mo8.stat.StasticManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AppListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	/**
	 * appInfoList holds every app; searchResult is the list indexed whenever searchLabel is
	 * non-null.
	 */
	private final List<AppInfo> appInfoList = new LinkedList<AppInfo>();
	private final List<AppInfo> searchResult = new LinkedList<AppInfo>();
	/**
	 * Null means no filter is active; otherwise holds the upper-cased query that is matched
	 * against upper-cased labels.
	 */
	private String searchLabel = null;
	private PackageManager pm;
	private BitmapUtils iconHelper;
	/**
	 * Last adapter position at which each download URL, or each package name, was bound in
	 * getView; cleared when the visible list changes so stale positions are not repainted.
	 */
	private Map<String, Integer> urlPositionMap;
	private Map<String, Integer> pkgNamePositionMap;
	/**
	 * True when searchResult must be rebuilt from appInfoList on the next getCount.
	 */
	private boolean searchResultDirty = true;
	private ListView listView;

	public AppListAdapter(Context context, ListView listView) {
		super();
		this.mContext = context;
		this.mLayoutInflater = LayoutInflater.from(context);

		iconHelper = IconHelper.getInstance(mContext);
		// The download manager is also created here and given this adapter's handler; field
		// initializers run before the constructor body, so handler is already non-null.
		Mo8DownloadManager.createInstance(context);
		Mo8DownloadManager.getInstance().setAppListHandler(handler);
		Mo8DownloadManager.getInstance().setNotificationVisable(true);
		urlPositionMap = new HashMap<String, Integer>();
		pkgNamePositionMap = new HashMap<String, Integer>();
		pm = mContext.getPackageManager();

		this.listView = listView;
	}

	public void search(String key) {
		// key must be non-null; upper-casing makes the match in getCount case-insensitive, e.g.
		// query "cam" matches label "Camera".
		this.searchLabel = key.toUpperCase();
		searchResult.clear();
		searchResultDirty = true;
		// Positions shift once the filter changes, so old entries would point URLs at the wrong
		// rows.
		clearPositionMap();
		this.notifyDataSetChanged();
	}

	public void clearSearch() {
		// Items flagged isNotShow have their id, looked up in Cache.pkgIdMap, dropped from
		// Cache.appIdSet before the results are discarded.
		for (AppInfo appInfo : searchResult) {
			if (appInfo.isNotShow()) {
				Cache.appIdSet.remove(Cache.pkgIdMap.get(appInfo.getPkgName()));
			}
		}

		this.searchLabel = null;
		searchResult.clear();
		searchResultDirty = true;
		clearPositionMap();
		this.notifyDataSetChanged();
	}

	public void addItem(AppInfo item) {
		// Items without a package name are ignored, since rows are also tracked by package name.
		if (item != null && item.getPkgName() != null) {
			appInfoList.add(item);
		}
	}

	public void addSearchItem(AppInfo item) {
		searchResult.add(item);
		// Every search item goes into searchResult; only those not flagged isNotShow also join the
		// full list.
		if (!item.isNotShow()) {
			addItem(item);
		}
	}

	public void removeItem(AppInfo item) {
		appInfoList.remove(item);
		searchResult.remove(item);
	}

	/**
	 * Returns the live backing list, not a copy.
	 */
	public List<AppInfo> getAllItems() {
		return appInfoList;
	}

	public void clearAllItem() {
		// Marks the filter dirty so a later getCount rebuilds searchResult; the ListView is not
		// notified here.
		searchResultDirty = true;
		appInfoList.clear();
		searchResult.clear();
	}

	@Override
	public int getCount() {
		int count;
		if (searchLabel != null) {
			// The filter is built here because the ListView calls getCount before drawing; it is a
			// substring test, so indexOf gives -1 only when the query is absent from the label.
			if (searchResultDirty) {
				for (AppInfo app : appInfoList) {
					if (app.getLabel().toUpperCase()
							.indexOf(searchLabel) != -1) {
						searchResult.add(app);
					}
				}
				searchResultDirty = false;
			}
			count = searchResult.size();
		} else {
			count = appInfoList.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		Object item;
		if (searchLabel != null) {
			// Uses the same searchLabel test as getCount, so positions stay consistent with the
			// reported count.
			item = searchResult.get(position);
		} else {
			item = appInfoList.get(position);
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holderView;

		if (convertView == null) {
			holderView = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.list_item_app,
					null);
			convertView.setTag(holderView);
		} else {
			holderView = (ViewHolder) convertView.getTag();
		}

		// Runs on every call, binding the holder's annotated fields to this row's children for new
		// and recycled views alike.
		ViewUtils.inject(holderView, convertView);

		AppInfo appInfo = null;

		if (searchLabel != null) {
			appInfo = searchResult.get(position);
		} else {
			appInfo = appInfoList.get(position);
		}

		// A failure while filling text or icons is logged, and the row is still returned with
		// whatever was set.
		try {
			holderView.init(appInfo);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// Recorded so updateUI can later find this row from a task URL or an installed package
		// name; a later bind of the same key overwrites its position.
		urlPositionMap.put(appInfo.getDownloadURL(), position);
		pkgNamePositionMap.put(appInfo.getPkgName(), position);

		// Sets the button and progress area from the current download task; depends on init having
		// set appInfo.
		holderView.update();
		return convertView;
	}

	/**
	 * Holds one row's views and the AppInfo bound to it; fields marked ViewInject are filled by
	 * ViewUtils.inject.
	 */
	private class ViewHolder {

		private AppInfo appInfo;

		@ViewInject(R.id.iv_icon)
		private ImageView iv_icon;
		@ViewInject(R.id.tv_label)
		private TextView tv_label;
		@ViewInject(R.id.tv_size)
		private TextView tv_size;
		@ViewInject(R.id.tv_description)
		private TextView tv_description;
		@ViewInject(R.id.tv_downloadCount)
		private TextView tv_downloadCount;
		@ViewInject(R.id.btn_download)
		private Button download;
		@ViewInject(R.id.progressDownload)
		private ProgressBar progressDownload;
		@ViewInject(R.id.tv_speed)
		private TextView tv_speed;
		@ViewInject(R.id.llDfaultText)
		private LinearLayout llDfaultText;
		@ViewInject(R.id.tv_version)
		private TextView tv_version;

		public void init(AppInfo app) {

			this.appInfo = app;

			// An icon URL is preferred; otherwise the package name is passed to the icon loader as
			// the key.
			if (!TextUtils.isEmpty(appInfo.getIconURL())) {
				iconHelper.display(iv_icon, appInfo.getIconURL());
			} else {
				iconHelper.display(iv_icon, appInfo.getPkgName());
			}
			tv_label.setText(appInfo.getLabel());

			if (!TextUtils.isEmpty(appInfo.getBrief())) {
				tv_description.setText(appInfo.getBrief());
			} else {
				tv_description
						.setText(mContext.getString(R.string.app_default_description));
			}

			if (!TextUtils.isEmpty(appInfo.getAppSize()) && TextUtils.isDigitsOnly(appInfo.getAppSize())) {
				// appSize is parsed as a number; other text shows the apk size instead.
				tv_size.setText(FormatUtils.formatFileSize(Long.valueOf(appInfo
						.getAppSize())));
			} else {
				tv_size.setText(FormatUtils.formatFileSize(appInfo
						.getApkSize()));
			}

			// Null-checked, so a row layout without this view still binds. Counts above 10000 are
			// shown in ten-thousands with a suffix: 123456 shows "12", while 23456 shows 2 and
			// (23456-20000)/1000=3, giving "2.3". Exactly 10000 falls to the last branch and shows
			// "10000".
			if (tv_downloadCount != null) {
				long downloadCount = appInfo.getDownloadCount();
				if (downloadCount > 100000) {
					tv_downloadCount
							.setText((downloadCount / 10000) + "\u4e07");
				} else if (downloadCount > 10000) {
					tv_downloadCount
							.setText((downloadCount / 10000)
									+ "."
									+ ((downloadCount - (downloadCount / 10000) * 10000) / 1000)
									+ "\u4e07");
				} else {
					tv_downloadCount.setText(downloadCount + "");
				}
			}
			tv_version.setText(appInfo.getVersionName());
		}

		private void hideDownloadDetails() {
			llDfaultText.setVisibility(View.VISIBLE);
			tv_size.setVisibility(View.VISIBLE);
			progressDownload.setVisibility(View.GONE);
			tv_speed.setVisibility(View.GONE);
		}

		private void showDownloadDetails(int progress, String speed) {
			llDfaultText.setVisibility(View.GONE);
			tv_size.setVisibility(View.GONE);
			progressDownload.setVisibility(View.VISIBLE);
			tv_speed.setVisibility(View.VISIBLE);
			tv_speed.setText(speed);
			progressDownload.setProgress(progress);
		}

		public void update() {

			// The background only separates update-available from plain download; the label is set
			// below from task state.
			if (appInfo.isCanUpdate()) {
				download.setBackgroundResource(R.drawable.list_button_to);
			} else {
				download.setBackgroundResource(R.drawable.button_down);
			}
			final DownloadTask task = Mo8DownloadManager.getInstance()
					.queryDownloadTask(appInfo.getDownloadURL());

			// A task with id -1 is treated as no task, so the row falls back to install-state
			// labels.
			if (task != null && task.getId() != -1) {
				// status codes: 0 waiting, 1 running, 2 paused, 5/6 failed, 8 finished
				switch (task.getStatus()) {
				case 0:
					showDownloadDetails(task.getProgress(),
							mContext.getString(R.string.waiting));
					download.setText(mContext.getString(R.string.wait));
					break;
				case 1:
					// Speed is multiplied by 1024 in long arithmetic before formatting, e.g. 150
					// becomes 153600.
					showDownloadDetails(
							task.getProgress(),
							FormatUtils.formatFileSize(task.getSpeed() * 1024L)
									+ "/s");
					download.setText(mContext.getString(R.string.pause));
					break;
				case 2:
					showDownloadDetails(task.getProgress(),
							mContext.getString(R.string.paused));
					download.setText(mContext.getString(R.string.goon));
					break;
				case 8:
					hideDownloadDetails();
					// Open requires the installed version code to equal the listed one; any other
					// installed version gets install, update or download instead.
					if (AppUtils.isPkgInstalled(appInfo.getPkgName())
							&& AppUtils.loadAppInfo(mContext,
									appInfo.getPkgName()).getVersionCode() == appInfo
										.getVersionCode()) {
						download.setText(mContext.getString(R.string.open));
					} else {
						// A finished task whose saved file is not a valid apk is treated as not
						// downloaded.
						if (AppUtils.isValidApk(mContext,
								task.getSavepath())) {
							download.setText(mContext
									.getString(R.string.install));
						} else {
							if (appInfo.isCanUpdate()) {
								download.setText(mContext
										.getString(R.string.update));
							} else {
								download.setText(mContext
										.getString(R.string.download));
							}
						}
					}
					break;
				case 5:
					showDownloadDetails(task.getProgress(),
							mContext.getString(R.string.net_error));
					download.setText(mContext.getString(R.string.retry));
					break;
				case 6:
					showDownloadDetails(task.getProgress(),
							mContext.getString(R.string.net_error));
					download.setText(mContext.getString(R.string.retry));
					break;
				default:
					hideDownloadDetails();
					download.setText(mContext.getString(R.string.download));
					break;
				}
			} else {
				hideDownloadDetails();
				// Without a task, an available update takes priority over the open check.
				if (appInfo.isCanUpdate()) {
					download.setText(mContext.getString(R.string.update));
				} else {
					if (AppUtils.isPkgInstalled(appInfo.getPkgName())
							&& AppUtils.loadAppInfo(mContext,
									appInfo.getPkgName()).getVersionCode() == appInfo
										.getVersionCode()) {
						download.setText(mContext.getString(R.string.open));
					} else {
						download.setText(mContext.getString(R.string.download));
					}
				}
			}
		
		}
		
		/**
		 * Same status mapping as update, but it uses a task pushed from the handler instead of a
		 * lookup, skips the id check and leaves the button background unchanged.
		 */
		public void refresh(final DownloadTask task) {
			switch (task.getStatus()) {
			case 0:
				showDownloadDetails(task.getProgress(),mContext.getString(R.string.waiting));
				download.setText(mContext.getString(R.string.wait));
				break;
			case 1:
				showDownloadDetails(task.getProgress(),FormatUtils.formatFileSize(task.getSpeed() * 1024L) + "/s");
				download.setText(mContext.getString(R.string.pause));
				break;
			case 2:
				showDownloadDetails(task.getProgress(),mContext.getString(R.string.paused));
				download.setText(mContext.getString(R.string.goon));
				break;
			case 8:
				hideDownloadDetails();
				if (AppUtils.isPkgInstalled(appInfo.getPkgName()) && AppUtils.loadAppInfo(mContext,appInfo.getPkgName()).getVersionCode() == appInfo.getVersionCode()) {
					download.setText(mContext.getString(R.string.open));
				} else {
					if (AppUtils.isValidApk(mContext,task.getSavepath())) {
						download.setText(mContext.getString(R.string.install));
					} else {
						if (appInfo.isCanUpdate()) {
							download.setText(mContext.getString(R.string.update));
						} else {
							download.setText(mContext.getString(R.string.download));
						}
					}
				}
				break;
			case 5:
				showDownloadDetails(task.getProgress(),mContext.getString(R.string.net_error));
				download.setText(mContext.getString(R.string.retry));
				break;
			case 6:
				showDownloadDetails(task.getProgress(),mContext.getString(R.string.net_error));
				download.setText(mContext.getString(R.string.retry));
				break;
			default:
				hideDownloadDetails();
				download.setText(mContext.getString(R.string.download));
				break;
			}
		}

		//当安装后，更新UI调用
		public void refresh() {
			// Only the label changes; the progress area is left as it was.
			download.setText(mContext.getString(R.string.open));
		}
			
		@OnClick(R.id.btn_download)
		public void onAppDownload(View v) {
			// Offline clicks are blocked only when the button does not already read install or
			// open, since those actions need no network; the test reads the label last set by
			// update or refresh.
			if (!NetworkUtils.isConnected(mContext)
					&& !download.getText().toString()
							.equals(mContext.getString(R.string.install))
					&& !download.getText().toString()
							.equals(mContext.getString(R.string.open))) {
				ToastUtils
						.showShortToast(
								mContext,
								mContext.getString(R.string.net_unused_please_go_setting));
			} else if (AppUtils.isPkgInstalled(appInfo.getPkgName())
					&& AppUtils
							.loadAppInfo(mContext,
									appInfo.getPkgName())
							.getVersionCode() == appInfo.getVersionCode()) {

				// Records a statistics event for the app id before launching.
				StasticManager.getStasticManager(mContext).collectThirdApp(
						appInfo.getAppID(), 4);
				// Launches the installed app whose version code matched above.
				Intent launch = pm.getLaunchIntentForPackage(appInfo.getPkgName());
				// A package with no launcher activity has nothing to open.
				if (launch != null) {
					mContext.startActivity(launch);
				}
			} else {
				final DownloadTask task = Mo8DownloadManager.getInstance()
						.queryDownloadTask(appInfo.getDownloadURL());
				if (task != null && task.getId() != -1) {
					// Finished tasks with a valid saved apk go to the package installer; an
					// invalid saved file starts the download over.
					if (task.getStatus() == 8) {
						// 安装
						if (AppUtils.isValidApk(mContext,
								task.getSavepath())) {
							StasticManager.getStasticManager(mContext)
									.collectThirdApp(appInfo.getAppID(), 2);
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							// A file URI with the apk MIME type; FLAG_ACTIVITY_NEW_TASK lets
							// startActivity work when mContext is not an Activity.
							intent.setDataAndType(
									Uri.parse("file://" + task.getSavepath()),
									"application/vnd.android.package-archive");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(intent);

						} else {
							StasticManager.getStasticManager(mContext)
									.collectThirdApp(appInfo.getAppID(), 1);
							Mo8DownloadManager.getInstance().download(
									appInfo.getDownloadURL(),
									appInfo.getLabel(), false,
									appInfo.getIconURL(),
									appInfo.getVersionName(),
									appInfo.getPkgName());
						}
					} else if (task.getStatus() == 1) {
						// Running tasks are paused and paused ones resumed; failed statuses 5 and
						// 6 are also resumed rather than restarted.
						Mo8DownloadManager.getInstance().pauseDownload(
								appInfo.getDownloadURL());
					} else if (task.getStatus() == 2) {
						Mo8DownloadManager.getInstance().resumeDownload(
								appInfo.getDownloadURL());
					} else if (task.getStatus() == 5
							|| task.getStatus() == 6) {
						Log.e("", "appInfo.getDownloadURL()= "
								+ appInfo.getDownloadURL());
						Mo8DownloadManager.getInstance().resumeDownload(
								appInfo.getDownloadURL());
					}
				} else {
					// No task exists yet, so a fresh download is queued.
					StasticManager.getStasticManager(mContext).collectThirdApp(
							appInfo.getAppID(), 1);
					Mo8DownloadManager.getInstance().download(
							appInfo.getDownloadURL(), appInfo.getLabel(), false,
							appInfo.getIconURL(), appInfo.getVersionName(),
							appInfo.getPkgName());
				}
				// Repaints this row at once from task state, without waiting for a handler
				// message.
				update();
			}
		}
	}

	/**
	 * Built with the no-argument Handler constructor during field initialization, so it runs on
	 * the looper of the thread that creates the adapter. A what of 1 carries a package name; any
	 * other what carries a DownloadTask.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // an app was installed
				String pkgName = (String) msg.obj;
				Log.v("MyHandle", pkgName);
				updateUI(pkgName);
				break;
			default: // download progress or state changed
				DownloadTask task = (DownloadTask) msg.obj;
				updateUI(task);
				break;
			}

		}
	};


	/**
	 * 下载状态改变的时候更新UI
	 * 
	 * @param task
	 */
	public void updateUI(DownloadTask task) {
		try {
			// The child index is the adapter position minus the first visible position, e.g.
			// position 12 with 10 first visible is child 2. A negative index means the row is
			// scrolled above the screen and is skipped; a row below the screen leaves getChildAt
			// returning null, and the resulting exception is swallowed by the catch.
			int firstVisiblePosition = listView.getFirstVisiblePosition();

			if (urlPositionMap != null) {
				Integer position = urlPositionMap.get(task.getUrl());
				if (position != null) {
					position = urlPositionMap.get(task.getUrl()) - firstVisiblePosition;
					if (position >= 0) {
						View view = listView.getChildAt(position);
						ViewHolder holder = (ViewHolder) view.getTag();
						holder.refresh(task);
					}
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * 安装后，更新UI
	 * @param pkgName 安装后的pkgname
	 */
	public void updateUI(String pkgName) {
		// Works like the task overload but is keyed by package name, and it only relabels the
		// row's button to open.
		try {
			int firstVisiblePosition = listView.getFirstVisiblePosition();

			if (pkgNamePositionMap != null) {
				Integer position = pkgNamePositionMap.get(pkgName);
				if (position != null) {
					position = pkgNamePositionMap.get(pkgName) - firstVisiblePosition;
					if (position >= 0) { // 只更新显示区域
						View view = listView.getChildAt(position);
						ViewHolder holder = (ViewHolder) view.getTag();
						holder.refresh();
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Empties both position maps; search and clearSearch call it before notifying the ListView.
	 */
	public void clearPositionMap() {
		if (urlPositionMap != null) {
			urlPositionMap.clear();
		}

		if (pkgNamePositionMap != null) {
			pkgNamePositionMap.clear();
		}
	}

}
