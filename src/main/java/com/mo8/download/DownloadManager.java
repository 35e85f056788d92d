/*
 * Keeps every download task in a SQLite table mirrored by an in-memory map filled once at
 * construction, and runs each queued task as a Job on a two-thread pool. Post, pause, resume and
 * delete change status under this object's lock and write it through save. A Job streams bytes to
 * savepath, checking its stop flag under the same lock, and saves progress about once a second. It
 * ends by recording finished (8) or failed (5 or 6) unless it was stopped; callbacks and
 * notifications go out outside the lock.
 */
package com.mo8.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

/**
 * The app's download engine: HTTP downloads on two worker threads, resumed with a Range request
 * from the bytes already on disk. Tasks are kept in "download.db" and in memory (the same
 * instances are handed out); files go to the app's download folder. Task fields change with this
 * object's lock held.
 */
public class DownloadManager {

	/**
	 * Created once by getInstance; the first context passed opens the database.
	 */
	private static DownloadManager instance;

	private volatile Context context;
	private final SQLiteDatabase db;
	/** All tasks by id, in id order. */
	private final Map<Long, DownloadTask> tasks = new LinkedHashMap<Long, DownloadTask>();
	/** Waiting or running jobs by task id. */
	private final Map<Long, Job> jobs = new HashMap<Long, Job>();
	/**
	 * Two threads, so at most two downloads run at once while others wait queued as status 0.
	 */
	private final ExecutorService pool = Executors.newFixedThreadPool(2, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "download");
			t.setDaemon(true);
			return t;
		}
	});
	/**
	 * A do-nothing default so Jobs can call it before any setDownLoadCallback.
	 */
	private volatile DownLoadCallback callback = new DownLoadCallback();
	private volatile boolean notificationVisable;

	private DownloadManager(Context context) {
		setContext(context);
		db = new SQLiteOpenHelper(this.context, "download.db", null, 1) {
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE task (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, cnname TEXT,"
						+ " packagename TEXT, iconurl TEXT, versionname TEXT, savepath TEXT, status INTEGER,"
						+ " progress INTEGER, filesize INTEGER)");
			}

			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		// Columns are read by position, matching the CREATE TABLE order above; a column added
		// anywhere but the end would shift them.
		Cursor c = db.query("task", null, null, null, null, null, "id");
		while (c.moveToNext()) {
			DownloadTask t = new DownloadTask();
			t.id = c.getLong(0);
			t.url = c.getString(1);
			t.cnname = c.getString(2);
			t.packageName = c.getString(3);
			t.iconURL = c.getString(4);
			t.versionName = c.getString(5);
			t.savepath = c.getString(6);
			t.status = c.getInt(7);
			t.progress = c.getInt(8);
			t.filesize = c.getLong(9);
			tasks.put(t.id, t);
		}
		c.close();
	}

	public static synchronized DownloadManager getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadManager(context);
		}
		return instance;
	}

	public void setContext(Context context) {
		this.context = context.getApplicationContext();
	}

	public void setDownLoadCallback(DownLoadCallback callback) {
		this.callback = callback;
	}

	/** The task of that id, or null. */
	public synchronized DownloadTask getDownloadedTaskInfo(long id) {
		return tasks.get(id);
	}

	/** The task of that url, or null. */
	public synchronized DownloadTask getDownloadedTaskInfo(String url) {
		for (DownloadTask t : tasks.values()) {
			if (TextUtils.equals(t.url, url)) {
				return t;
			}
		}
		return null;
	}

	public synchronized List<DownloadTask> getAllDownloadTask() {
		return new ArrayList<DownloadTask>(tasks.values());
	}

	/** Tasks not finished (status below 8). */
	public synchronized int getUnCompletedCount() {
		int n = 0;
		for (DownloadTask t : tasks.values()) {
			if (t.status < 8) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Queues a download of url. For a url already held it answers a task with id -1 (a finished
	 * one is downloaded again, from the start); strategy is not used.
	 */
	public synchronized DownloadTask postTask(String url, String appName, String packageName, JSONObject strategy,
			String iconURL, String versionName) {
		DownloadTask t = getDownloadedTaskInfo(url);
		// A known url never makes a second task. A finished one has its file deleted and is
		// requeued at progress 0; one in any other state is left as is. Either way the caller gets
		// a blank task with id -1.
		if (t != null) {
			if (t.status == 8) {
				new File(t.savepath).delete();
				t.progress = 0;
				start(t);
			}
			t = new DownloadTask();
			t.id = -1;
			return t;
		}
		t = new DownloadTask();
		t.url = url;
		t.cnname = appName;
		t.packageName = packageName;
		t.iconURL = iconURL;
		t.versionName = versionName;
		// save runs first because the new id goes into the file name; savepath is set after, and
		// start's save writes it to the row.
		save(t);
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if (dir == null) {
			dir = new File(context.getFilesDir(), "download");
		}
		String name = Uri.parse(url).getLastPathSegment();
		// For a url ending in app.apk and id 7 this is dir/7-app.apk; the id prefix keeps two urls
		// with the same last segment apart.
		t.savepath = new File(dir, t.id + "-" + (name == null ? "download" : name)).getPath();
		tasks.put(t.id, t);
		start(t);
		return t;
	}

	/** Pauses a waiting or running task. */
	public synchronized void pauseTask(long id) {
		DownloadTask t = tasks.get(id);
		// Below 2 means waiting (0) or running (1); other states are left alone.
		if (t != null && t.status < 2) {
			// stop drops the job and sets its flag, so a queued job returns at once and a running
			// one breaks out and skips its final save.
			stop(id);
			t.status = 2;
			t.speed = 0;
			save(t);
		}
	}

	public synchronized void pauseAllHandler() {
		for (DownloadTask t : tasks.values()) {
			pauseTask(t.id);
		}
	}

	/** Resumes a paused or failed task from where it stopped. */
	public synchronized void continueHandler(String url) {
		resume(getDownloadedTaskInfo(url));
	}

	public synchronized void continueAllHandler() {
		for (DownloadTask t : tasks.values()) {
			resume(t);
		}
	}

	/** Queues again the tasks left waiting or running by an earlier run of the app. */
	public synchronized void restartUnCompletedTask() {
		for (DownloadTask t : tasks.values()) {
			// Skips tasks that already have a job, so calling this twice does not queue a task
			// twice.
			if (t.status < 2 && !jobs.containsKey(t.id)) {
				start(t);
			}
		}
	}

	/** Deletes an unfinished task and its partial file. */
	public synchronized void deleteHandler(String url) {
		DownloadTask t = getDownloadedTaskInfo(url);
		if (t != null) {
			deleteHandlerFile(t.id, t.savepath, true);
		}
	}

	/** Deletes a task (status 9), and its file when deleteApk. */
	public synchronized void deleteHandlerFile(long id, String savePath, boolean deleteApk) {
		// Stopping first means a running Job sees stop and does not write the row back after it is
		// deleted.
		stop(id);
		DownloadTask t = tasks.remove(id);
		if (t != null) {
			t.status = 9;
		}
		db.delete("task", "id=?", new String[] { String.valueOf(id) });
		if (deleteApk) {
			new File(savePath).delete();
		}
	}

	/** Whether running tasks show their progress in the status bar. */
	public synchronized void setNotificationVisable(boolean visable) {
		notificationVisable = visable;
		if (!visable) {
			// Only tasks with a live job can have a progress notification, so only those are
			// cancelled.
			for (Long id : jobs.keySet()) {
				removeNotification(tasks.get(id).packageName);
			}
		}
	}

	public void removeNotification(String packageName) {
		// Notifications use the package name as tag and 0 as id, so each task has at most one, and
		// the Job's notify replaces it in place.
		notificationManager().cancel(packageName, 0);
	}

	private NotificationManager notificationManager() {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void resume(DownloadTask t) {
		// Only paused (2) and failed (5, 6) tasks are requeued; waiting, running and finished ones
		// are ignored.
		if (t != null && (t.status == 2 || t.status == 5 || t.status == 6)) {
			start(t);
		}
	}

	/** Queues t (status 0). */
	private void start(DownloadTask t) {
		t.status = 0;
		t.speed = 0;
		save(t);
		Job job = new Job(t);
		// The map entry is how pause, delete and restart find and stop this job.
		jobs.put(t.id, job);
		pool.execute(job);
	}

	/** Stops the job of a task, if it has one. */
	private void stop(long id) {
		Job job = jobs.remove(id);
		if (job != null) {
			// Only the flag is set; the Job notices it at its next locked check and then leaves
			// without saving.
			job.stop = true;
		}
	}

	/** Writes t to the database; a new task (id 0) gets its id. */
	private void save(DownloadTask t) {
		ContentValues v = new ContentValues();
		v.put("url", t.url);
		v.put("cnname", t.cnname);
		v.put("packagename", t.packageName);
		v.put("iconurl", t.iconURL);
		v.put("versionname", t.versionName);
		v.put("savepath", t.savepath);
		v.put("status", t.status);
		v.put("progress", t.progress);
		v.put("filesize", t.filesize);
		if (t.id == 0) {
			t.id = db.insert("task", null, v);
		} else {
			db.update("task", v, "id=?", new String[] { String.valueOf(t.id) });
		}
	}

	/** Downloads one task on a pool thread. */
	private class Job implements Runnable {

		private final DownloadTask t;
		/** Set when the task is paused or deleted; read and written with the lock held. */
		boolean stop;

		Job(DownloadTask t) {
			this.t = t;
		}

		public void run() {
			synchronized (DownloadManager.this) {
				// Paused or deleted while still queued: nothing to do.
				if (stop) {
					return;
				}
				t.status = 1;
				save(t);
			}
			callback.onStart(t.id, t.url);
			File file = new File(t.savepath);
			int fail = 0;
			String msg = null;
			HttpURLConnection conn = null;
			OutputStream out = null;
			try {
				// Bytes already on disk set the resume point; a new or deleted file gives 0.
				long done = file.length();
				conn = (HttpURLConnection) new URL(t.url).openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				if (done > 0) {
					conn.setRequestProperty("Range", "bytes=" + done + "-");
				}
				int code = conn.getResponseCode();
				if (code != 200 && code != 206) {
					throw new IllegalStateException("HTTP " + code);
				}
				// 200 means the server ignored the Range and sends the whole file, so counting
				// restarts at 0 and the file is overwritten below.
				if (code == 200) {
					done = 0;
				}
				// A resume from 3000 bytes with a Content-Length of 7000 gives a total of 10000;
				// an unknown length (-1) gives 0.
				long total = conn.getContentLength() < 0 ? 0 : done + conn.getContentLength();
				InputStream in = conn.getInputStream();
				file.getParentFile().mkdirs();
				synchronized (DownloadManager.this) {
					// out stays null if the task was stopped meanwhile, which skips the read loop.
					if (!stop) {
						out = new FileOutputStream(file, done > 0);
						t.filesize = total;
					}
				}
				byte[] buf = new byte[8192];
				long time = System.currentTimeMillis(), mark = done;
				for (int n; out != null && (n = in.read(buf)) != -1;) {
					// Writing under the lock means no more bytes reach the file once pause or
					// delete has returned.
					synchronized (DownloadManager.this) {
						if (stop) {
							break;
						}
						out.write(buf, 0, n);
					}
					done += n;
					long now = System.currentTimeMillis();
					if (now - time >= 1000) {
						synchronized (DownloadManager.this) {
							// Progress from bytes: 2500 of 10000 gives 25.
							t.progress = total > 0 ? (int) (done * 100 / total) : 0;
							// KB/s over the last interval: 2048000 bytes in 2000 ms gives 1000.
							t.speed = (done - mark) * 1000 / 1024 / (now - time);
							save(t);
						}
						if (notificationVisable) {
							notificationManager().notify(t.packageName, 0, new Notification.Builder(context)
									.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(t.cnname)
									.setContentText(t.progress + "%").setProgress(100, t.progress, false)
									.setOngoing(true).build());
						}
						callback.onLoading(t.id, t.url, total, done, t.speed, t.progress);
						time = now;
						mark = done;
					}
				}
				// A stream that ends early with a known total counts as a network failure; with
				// total 0 the check never fires.
				if (done < total) {
					throw new IOException("incomplete: " + done + " of " + total);
				}
			} catch (IOException e) {
				// IOException covers network and file errors (status 5); a RuntimeException, such
				// as the non-2xx code thrown above, gives status 6.
				fail = 5;
				msg = e.toString();
			} catch (RuntimeException e) {
				fail = 6;
				msg = e.toString();
			} finally {
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
			// Cleared in every case, a stop included, so no progress notification stays behind.
			removeNotification(t.packageName);
			synchronized (DownloadManager.this) {
				// A stopped job leaves the status to the pause or delete that stopped it, so it
				// returns before saving and sends no callback.
				if (stop) {
					return;
				}
				jobs.remove(t.id);
				t.speed = 0;
				if (fail == 0) {
					t.status = 8;
					t.progress = 100;
					// The stored size comes from the file, not the header, so it is right even
					// when the length was unknown.
					t.filesize = file.length();
				} else {
					t.status = fail;
				}
				save(t);
			}
			if (fail == 0) {
				callback.onFinish(t.id, t.url);
			} else {
				callback.onFailure(t.id, t.url, msg);
			}
		}
	}
}
