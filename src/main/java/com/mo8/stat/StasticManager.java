/*
 * Builds statistics and update requests, queues them as jobs on one daemon worker and gives each
 * framed packet to a StasticThread, whose replies come back through a SocketCallback. Jobs run
 * strictly in turn because each one joins its StasticThread before the next starts. The user id is
 * kept both in the static userID and in stasticStore, and getUserID fills both. Replies about this
 * app's own update are also stored, and they may start a silent APK download and a data-zip import
 * on the worker.
 */
package com.mo8.stat;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mo8.andashi.rest.svc.DataSyncSvc;
import com.mo8.andashi.utils.Mo8DownloadManager;
import com.mo8.andashi.utils.ProtocolOutputStream;
import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.phonespeedup.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Client of the statistics server. Each request is one packet on a new StasticThread, one request at
 * a time (the thread's queue is static), in the order asked. Request bodies, numbers little-endian:
 * user id u32, app id u16, ver id u16, channel id u16 (this app's 202, 1, 3005 where a call gives
 * none); then for tailApp the startup type u8, for collectThirdApp the action u8 and the id as
 * length u8 + UTF-8 bytes. Other commands add nothing.
 */
public class StasticManager {
	private static final String HOST = "stat.service.example";
	private static final int PORT = 8888;
	/**
	 * One daemon worker means two requests never overlap and pending reports never keep the
	 * process alive.
	 */
	private static final ExecutorService queue = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "stastic");
			t.setDaemon(true);
			return t;
		}
	});
	private static StasticManager manager;
	/**
	 * Static, so every job reads the latest id when it runs; 0 means no id yet.
	 */
	public static long userID;
	public SharedPreferences stasticStore;
	private Context context;

	private StasticManager(Context context) {
		this.context = context;
		stasticStore = context.getSharedPreferences(StasticEnviroment.SharedData, Context.MODE_PRIVATE);
		userID = stasticStore.getLong(StasticEnviroment.USER_ID, 0);
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			DeviceInfo.versionCode = info.versionCode;
			DeviceInfo.appVersion = info.versionName;
		} catch (Exception e) {
			// DeviceInfo then keeps its old values; with versionCode still 0, checkUpdateApp
			// treats any offered version as newer.
			AnLog.e(StasticManager.class, "no package info: " + e);
		}
	}

	/** The manager of the application the context belongs to. */
	public static synchronized StasticManager getStasticManager(Context context) {
		Context app = context.getApplicationContext();
		// Contexts are compared by identity, so a different application object gets a fresh
		// manager instead of one bound to a stale context.
		if (manager == null || manager.context != app) {
			manager = new StasticManager(app);
		}
		return manager;
	}

	/** True while no user id is stored. */
	public boolean isNewUser() {
		// Reads the store, not userID, so it stays true until a fetched id has been committed.
		return stasticStore.getLong(StasticEnviroment.USER_ID, 0) == 0;
	}

	/** Asks the server for a user id and stores it. */
	public void getUserID() {
		send(StasticEnviroment.COMMAND_FETCH_USER, StasticEnviroment.Unins_AppID, StasticEnviroment.Unins_verID,
				StasticEnviroment.Unins_channelID, new byte[0], new Relay(null) {
					public void socketReceive(Map<String, Object> result) {
						// Numbers in the reply map are Long; a missing or zero id leaves both the
						// store and userID as they were.
						Long id = (Long) result.get(StasticEnviroment.USER_ID);
						if (id != null && id != 0) {
							stasticStore.edit().putLong(StasticEnviroment.USER_ID, id).commit();
							userID = id;
						}
					}
				});
	}

	public void refreshToken(int appId, int verId, SocketCallback callback) {
		send(StasticEnviroment.COMMAND_TOKEN, appId, verId, StasticEnviroment.Unins_channelID, new byte[0], callback);
	}

	/**
	 * Asks for the latest version of app 202 (this app; the reply is stored in stasticStore, a newer
	 * silent build is downloaded and a newer data zip is imported) or 101 (the reply only reaches the
	 * callback).
	 */
	public void checkUpdateApp(final int appId, int verId, int channelId, SocketCallback callback) {
		send(StasticEnviroment.COMMAND_UPDATE, appId, verId, channelId, new byte[0], new Relay(callback) {
			public void socketReceive(Map<String, Object> result) {
				// Only a reply for this app's own id that carries a version is stored and acted
				// on; replies for other apps, such as 101, just pass through.
				boolean own = appId == StasticEnviroment.Unins_AppID && result.get(StasticEnviroment.VERSION) != null;
				if (own) {
					int before = stasticStore.getInt(StasticEnviroment.VERSION, 0);
					store(result);
					int version = ((Long) result.get(StasticEnviroment.VERSION)).intValue();
					// A silent update of a newer build is downloaded once per version, with no dialog;
					// the finished download stores slient_install_path for MainActivity.onDestroy.
					if (Integer.valueOf(1).equals(result.get(StasticEnviroment.IS_SLIENT)) && version > DeviceInfo.versionCode && version != before) {
						Mo8DownloadManager.getInstance().download((String) result.get(StasticEnviroment.APKDL), context.getString(R.string.app_name), true);
					}
				}
				// The caller hears the reply before updateData, which may hold this thread for a
				// whole download.
				super.socketReceive(result);
				if (own) {
					updateData(result);
				}
			}
		});
	}

	public void getSplash(int appId, int channelId, SocketCallback callback) {
		send(StasticEnviroment.COMMAND_PAGE, appId, StasticEnviroment.Unins_verID, channelId, new byte[0], callback);
	}

	/** Reports an app event; {@code command} is the packet's command (3 = COMMAND_CLOSE). */
	public void tailApp(int command, int appId, int verId, int channelId, int startup) {
		// Reports go out only while the user-improvement setting is on; when it is off, nothing is
		// queued.
		if (improvePlan()) {
			send(command, appId, verId, channelId, new byte[] { (byte) startup }, null);
		}
	}

	/** Reports an action (1 download, 2 install, 4 open) on a third-party app. */
	public void collectThirdApp(String id, int action) {
		if (improvePlan()) {
			byte[] b = id.getBytes(Charset.forName("UTF-8"));
			// Example: an ASCII id of 5 characters gives the extra bytes action, 5 and the 5
			// characters, 7 bytes in all.
			ProtocolOutputStream out = new ProtocolOutputStream();
			out.write(action);
			out.write(b.length);
			out.write(b, 0, b.length);
			send(StasticEnviroment.COMMAND_THIRD_APP_STAT, StasticEnviroment.Unins_AppID, StasticEnviroment.Unins_verID,
					StasticEnviroment.Unins_channelID, out.toByteArray(), null);
		}
	}

	private boolean improvePlan() {
		return SharedPrefreUtils.getBoolean(context, "settings_user_improve_plan", true);
	}

	/** Queues one request; the body is made when its turn comes, so it carries the user id then. */
	private void send(final int cmd, final int appId, final int verId, final int channelId, final byte[] extra,
			final SocketCallback callback) {
		queue.execute(new Runnable() {
			public void run() {
				// Body layout: 4 bytes of user id and three 2-byte ids make 10 fixed bytes,
				// followed by extra.
				ProtocolOutputStream body = new ProtocolOutputStream();
				body.write(IOUtils.intToByteArray((int) userID), 0, 4);
				body.writeUnsignedShort(appId);
				body.writeUnsignedShort(verId);
				body.writeUnsignedShort(channelId);
				body.write(extra, 0, extra.length);
				StasticThread thread = new StasticThread(callback, cmd);
				thread.setIp(HOST);
				thread.setPort(PORT);
				thread.write(frame(cmd, body.toByteArray()));
				thread.start();
				// Joining keeps the single worker busy until this request's thread ends, so the
				// next job cannot start earlier.
				try {
					thread.join();
				} catch (InterruptedException e) {
				}
			}
		});
	}

	/** Frames a packet as StasticThread.writeBuffer does: length, 1, checksum, 4, XOR-ed command and body. */
	static byte[] frame(int cmd, byte[] body) {
		byte[] x = new byte[body.length + 1];
		x[0] = (byte) (cmd ^ 0xB5);
		for (int i = 0; i < body.length; i++) {
			x[i + 1] = (byte) (body[i] ^ 0xB5);
		}
		// The checksum starts from the first masked byte plus 4 and XORs in every later masked
		// byte.
		int valid = x[0] + 4;
		for (int i = 1; i < x.length; i++) {
			valid ^= x[i];
		}
		ProtocolOutputStream out = new ProtocolOutputStream();
		// The length field counts the whole packet: a 10-byte body gives 11 masked bytes plus 5
		// header bytes, so 16.
		out.writeUnsignedShort(x.length + 5);
		out.write(1);
		out.write(valid);
		out.write(4);
		out.write(x, 0, x.length);
		return out.toByteArray();
	}

	/** Stores this app's update reply with the types MainActivity reads. */
	private void store(Map<String, Object> result) {
		SharedPreferences.Editor editor = stasticStore.edit();
		for (Map.Entry<String, Object> e : result.entrySet()) {
			String key = e.getKey();
			Object v = e.getValue();
			// The data timestamp is left out so that only updateData stores it, and only after the
			// data has been imported.
			if (key.equals(StasticEnviroment.COMMAND) || key.equals(StasticEnviroment.USER_ID)
					|| key.equals(StasticEnviroment.DATA_TIMESTAMP)) {
				continue;
			}
			// Narrowed to int because checkUpdateApp reads it back with getInt.
			if (key.equals(StasticEnviroment.VERSION)) {
				editor.putInt(key, ((Long) v).intValue());
			} else if (v instanceof Long) {
				editor.putLong(key, (Long) v);
			} else if (v instanceof Integer) {
				// Integer values become flags, 0 false and anything else true; values of other
				// types are not stored.
				editor.putBoolean(key, (Integer) v != 0);
			} else if (v instanceof String) {
				editor.putString(key, (String) v);
			}
		}
		editor.commit();
	}

	/** Downloads and imports a newer data zip when the connection's data-update setting allows it. */
	private void updateData(Map<String, Object> result) {
		String url = (String) result.get(StasticEnviroment.DATADL);
		long time = (Long) result.get(StasticEnviroment.DATA_TIMESTAMP);
		// Stops when there is no URL, when the timestamp is not newer than the imported one, or
		// when the current network may not update.
		if (url.length() == 0 || time <= stasticStore.getLong(StasticEnviroment.DATA_TIMESTAMP, 0) || !updateAllowed()) {
			return;
		}
		File file = null;
		try {
			file = File.createTempFile("data", ".zip", context.getCacheDir());
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			out.close();
			in.close();
			// The import runs on the worker, so every queued request waits until it returns.
			DataSyncSvc.importData(context, file);
			// Saved only after a successful import, so a failed download or import is tried again
			// on the next update reply.
			stasticStore.edit().putLong(StasticEnviroment.DATA_TIMESTAMP, time).commit();
		} catch (Exception e) {
			AnLog.e(StasticManager.class, "data update failed: " + e);
		} finally {
			if (file != null) {
				file.delete();
			}
		}
	}

	private boolean updateAllowed() {
		NetworkInfo net = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		if (net == null || !net.isConnected()) {
			return false;
		}
		// Wi-Fi defaults to allowed and mobile data to not allowed; any other network type never
		// updates.
		if (net.getType() == ConnectivityManager.TYPE_WIFI) {
			return SharedPrefreUtils.getBoolean(context, "settings_update_on_wifi", true);
		}
		return net.getType() == ConnectivityManager.TYPE_MOBILE
				&& SharedPrefreUtils.getBoolean(context, "settings_update_on_mobile", false);
	}

	/** Passes everything on to the caller's callback, if any. */
	private static class Relay implements SocketCallback {
		/**
		 * May be null, which makes every method a no-op; getUserID relies on that.
		 */
		private final SocketCallback callback;

		Relay(SocketCallback callback) {
			this.callback = callback;
		}

		public void socketReceive(Map<String, Object> result) {
			if (callback != null)
				callback.socketReceive(result);
		}

		public void socketDisconnect() {
			if (callback != null)
				callback.socketDisconnect();
		}

		public void socketConnected() {
			if (callback != null)
				callback.socketConnected();
		}
	}
}
