/*
 * Shows a dismissible panel that lists running apps in a paged grid of four per page, with a
 * memory bar, and lets the user stop one app, toggle its ignore flag, or stop them all. onCreate
 * queues FindDeskProcessAction on processHandler, and handler H reacts to the MSG_PROGRESS codes
 * by filling listDataProcess, rebuilding pages with initPage and re-reading memory. A click on the
 * cleaning area queues ForceStopDeskAppsAction with the same list, and its finish message hands
 * off to memoryHanhler, which closes the panel and shows a toast. The flags isloadingProcess and
 * isCleaningProcess keep a second action from being queued while one is running.
 */
package com.mo8.phonespeedup;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.mo8.andashi.model.ProcessBean;
import com.mo8.andashi.utils.AppUtils;
import com.mo8.andashi.utils.DipAndPxUtils;
import com.mo8.andashi.utils.FormatUtils;
import com.mo8.andashi.utils.MemoryUtils;
import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.andashi.utils.ShellUtils;
import com.mo8.andashi.utils.action.DelayActionHandler;
import com.mo8.andashi.view.ToastUtils;
import com.mo8.phonespeedup.actions.ActionMessage;
import com.mo8.phonespeedup.actions.FindDeskProcessAction;
import com.mo8.phonespeedup.actions.ForceStopDeskAppsAction;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.widget)
public class Mo8DesktopActivity extends Activity {
	// 开始加载进程
	public static final int MSG_PROGRESS_LOAD_START = 100;
	// 信息加载中
	public static final int MSG_PROGRESS_LOADING = 101;
	// 加载成功
	public static final int MSG_PROGRESS_LOAD_FINISH = 102;
	// 加载失败
	public static final int MSG_PROGRESS_LOAD_FAILED = 103;
	// 开始清理
	public static final int MSG_PROGRESS_CLEAN_START = 104;

	/**
	 * On this code H resets to the first page, rebuilds it and forwards msg.obj to memoryHanhler
	 * as message 1, where it is cast to Long and shown as freed memory.
	 */
	public static final int MSG_PROGRESS_CLEAN_FINISH = 105;

	/**
	 * Preference key holding the last saved time in milliseconds; onCreate compares it with
	 * timeInterval, and onDestroy may overwrite it.
	 */
	public static final String DESKTOP_ACTIVITY_START_TIME = "desktop_activity_start_time";
	@ViewInject(R.id.widget_rl_cleaning_process)
	private RelativeLayout widget_rl_cleaning_process;
	@ViewInject(R.id.widget_pg_memory_percent)
	private ProgressBar widget_pg_memory_percent;
	@ViewInject(R.id.widget_tv_running_process_detail)
	private TextView widget_tv_running_process_detail;
	@ViewInject(R.id.widget_tv_memory_use_percent)
	private TextView widget_tv_memory_use_percent;
	@ViewInject(R.id.widget_viewpager)
	private ViewPager viewPager;
	@ViewInject(R.id.widget_rl_all)
	private RelativeLayout widget_rl_all;

	private Context context;

	// 进程数据
	private ArrayList<ProcessBean> listDataProcess;
	private MyPagerAdapter myPagerAdapter;
	// PageView列表
	private List<View> mViewPageListViews;
	// 每页显示的个数
	private int pageSize = 4;
	// 当前页
	private int currentPage = 0;
	/**
	 * Only the first GridView built in the activity's life gets the entry animation; the flag
	 * never goes back to false, so later rebuilds appear without it.
	 */
	private boolean animFirst = false;

	private ArrayList<ProcessSmallAdapter> listAdapters;
	// 内存信息
	private long memoryAvailable, memoryAll;
	// 正在加载进程信息
	private boolean isloadingProcess = false;
	// 是否正在清理进程
	private boolean isCleaningProcess = false;

	/**
	 * Starts at 100 so that the first reading always passes the "lower than current" check;
	 * CLEAN_START resets it.
	 */
	private int currentPercent = 100;
	/**
	 * Ten-second window used in onCreate and onDestroy.
	 */
	private long timeInterval = 10000;

