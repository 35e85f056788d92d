package com.mo8.phonespeedup.actions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.model.ProcessBean;
import com.mo8.andashi.rest.entites.PkgInfo;
import com.mo8.andashi.rest.entites.WhiteProcess;
import com.mo8.andashi.utils.AppUtils;
import com.mo8.phonespeedup.DbHelper;
import com.mo8.phonespeedup.WhiteListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Builds the whitelist view from installed whitelisted packages. It sends 0 with the list,
 * otherwise 1 with an empty string.
 */
public class FindWhiteListAction extends ForceStopActionBase {

	private Context mContext;
	private Handler mHandler;
	private PackageManager pm;

	public FindWhiteListAction(Context context, Handler handler) {
		this.mContext = context;
		this.mHandler = handler;
		this.pm = context.getPackageManager();
	}

	@Override
	public int getDelayTime() {
		return 0;
	}

	public void doAction() {
		
	}

	public void doBackground() {

		List<ProcessBean> ret = new ArrayList<ProcessBean>();
		DbUtils du = DbHelper.getDbUtils(mContext);
		// Beans from the last process scan are reused, so running apps keep their memory data.
		// setRunning mutates that shared bean.
		HashMap<String, ProcessBean> runningProcessMap = FindProcessAction.runningProcess;
		try {
			List<WhiteProcess> ws = du.findAll(WhiteProcess.class);
			if (ws != null) {
				for (WhiteProcess w : ws) {
					PkgInfo pkgInfo = w.getPkgInfo();
					if (pkgInfo != null) {

						String pkgName = pkgInfo.getPkgName();
						// Uninstalled whitelisted packages are skipped but their rows are kept.
						if (AppUtils.isPkgInstalled(pm, pkgName)) {
							ProcessBean bean = null;
							if (runningProcessMap != null
									&& runningProcessMap.keySet().contains(
											pkgName)) {
								bean = runningProcessMap.get(pkgName);
								bean.setRunning(true);
							} else {
								
								// A package that is not running gets a bean with only label, name
								// and system flag.
								AppInfo appInfo = AppUtils.loadAppInfo(mContext, pkgName);
								if (appInfo != null) {
									bean=new ProcessBean();
									bean.getPkgInfo().setLabel(appInfo.getLabel());
									bean.getPkgInfo().setPkgName(appInfo.getPkgName());
									bean.setSystem(appInfo.isSystem());
								}
							}
							if (bean != null) {
								ret.add(bean);
							}
						}
					}
				}
				if (ret.size() > 0) {
					mHandler.sendMessage(ActionMessage.obtain(WhiteListActivity.FIND_WHITE_SCUESS, ret));
				} else {
					// Message 1 covers an empty result, a null query result and a database error
					// alike.
					mHandler.sendMessage(ActionMessage.obtain(WhiteListActivity.FIND_WHITE_FAIL, ""));
				}
			} else {
				mHandler.sendMessage(ActionMessage.obtain(WhiteListActivity.FIND_WHITE_FAIL, ""));
			}
		} catch (DbException e) {
			e.printStackTrace();
			mHandler.sendMessage(ActionMessage.obtain(WhiteListActivity.FIND_WHITE_FAIL, ""));
		}
	}
}
