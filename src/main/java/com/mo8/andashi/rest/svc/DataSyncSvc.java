/*
 * Fills the local database along two paths. importData walks a zip archive and hands each entry
 * whose name matches a table key to the matching ImportData importer. syncFeedBack fetches
 * feedback replies newer than the latest stored one from a server and saves them. The reply count
 * lives in shared preferences under new_feed_back_count; syncFeedBack overwrites it and
 * restoreNewFeedBackCount resets it to 0. Both methods swallow failures, so callers get no error
 * signal.
 */
package com.mo8.andashi.rest.svc;

import android.content.Context;
import android.text.TextUtils;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.mo8.andashi.rest.entites.FeedBack;
import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.phonespeedup.DbHelper;
import com.mo8.stat.AnLog;
import com.mo8.stat.StasticEnviroment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataSyncSvc {

	/**
	 * Maps zip entry names to importers. Entries are processed in archive order, and
	 * ImportWhiteProcess only links packages already present in PkgInfo.
	 */
	private static final HashMap<String, ImportData> tableMap = new HashMap<String, ImportData>();
	static {
		tableMap.put("CoreApp", new ImportCoreApp());
		tableMap.put("PkgInfo", new ImportPkgInfo());
		tableMap.put("WhiteProcess", new ImportWhiteProcess());
	}

	public static void importData(Context context, File dataFile) {

		try {
			ZipFile zf = new ZipFile(dataFile);
			Enumeration<? extends ZipEntry> entries = zf.entries();
			ZipEntry ze;
			while (entries.hasMoreElements()) {
				ze = entries.nextElement();
				if (!ze.isDirectory()) {
					String name = ze.getName();
					ImportData importData = tableMap.get(name);
					// Entries with no importer are skipped, and so are entries whose size is 0 or
					// unknown (getSize returns -1).
					if (importData != null && ze.getSize() > 0) {
						BufferedReader br = null;
						try {
							br = new BufferedReader(new InputStreamReader(
									zf.getInputStream(ze)));

							importData.import2db(context, br);
						} catch (Throwable e) {
							// 导入失败的条目跳过，继续处理下一个
						} finally {
							if (br != null) {
								br.close();
							}
						}
					}
				}
			}
			zf.close();
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	public static void syncFeedBack(final Context context,
			FeedBackSyncFinished onFeedBackSyncFinished) {
		AnLog.e(DataSyncSvc.class, " ----------------------------------syncFeedBack--------------------------- ");

		DbUtils dbUtils = DbHelper.getDbUtils(context);

		FeedBack lastFeedBack;
		final long userId;
		long token;
		try {
			// Finds the newest stored feedback by date, descending; its timestamp becomes the
			// lower bound sent to the server.
			lastFeedBack = dbUtils.findFirst(Selector.from(FeedBack.class)
					.orderBy("date", true));
			userId = context
					.getSharedPreferences("userinfo", Context.MODE_PRIVATE)
					.getLong("User_ID", 0);
			token = SharedPrefreUtils.getLong(context, "token", 0);

			AnLog.e(DataSyncSvc.class, " ----------------------------------TOken--------------------------- " + userId + " =---- " + lastFeedBack);

			// Without a saved user id and token no request is made, and any exception while
			// reading them also ends the sync silently.
			if (userId == 0 || token == 0) {
				return;
			}
		} catch (Throwable e) {
			return;
		}
		// The stored timestamp is divided by 1000, so 12345000 becomes 12345; when no feedback is
		// stored, 1 is sent instead.
		final long ctime = lastFeedBack == null ? 1 : lastFeedBack
				.getUpdateTimeStamp() / 1000;// 取得最近一条的时间
		String url = String.format(
				"https://guest.service.example/feedback/list?user_id=%s&app_id=%s&ver_id=%s"
						+ "&channel_id=%s&ctime=%s&token=%s", userId, StasticEnviroment.Unins_AppID,
				StasticEnviroment.Unins_verID, StasticEnviroment.Unins_channelID, ctime, token);

		// 5000 is the connection timeout. The callback runs once the request completes, so this
		// method returns before anything is saved.
		HttpUtils httpUtils = new HttpUtils(5000);
		httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				if (!TextUtils.isEmpty(responseInfo.result)) {
					List<FeedBack> notReadFeedBacks = new ArrayList<FeedBack>();
					try {
						AnLog.e(getClass(), "===============返回数据============="
								+ responseInfo.result);
						// The body must be a JSON array of objects carrying content and ctime. A
						// missing key jumps to the catch before saveAll, so nothing from that
						// batch is saved.
						JSONArray array = new JSONArray(responseInfo.result);
						int count = array.length();
						for (int i = 0; i < count; i++) {
							JSONObject obj = array.getJSONObject(i);
							FeedBack feedBack = new FeedBack();
							feedBack.setReply(true);// 已回复
							feedBack.setContent(obj.getString("content"));
							feedBack.setDate(obj.getString("ctime"));
							notReadFeedBacks.add(feedBack);
						}
						if (notReadFeedBacks.size() > 0) {
							dbUtils.saveAll(notReadFeedBacks);

							// Overwrites the stored count rather than adding to it, so three new
							// replies store 3 even if earlier replies were still unread.
							SharedPrefreUtils.putInt(context,
									"new_feed_back_count",
									notReadFeedBacks.size());

							if (onFeedBackSyncFinished != null) {
								onFeedBackSyncFinished
										.onGetNewReply(notReadFeedBacks.size());
							}
						}

					} catch (Throwable e) {
						e.printStackTrace();
					}
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				System.out.print(msg);
			}
		});

	}

	public interface FeedBackSyncFinished {
		void onGetNewReply(int newReplyCount);
	}

	/**
	 * 将新回复计数还原为0
	 */
	public static void restoreNewFeedBackCount(Context context) {
		SharedPrefreUtils.putInt(context, "new_feed_back_count", 0);
	}

}