	/**
	 * Milliseconds before memoryHanhler messages 1 and 3, both of which close the activity.
	 */
	private long delay = 1000;
	/**
	 * Set only after a full clean finishes; onDestroy saves the timestamp only when it is true.
	 */
	private boolean isSaveTimeInterval = false;

	/**
	 * Runs the find and force-stop actions that are added to it.
	 */
	private DelayActionHandler processHandler = new DelayActionHandler();
	/**
	 * Created with the activity on the main thread, so its messages run there and may touch views.
	 */
	private H mHandler = new H();

	class H extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PROGRESS_LOADING:
				widget_tv_running_process_detail
						.setText("正在扫描:"
								+ ((ProcessBean) msg.obj).getPkgInfo()
										.getLabel());
				break;
			case MSG_PROGRESS_LOAD_FINISH:
				// Replaced in place so that the same list object stays shared with the adapters
				// and the force-stop action.
				listDataProcess.clear();
				listDataProcess.addAll((ArrayList<ProcessBean>) msg.obj);
				modifyRunningProcessLoadFinish();
				initPage();
				isloadingProcess = false;
				nodifyMemoryFanInfo();
				break;
			case MSG_PROGRESS_LOAD_FAILED:
				// With the list emptied, the existing pages are not rebuilt; only the label and
				// the memory bar change.
				listDataProcess.clear();
				modifyRunningProcessLoadFinish();
				isloadingProcess = false;
				nodifyMemoryFanInfo();

				break;

			case MSG_PROGRESS_CLEAN_START:
				// Starting from 100 with the bar at 0 lets the next reading, which is below 100,
				// redraw the bar.
				currentPercent = 100;
				widget_pg_memory_percent.setProgress(0);
				startCleaning();
				break;
			case MSG_PROGRESS_CLEAN_FINISH:
				// Return to page 0, because the list and its page count may have changed.
				currentPage = 0;
				stopCleaning();
				initPage();
				modifyRunningProcess();
				nodifyMemoryFanInfo();
				
				isCleaningProcess = false;
				isSaveTimeInterval = true;
				// One second later, message 1 closes the panel and shows the amount in msg.obj.
				memoryHanhler.sendMessageDelayed(
						ActionMessage.obtain(1, msg.obj), delay);
				break;

