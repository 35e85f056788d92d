/*
 * Kills background processes for a desktop cleanup, passing over beans flagged as ignored.
 * preAction posts a start message. doBackground then kills each bean that is not ignored, adds up
 * its memory and removes it from the caller's list. Ignored beans are gathered into the static
 * ignoreBeans. The finish message with the memory total is queued before the root force-stop runs.
 */
package com.mo8.phonespeedup.actions;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;

import com.mo8.andashi.model.ProcessBean;
import com.mo8.andashi.utils.AppUtils;
import com.mo8.andashi.utils.ShellUtils;
import com.mo8.phonespeedup.Mo8DesktopActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ForceStopDeskAppsAction extends ForceStopActionBase {

	private Context mContext;
	private Handler mHandler;
	private List<ProcessBean> beans;
	/**
	 * Static, so every instance shares it. It is cleared at the start of each doBackground, so it
	 * holds only the ignored beans from the latest run.
	 */
	public static List<ProcessBean> ignoreBeans=new ArrayList<ProcessBean>();

	public ForceStopDeskAppsAction(Context context, Handler handler,
			List<ProcessBean> beans) {
		this.mContext = context;
		this.mHandler = handler;
		this.beans = beans;
	}

	@Override
	public int getDelayTime() {
		return 0;
	}

	@Override
	public void doAction() {}

	@Override
	public void preAction() {
		mHandler.sendEmptyMessage(Mo8DesktopActivity.MSG_PROGRESS_CLEAN_START);
	}

	@Override
	public void doBackground() {
		ignoreBeans.clear();
		
		
		boolean isRoot = ShellUtils.hasRooted();
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		String rootName = "";
		long memory=0;

		Iterator<ProcessBean> iterator = beans.iterator();
		while (iterator.hasNext()) {
			ProcessBean bean = iterator.next();
			// Ignored beans stay in beans, count toward no memory, and are never killed or
			// force-stopped.
			if(bean.isIgnore()){
				ignoreBeans.add(bean);
				continue;
			}
			if (isRoot) { // root
				rootName = rootName + bean.getPkgInfo().getPkgName() + " ";
			}
			memory+=bean.getMemoryAll();
			activityManager.killBackgroundProcesses(bean.getPkgInfo()
					.getPkgName());
			// Removing through the iterator changes the list passed to the constructor. After the
			// loop it holds exactly the ignored beans, provided the list supports removal.
			iterator.remove();
			
		}
		// Posted before forceStopPackage runs, with a 1000 ms delay. The reported memory is the
		// sum of the removed beans.
		mHandler.sendMessageDelayed(ActionMessage.obtain(Mo8DesktopActivity.MSG_PROGRESS_CLEAN_FINISH,
				memory), 1000);
		
		if (isRoot) {
			AppUtils.forceStopPackage(rootName);
		}
		

	}

}
