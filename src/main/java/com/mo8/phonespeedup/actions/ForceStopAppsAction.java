/*
 * Kills the background processes of a given list of ProcessBean entries and reports each one to a
 * Handler. doBackground walks the list once. For each bean it adds the bean's memory to a running
 * total, asks ActivityManager to kill that package, and posts one item message. On rooted devices
 * the package names are also gathered and force-stopped together after the loop. A finish message
 * carrying the total follows last.
 */
package com.mo8.phonespeedup.actions;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;

import com.mo8.andashi.model.ProcessBean;
import com.mo8.andashi.utils.AppUtils;
import com.mo8.andashi.utils.ShellUtils;
import com.mo8.phonespeedup.SamplePagerAdapter;

import java.util.Iterator;
import java.util.List;

public class ForceStopAppsAction extends ForceStopActionBase {

	private Context mContext;
	private Handler mHandler;
	private List<ProcessBean> beans;

	public ForceStopAppsAction(Context context, Handler handler,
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
	public void doBackground() {
		boolean isRoot = ShellUtils.hasRooted();
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		String rootName = "";
		// Sums getMemoryAll for every bean in the list, whether or not the kill frees anything,
		// and is sent with the finish message.
		long memory=0;

		Iterator<ProcessBean> iterator = beans.iterator();
		while (iterator.hasNext()) {
			ProcessBean bean = iterator.next();
			memory+=bean.getMemoryAll();
			if (isRoot) { // root
				// Names are joined with a trailing space, so packages a and b give "a b ", and
				// AppUtils.forceStopPackage gets them all in one call.
				rootName = rootName + bean.getPkgInfo().getPkgName() + " ";
			}
			activityManager.killBackgroundProcesses(bean.getPkgInfo()
					.getPkgName());
			mHandler.sendMessage(ActionMessage.obtain(
					SamplePagerAdapter.MSG_FORCESTOP_PROCESS_ITEM, bean));
		}

		if (isRoot) {
			AppUtils.forceStopPackage(rootName);
		}

		// The 300 ms delay puts this message behind the per-item messages already queued above.
		mHandler.sendMessageDelayed(ActionMessage.obtain(SamplePagerAdapter.MSG_FORCESTOP_PROCESS_FINISH, memory), 300);
	}

}