			default:
				break;
			}
		}

	}

	/**
	 * 页面滑动
	 */
	private class MyPagerAdapter extends PagerAdapter {
		@Override
		public void destroyItem(View container, int position, Object object) {
			// Page count is the ceiling of size / pageSize, e.g. 9 apps give 9/4 = 2 plus 1 for
			// the remainder, 3 pages; only positions below that count are removed.
			int size = listDataProcess.size() / pageSize
					+ (listDataProcess.size() % pageSize == 0 ? 0 : 1);
			if (position < size) {
				((ViewPager) container).removeView(mViewPageListViews
						.get(position));
			}
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			// Counts the built page views, not the apps.
			return mViewPageListViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mViewPageListViews.get(position),
					0);
			return mViewPageListViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// xUtils sets the layout from @ContentView, fills the @ViewInject fields and binds
		// @OnClick, so it must run before any field below is used.
		ViewUtils.inject(this);
		context = Mo8DesktopActivity.this;
		listDataProcess = new ArrayList<ProcessBean>();
		myPagerAdapter = new MyPagerAdapter();
		// 初始化页View数组
		mViewPageListViews = new ArrayList<View>();
		listAdapters = new ArrayList<ProcessSmallAdapter>();
		// 扫描进程信息
		if (System.currentTimeMillis()
				- SharedPrefreUtils.getLong(context,
						DESKTOP_ACTIVITY_START_TIME, 0L) > timeInterval) {
			// More than 10 s since the saved time, or no time saved yet (default 0), passes false
			// to the find action.
			getlistDataProcess(false);
		} else {
			// Reopened within 10 s of the last save, so true is passed instead.
			getlistDataProcess(true);
		}

		widget_rl_all.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the root area closes the panel; returning true consumes the event.
				finishActiviry();
				return true;
			}
		});

	}

	private void getlistDataProcess(boolean isIgnore) {
		// Set before queueing so that onClickMemory ignores clicks until H clears it on finish or
		// failure.
		isloadingProcess = true;
		processHandler.addDelayAction(new FindDeskProcessAction(context,
				mHandler, isIgnore));
	}

	/**
	 * 修改正在运行进程描述
	 * 
	 */
	private void modifyRunningProcess() {
		if (listDataProcess.size() == 0) {
			widget_tv_running_process_detail.setText("暂时没有可关闭的软件");
		} else {
			widget_tv_running_process_detail.setText("");
		}
	}

	private void modifyRunningProcessLoadFinish() {
		if (listDataProcess.size() == 0) {
			widget_tv_running_process_detail.setText("暂时没有可关闭的软件");
		} else {
			widget_tv_running_process_detail.setText("");
		}
	}

	/**
	 * 刷新所有PopItemGridView
	 */
	private void notifyDataSetChangedAll() {

		// Called after an ignore toggle so every page redraws from the changed bean.
		for (int j = 0; j < listAdapters.size(); j++) {
			listAdapters.get(j).notifyDataSetChanged();
		}
	}

	/**
	 * 初始化
	 * 
	 */
	public void initPage() {
		// 添加多页视图
		try {
			// Every call discards all pages and adapters and builds new ones, each adapter getting
			// its page index and the shared list.
			mViewPageListViews.clear();
			listAdapters.clear();
			int size = listDataProcess.size() / pageSize
					+ (listDataProcess.size() % pageSize == 0 ? 0 : 1);
			for (int i = 0; i < size; i++) {
				ProcessSmallAdapter processSmallAdapter = new ProcessSmallAdapter(
						i, context, listDataProcess, pageSize);
				GridView gd = new GridView(this);
				if (!animFirst) {
					gd.setLayoutAnimation(getListAnim());
					animFirst = true;
				}
				gd.setAdapter(processSmallAdapter);
				// Columns equal pageSize, so each page is a single row of up to four cells.
				gd.setNumColumns(pageSize);
				gd.setHorizontalSpacing(1);
				gd.setVerticalSpacing(1);
				gd.setColumnWidth(90);
				gd.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
				gd.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				gd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						showPopup(view, position);
					}
				});
				gd.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// Long clicks are consumed and do nothing.
						return true;
					}
				});
				listAdapters.add(processSmallAdapter);
				mViewPageListViews.add(gd);
			}
			viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}

				@Override
				public void onPageSelected(int position) {
					currentPage = position;
				}
			});
			viewPager.setAdapter(myPagerAdapter);
			// Restores the page kept in currentPage; ViewPager clamps it to the last page when
			// fewer exist.
			viewPager.setCurrentItem(currentPage);
		} catch (Exception e) {
			// On any exception the list is emptied and the build retried; with no apps the loop
			// builds no pages, so the retry ends.
			listDataProcess.clear();
			modifyRunningProcess();
			initPage();
		}
	}

	// 创建一个PopuWindow对象
	PopupWindow window = null;

	/**
	 * position is the cell index within the page (0 to 3), and each value has its own popup
	 * layout.
	 */
	private void showPopup(final View view, final int position) {
		View popupView = null;
		if (position == 0) {
			popupView = LayoutInflater.from(this).inflate(
					R.layout.desktop_pup1, null);
		} else if (position == 1) {
			popupView = LayoutInflater.from(this).inflate(
					R.layout.desktop_pup2, null);
		} else if (position == 2) {
			popupView = LayoutInflater.from(this).inflate(
					R.layout.desktop_pup3, null);
		} else if (position == 3) {
			popupView = LayoutInflater.from(this).inflate(
					R.layout.desktop_pup4, null);
		}
		window = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
				DipAndPxUtils.dip2px(context, 167));

		// Converts to an index in the full list, e.g. page 2, cell 1 gives 2*4+1 = 9.
		final int currentPosition = currentPage * pageSize + position;
		final ProcessBean bean = listDataProcess.get(currentPosition);

		ImageView llClean = (ImageView) popupView
				.findViewById(R.id.widget_pop_ll_clean);
		llClean.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String packageName = bean.getPkgInfo().getPkgName();
				cleanOneProcess(packageName);
				// Stay on the page of the removed index, or the previous one if it was last; e.g.
				// removing index 8 of 9 leaves 8, so the page becomes (8-1)/4 = 1.
				listDataProcess.remove(currentPosition);
				if (currentPosition < listDataProcess.size()) {
					currentPage = currentPosition / pageSize;
				} else {
					currentPage = (currentPosition - 1) / pageSize;
				}
				initPage();
				modifyRunningProcess();
				// The stopped app's memory is added to the available memory without a fresh reading.
				memoryAvailable += bean.getMemoryAll();
				// The estimated higher availability lowers the percent, so the bar redraws.
				nodifyMemoryProgressBarAndText();
				window.dismiss();
			}
		});
		ImageView llIgnore = (ImageView) popupView
				.findViewById(R.id.widget_pop_ll_ignore);
		
		TextView tv_close = (TextView)popupView.findViewById(R.id.tv_close);
		
		// Icon and label show the bean's current ignore state before the user toggles it.
		if (bean.isIgnore()) {
			llIgnore.setImageResource(R.drawable.lgnore_2);
			tv_close.setText(getString(R.string.no_noseing));
		} else {
			llIgnore.setImageResource(R.drawable.lgnore);
			tv_close.setText(getString(R.string.no_seing));
		}
		llIgnore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bean.isIgnore()) {
					// Only the in-memory bean changes; nothing is saved here.
					bean.setIgnore(false);
				} else {
					bean.setIgnore(true);
				}
				notifyDataSetChangedAll();
				window.dismiss();
			}
		});

		window.setFocusable(true);
		// A background drawable lets the focusable popup close on an outside touch.
		window.setBackgroundDrawable(new BitmapDrawable());
		window.update();
		window.setAnimationStyle(R.style.myacti_anim_style);
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// Places the popup bottom 6 dp below the cell's top edge, e.g. top 800 px, height 334 px,
		// 6 dp = 12 px gives y = 478.
		window.showAtLocation(view, Gravity.NO_GRAVITY,  
				0,
				location[1] - window.getHeight() + DipAndPxUtils.dip2px(context, 6));
	}

	@OnClick(R.id.widget_rl_cleaning_process)
	public void onClickMemory(View v) {
		Log.e("", "onClickMemory");
		// Ignored while a find or force-stop action is in progress.
		if (isloadingProcess || isCleaningProcess) {
			return;
		}
		if (listDataProcess != null && listDataProcess.size() != 0) {
			isCleaningProcess = true;
			processHandler.addDelayAction(new ForceStopDeskAppsAction(context,
					mHandler, listDataProcess));
		} else {
			// Nothing to stop, so after 1 s message 3 closes the panel with the "best state"
			// toast.
			memoryHanhler.sendEmptyMessageDelayed(3, delay);
		}
	}

	private void startCleaning() {
		widget_rl_cleaning_process.setClickable(true);
	}

	private void stopCleaning() {
		widget_rl_cleaning_process.setClickable(false);
	}

	/**
	 * 进程列表动画
	 */
	@SuppressWarnings("deprecation")
	private LayoutAnimationController getListAnim() {
		AnimationSet set = new AnimationSet(true);
		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(300);
		set.addAnimation(animation);

		// Slides each cell in from the parent's right edge to its own position while it fades in.
		animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(300);
		set.addAnimation(animation);
		// Each child starts half the 300 ms duration, i.e. 150 ms, after the previous one.
		return new LayoutAnimationController(set, 0.5f);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Dims the background half a second after the panel becomes visible.
		memoryHanhler.sendEmptyMessageDelayed(2, 500);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen in any way closes the panel.
		finishActiviry();

	}

	protected void onDestroy() {
		super.onDestroy();
		Log.e("", "onDestroy");
		// Stores the time only after a full clean, and only if the last stored time is older than
		// 10 s.
		if (System.currentTimeMillis()
				- SharedPrefreUtils.getLong(context,
						DESKTOP_ACTIVITY_START_TIME, 0L) > timeInterval
				&& isSaveTimeInterval) {
			SharedPrefreUtils.putLong(context, DESKTOP_ACTIVITY_START_TIME,
					System.currentTimeMillis());
		}

	}

	/**
	 * Takes fresh readings from the system and then redraws.
	 */
	private void nodifyMemoryFanInfo() {
		memoryAvailable = MemoryUtils.getAvailableMemory(Mo8DesktopActivity.this);
		memoryAll = MemoryUtils.getTotalMemorySize(Mo8DesktopActivity.this);
		nodifyMemoryProgressBarAndText();

	}

	private void nodifyMemoryProgressBarAndText() {
		int percent = MemoryUtils
				.getUsedPercentValue(memoryAll, memoryAvailable);
		// The bar only moves down: from 100, a reading of 63 is shown, and a later 70 is ignored.
		if (percent < currentPercent) {
			widget_tv_memory_use_percent.setText("已用"
					+ FormatUtils.formatFileSize(memoryAll - memoryAvailable) + " / "
					+ FormatUtils.formatFileSize(memoryAll));
			widget_pg_memory_percent.setProgress(percent);
			currentPercent = percent;
		}
	}

	/**
	 * 清理进程
	 */
	public void cleanOneProcess(final String packageName) {
		// Runs off the main thread; on rooted devices a force stop follows the background kill.
		new Thread() {
			@Override
			public void run() {
				ActivityManager activityManager = (ActivityManager) context
						.getSystemService(Context.ACTIVITY_SERVICE);
				activityManager.killBackgroundProcesses(packageName);
				if (ShellUtils.hasRooted()) {
					AppUtils.forceStopPackage(packageName);
				}
			}
		}.start();

	}

	private MemoryHanhler memoryHanhler = new MemoryHanhler();

	class MemoryHanhler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Case 0 shows available over total and sets the bar from arg1; case 2 dims the
			// background; cases 1 and 3 close the panel.
			switch (msg.what) {
			case 0:
				widget_tv_memory_use_percent
						.setText(FormatUtils.formatFileSize(memoryAvailable) + "/"
								+ FormatUtils.formatFileSize(memoryAll));
				widget_pg_memory_percent.setProgress(msg.arg1);

				break;
			case 1:
				finishActiviry();
				showToast((Long) msg.obj);
				break;
			case 2:
				widget_rl_all.setBackgroundColor(context.getResources()
						.getColor(R.color.view_trans_black));
				break;

			case 3:
				finishActiviry();
				ToastUtils.showToastClean(context, "手机已达最佳状态");
				break;
			}
		}
	}

	private void showToast(long memory) {
		// Zero or negative freed memory gets the same "best state" message as an empty list.
		if (memory > 0) {
			ToastUtils.showToastClean(
					context,
					"释放内存" + FormatUtils.formatFileSize(memory) + ",提升速度"
							+ getPercentSpeedValue(memory,
							MemoryUtils.getTotalMemorySize(context)) +"%");
		} else {
			ToastUtils.showToastClean(context, "手机已达最佳状态");
		}

	}

	/**
	 * 获取内存提升速度
	 */
	private int getPercentSpeedValue(long memorySize, long totalMemorySize) {
		// Percent of total memory, floored, e.g. 300 MB of 2048 MB gives 14; results of 0, or
		// non-positive inputs, become 1.
		int speedValue = 1;
		if (memorySize > 0 && totalMemorySize > 0) {
			speedValue = (int) (((float) memorySize / totalMemorySize) * 100);
			if(speedValue==0){
				speedValue = 1;
			}
		}
		return speedValue;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finishActiviry();
	}

	private void finishActiviry() {
		// Clears the dim before finishing so that it is not visible during the exit animation.
		widget_rl_all.setBackgroundColor(context.getResources().getColor(
				R.color.view_trans));
		finish();
		this.overridePendingTransition(R.anim.acitiviy_top_in,
				R.anim.acitiviy_bottom_out);
	}

}
