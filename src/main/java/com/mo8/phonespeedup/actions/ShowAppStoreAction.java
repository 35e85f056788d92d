/*
 * Downloads a JSON array of apps from AppStoreURL with xUtils HttpUtils and turns each element
 * into an AppInfo posted to the Handler. Cache.appIdSet keeps ids across runs so an id already
 * seen is not posted again. preAction empties it only when isClearOldData is set. A non-null from
 * switches to search mode: installed, up-to-date apps are still posted, flagged notShow, under a
 * different message type. Each exception type is reported as MSG_REFRESH_PAGE_APP_STORE with its
 * own number.
 */
package com.mo8.phonespeedup.actions;

import android.content.Context;
import android.os.Handler;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.client.HttpRequest;
import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.utils.AppUtils;
import com.mo8.phonespeedup.AppListAdapter;
import com.mo8.phonespeedup.Cache;
import com.mo8.phonespeedup.SamplePagerAdapter;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowAppStoreAction extends FindActionBase {
	HttpUtils httpUtils = new HttpUtils();
	private Context mContext;

	private Handler mHandler;
	private String AppStoreURL;
	private boolean isClearOldData;
	/**
	 * Null means a normal listing; any other value is stored on each AppInfo through setSearch.
	 */
	private String from = null;

	public ShowAppStoreAction(Context context, Handler handler,
			AppListAdapter adapters, String AppStoreURL,
			boolean isClearOldData, String from) {
		this.mContext = context;
		this.mHandler = handler;
		this.adapter = adapters;
		this.AppStoreURL = AppStoreURL;
		this.isClearOldData = isClearOldData;
		this.from = from;
	}

	@Override
	public void doAction() {
	}

	@Override
	public void preAction() {
		if (isClearOldData) {
			Cache.appIdSet.clear();
			// super.preAction is reached only in the clearing case.
			super.preAction();
		}
	}

	@Override
	public void doBackground() {
		
		try {
			// sendSync blocks the current thread until the whole response is read.
			ResponseStream responseStream = httpUtils.sendSync(
					HttpRequest.HttpMethod.GET, AppStoreURL);
			String jsonStream = responseStream.readString();

			JSONArray jsonArray = new JSONArray(jsonStream);

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				AppInfo appInfo = new AppInfo();
				// getString and getLong throw JSONException when a key is missing. One bad element
				// among id, icon, dl, size, dcount, brief or app_name ends the loop, though
				// elements already posted stay posted.
				String appid = jsonObject.getString("id");
				appInfo.setAppID(appid);
				appInfo.setIconURL(jsonObject.getString("icon"));
				appInfo.setDownloadURL(jsonObject.getString("dl"));

				appInfo.setAppSize(jsonObject.getString("size"));
				appInfo.setDownloadCount(jsonObject.getLong("dcount"));
				// Optional fields fall back to defaults: pkg_name becomes the string "null",
				// version a fixed label, and version_code -1.
				if(jsonObject.has("pkg_name"))
					appInfo.setPkgName(jsonObject.getString("pkg_name"));
				else
					appInfo.setPkgName("null");
				appInfo.setBrief(jsonObject.getString("brief"));
				appInfo.setLabel(jsonObject.getString("app_name"));
				if(jsonObject.has("version"))
					appInfo.setVersionName(jsonObject.getString("version"));
				else
					appInfo.setVersionName("最新");
					
				if(jsonObject.has("version_code"))
					appInfo.setVersionCode(jsonObject.getInt("version_code"));
				else
					appInfo.setVersionCode(-1);
				
				String pkgName = appInfo.getPkgName();
				int versionCode = appInfo.getVersionCode();

				// installed apps are only kept when an update is available, or when searching
				if (pkgName!="null" && AppUtils.isPkgInstalled(pkgName)) {
					// Remote 12 against installed 10 sets canUpdate. Remote 10 against installed
					// 10 sets notShow, and in normal mode the entry is skipped.
					if (versionCode > AppUtils.loadAppInfo(mContext, pkgName)
							.getVersionCode()) {
						appInfo.setCanUpdate(true);
					} else {
						appInfo.setNotShow(true);
						if(from == null)
						{
							// Skipping here also skips the cache updates below, so this id is not
							// recorded.
							continue;
						}
					}
				}
				if(from != null)
				{
					appInfo.setSearch(from);
					// An id already in appIdSet is not posted again, but it is still added to both
					// caches below.
					if (mHandler != null && appInfo != null && !Cache.appIdSet.contains(appid))
						mHandler.sendMessage(ActionMessage.obtain(SamplePagerAdapter.MSG_REFRESH_PAGE_APP_STORE_SEARCH,
							appInfo));
				}
				else
				{
					if (mHandler != null && appInfo != null && !Cache.appIdSet.contains(appid) )
						mHandler.sendMessage(ActionMessage.obtain(1,
								appInfo));
				}
				Cache.appIdSet.add(appid);
				// Every entry without pkg_name shares the key "null", so each one overwrites the
				// previous mapping.
				Cache.pkgIdMap.put(pkgName, appid);
			}

		} catch (HttpException e) {
			e.printStackTrace();
			if (mHandler != null) {
				mHandler.sendMessage(ActionMessage.obtain(
						SamplePagerAdapter.MSG_REFRESH_PAGE_APP_STORE, 2));
			}
		} catch (IOException e) {
			if (mHandler != null) {
				mHandler.sendMessage(ActionMessage.obtain(
						SamplePagerAdapter.MSG_REFRESH_PAGE_APP_STORE, 3));
			}
		} catch (JSONException e) {
			// A parse failure is reported as 4 in search mode and 1 otherwise.
			if(from != null)
			{
				if (mHandler != null) {
					mHandler.sendMessage(ActionMessage.obtain(
							SamplePagerAdapter.MSG_REFRESH_PAGE_APP_STORE, 4));
				}
			}else
			{
				if (mHandler != null) {
					mHandler.sendMessage(ActionMessage.obtain(
							SamplePagerAdapter.MSG_REFRESH_PAGE_APP_STORE, 1));
				}
			}
		}
	}

}
