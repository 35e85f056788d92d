/*
 * The main screen shows memory usage and a pager whose FindCounter callbacks write the speed-up
 * summary, and it decides when to prompt for app updates or show the tips badge. onCreate reads
 * preferences and the statistics store to choose between an update dialog, a badge, or a
 * new-features dialog. Network callbacks from StasticManager post Messages to handler, which shows
 * dialogs or toasts on the UI thread according to msg.what. A popup menu, opened from btn_update
 * or the options menu, routes to other activities through clickLis. DownloadChangeReceiver keeps
 * tipsDownloadCount and the badge current, and onDestroy unregisters it and may force-install a
 * staged APK.
 */
package com.mo8.phonespeedup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.IOUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.mo8.andashi.rest.svc.DataSyncSvc;
import com.mo8.andashi.utils.AlarmManagerUtils;
import com.mo8.andashi.utils.AppUtils;
import com.mo8.andashi.utils.FormatUtils;
import com.mo8.andashi.utils.MemoryUtils;
import com.mo8.andashi.utils.Mo8DownloadManager;
import com.mo8.andashi.utils.NetworkUtils;
import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.andashi.utils.ShellUtils;
import com.mo8.andashi.view.DialogUtils;
import com.mo8.andashi.view.SlidingTabLayout;
import com.mo8.andashi.view.ToastUtils;
import com.mo8.phonespeedup.actions.FindCounter;
import com.mo8.stat.DeviceInfo;
import com.mo8.stat.SocketCallback;
import com.mo8.stat.StasticEnviroment;
import com.mo8.stat.StasticManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@ContentView(R.layout.activity_main)
public class MainActivity extends Activity{
	@ViewInject(R.id.tips)
	private TextView tips;
	@ViewInject(R.id.sliding_tabs)
	private SlidingTabLayout mSlidingTabLayout;
	@ViewInject(R.id.viewpager)
	private ViewPager mViewPager;
	private SamplePagerAdapter mPagerAdapter;
	@ViewInject(R.id.tv_speed_up_text)
	private  TextView tv_speed_up_text;
	@ViewInject(R.id.tv_close_process_size)
	private TextView tv_close_process_size;
	@ViewInject(R.id.pb_space)
	private ProgressBar pb_space;
	@ViewInject(R.id.tv_total_space)
	private TextView tv_total_space;
	@ViewInject(R.id.tv_used_space)
	private TextView tv_used_space;
	@ViewInject(R.id.btn_update)
	private ImageView btn_update;
	private PopupWindow pop;
	private Context context;
	/**
	 * Static, so it is shared by every instance of the activity; a Timer task in exitBy2Click sets
	 * it back to false 2000 ms after the first back press.
	 */
	private static Boolean isExit = false;
	DialogUtils dialog;
	/**
	 * Number of uncompleted downloads from Mo8DownloadManager, refreshed in onCreate and by
	 * DownloadChangeReceiver; it drives both the tips badge and the popup's download_tips counter.
	 */
	private int tipsDownloadCount = 0;
	
	/**
	 * Created while the activity is constructed on the main thread, so refreshSpaceSize runs
	 * there; any message triggers it, and onCreate posts one 2000 ms after start.
	 */
	private Handler handlerRefreshSpaceSize = new Handler(){
		@Override
		public void handleMessage(Message msg) {
				refreshSpaceSize();
		}
	};
	
	/**
	 * Messages come from socket callbacks that may run off the UI thread; this handler is bound to
	 * the main looper so dialogs and views are touched there. what 0 is the companion-app offer, 2
	 * is this app's update, 1 and 3 are toasts, 22 starts the feedback sync.
	 */
	Handler handler=new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				// A message that arrives while another dialog is open is dropped, so two prompts
				// never stack.
				if(!dialog.isShowing()){
					final Map<String,Object> map = (Map<String,Object>)msg.obj;
					// The download URL is saved so the layout_pro branch of clickLis can tell,
					// through Mo8DownloadManager.map, that this URL is already downloading.
					SharedPrefreUtils.putString(context, "andashidl", (String)map.get("apkdl"));
					String apkSize = FormatUtils.formatFileSize((Long)map.get("apksize"), false);
					dialog.init(R.drawable.icon, "升级增强版",
							new DialogViewHelper(getApplicationContext()).getUpdateContentView("增强版("+map.get("versionName")+")已正式发布", "大小："+apkSize, "该版本主要更新：\n"+map.get("updateinfo")), 
							new DialogUtils.DialogCallBack() {
						@Override
						public void confirm(DialogUtils dialogUtils) {
							Mo8DownloadManager.getInstance().setNotificationVisable(true);
							Mo8DownloadManager.getInstance().download((String)map.get("apkdl"), context.getString(R.string.andashi_name), false);
							dialog.close();
						}
						@Override
						public void cancel(DialogUtils dialogUtils) {
							dialog.close();
						}
					});
					dialog.show();
				}
				break;
			case 1:
				ToastUtils.showShortToast(context, "当前已是最新版本！");
				break;
			case 2:
				final Map<String,Object> map = (Map<String,Object>)msg.obj;
				if(!dialog.isShowing()){
					// Marks that the update dialog was shown; onCreate's no-popup branch then
					// stops forcing the badge visible unless downloads are pending.
					SharedPrefreUtils.putBoolean(MainActivity.this, "update_show", true);
					String apkSize = FormatUtils.formatFileSize((Long)map.get("apksize"));
					String versionName = (String)map.get("versionName");
					// An empty name, or one of 100 or more characters, shows no dialog, though
					// update_show has already been set.
					if(!TextUtils.isEmpty(versionName) && versionName.length() < 100){
					
						dialog.init(R.drawable.icon, "升级",
								new DialogViewHelper(getApplicationContext()).getUpdateContentView("新版本("+versionName+")已发布", "大小："+apkSize, "新功能：\n"+map.get("updateinfo")), 
								new DialogUtils.DialogCallBack() {
							@Override
							public void confirm(DialogUtils dialogUtils) {
								Mo8DownloadManager.getInstance().setNotificationVisable(true);
								Mo8DownloadManager.getInstance().download((String)map.get("apkdl"), context.getString(R.string.app_name), false);
								dialog.close();
							}
							@Override
							public void cancel(DialogUtils dialogUtils) {
								// Cancelling here hides the badge and clears tipshow, the reverse
								// of the cancel handler in onCreate.
								tips.setVisibility(View.GONE);
								SharedPrefreUtils.putBoolean(context, "tipshow", false);
								dialog.close();
							}
						});
						dialog.show();
					}
				}
				break;
			
			case 3:
				ToastUtils.showShortToast(context, "当前已是最新版本。");
				break;
			case 22:
				// Visibility here depends only on tipshow and the reply count, not on
				// tipsDownloadCount; the count is stored under new_feed_back_count.
				DataSyncSvc.syncFeedBack(context, new DataSyncSvc.FeedBackSyncFinished(){
					@Override
					public void onGetNewReply(int count) {
						SharedPrefreUtils.putInt(context, "new_feed_back_count", count);
						if(SharedPrefreUtils.getBoolean(context, "tipshow") || count > 0){
							tips.setVisibility(View.VISIBLE);
						}else{
							tips.setVisibility(View.GONE);
						}
					}
				});
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must precede any use of the injected views; tips is read on the next lines.
		ViewUtils.inject(this);
		context = this;
		
		tipsDownloadCount = Mo8DownloadManager.getInstance().queryUnCompletedCount();
		if(SharedPrefreUtils.getBoolean(this, "tipshow") || tipsDownloadCount > 0){
			tips.setVisibility(View.VISIBLE);
		}else{
			tips.setVisibility(View.GONE);
		}

		// Default settings are written once; settings_first keeps later launches from resetting
		// what the user changed.
		if(!SharedPrefreUtils.getBoolean(this, "settings_first")){
			SharedPrefreUtils.putBoolean(this, "settings_update_on_wifi", true);
			SharedPrefreUtils.putBoolean(this, "settings_update_on_mobile", false);
			SharedPrefreUtils.putBoolean(this, "settings_user_improve_plan", true);
			SharedPrefreUtils.putBoolean(this, "settings_first", true);
		}
		
		AlarmManagerUtils.startMo8MemoryService(context);
		
		// The adapter reports through this FindCounter; its two fields hold the last values so the
		// pager can read them back through the getters.
		mPagerAdapter = new SamplePagerAdapter(this,new FindCounter() {
			
			private int processCount = 0;
			private long speedupPercent = 0;
			
			@Override
			public void onFindProcess(int count) {
				this.processCount = count;
				// populateTabStrip rebuilds the tab titles so the new count from getProcessCount
				// appears in them.
				mSlidingTabLayout.populateTabStrip();//刷新tab，显示标题
				
				refreshSpaceSize();
			}

			@Override
			public int getProcessCount() {
				return processCount;
			}

			@Override
			public void onFindSpeedupPercent(long percentSize,int count) {
				
				long total = MemoryUtils.getTotalMemorySize(context);
				// Percent of total memory, truncated: 150 MB found out of 2000 MB is 7.5, stored
				// as 7. A result of 0 with processes found becomes 1 so the text never reads 0%
				// when something can be closed.
				speedupPercent = (int)(percentSize / (float)total * 100); //内存加速百分比		
				if(speedupPercent >= 0){
					if(speedupPercent == 0 && count != 0){
						speedupPercent = 1;
					}
					tv_speed_up_text.setText(context.getString(R.string.can_speed_up_with_text,speedupPercent+"%"));
					tv_close_process_size.setText(context.getString(R.string.can_close_process_size,FormatUtils.formatFileSize(percentSize, true)));
				}else{
					tv_speed_up_text.setText(context.getString(R.string.phone_speed_up_good1));
					tv_close_process_size.setText(context.getString(R.string.please_goon));
				}
				
			}
			@Override
			public long getSpeedupPercent() {
				return speedupPercent;
			}

			@Override
			public void onSpeedupFinish(long percentSize) {
				long total = MemoryUtils.getTotalMemorySize(context);
				// This local shadows the field, so getSpeedupPercent keeps the value from
				// onFindSpeedupPercent; here a 0 is always raised to 1 whatever the count.
				long speedupPercent = (int)(percentSize / (float)total * 100); //内存加速百分比		
				if(speedupPercent >= 0){
					if(speedupPercent == 0){
						speedupPercent = 1;
					}
					tv_speed_up_text.setText(context.getString(R.string.speed_up_finish_with_text, speedupPercent+"%"));
					tv_close_process_size.setText(context.getString(R.string.close_process_finish_size,FormatUtils.formatFileSize(percentSize, true)));
				}else{
					tv_speed_up_text.setText(context.getString(R.string.phone_speed_up_good1));
					tv_close_process_size.setText(context.getString(R.string.please_goon));
				}
			}

			@Override
			public void onFindNull() {
				tv_speed_up_text.setText(context.getString(R.string.phone_speed_up_good1));
				tv_close_process_size.setText(context.getString(R.string.please_goon));
			}
			
		});
		mViewPager.setAdapter(mPagerAdapter);
		mSlidingTabLayout.setViewPager(mViewPager);
		mViewPager.setCurrentItem(0);
		// Also refreshed on each onFindProcess; this delayed call covers a scan that reports late
		// or never.
		handlerRefreshSpaceSize.sendEmptyMessageDelayed(0, 2000);
		
		dialog = new DialogUtils(this);
		
		// Defaults to the running versionCode, so a missing key means no update.
		int serverVersionCode = StasticManager.getStasticManager(context).stasticStore.getInt("version", DeviceInfo.versionCode);
		// Prompts when the server version is newer than both the installed one and the last one
		// prompted (vcode), or after a silent install not yet announced. Example: installed 10,
		// server 12, vcode 11 gives a prompt; vcode 12 gives none.
		if((serverVersionCode > DeviceInfo.versionCode && serverVersionCode > SharedPrefreUtils.getInt(this, "vcode")) || (SharedPrefreUtils.getBoolean(this, "slient_install_bool")&& !SharedPrefreUtils.getBoolean(this, "poped"))){
			// Recorded before showing, so each server version prompts at most once even if the
			// dialog is never answered.
			SharedPrefreUtils.putInt(this, "vcode", serverVersionCode);
			SharedPrefreUtils.putBoolean(this, "poped", true);
			// popdate selects a full dialog; otherwise only the badge and tipshow are set.
			if(StasticManager.getStasticManager(context).stasticStore.getBoolean("popdate", false)){
				String apkSize = FormatUtils.formatFileSize(StasticManager.getStasticManager(context).stasticStore.getLong("apksize", 0), false);
				String versionName = StasticManager.getStasticManager(context).stasticStore.getString("versionName", DeviceInfo.appVersion);
				if(!TextUtils.isEmpty(versionName) && versionName.length() < 100){
					
					dialog.init(R.drawable.icon, "升级",
							new DialogViewHelper(getApplicationContext()).getUpdateContentView("新版本("+versionName+")已发布", "大小："+apkSize, "新功能：\n"+StasticManager.getStasticManager(context).stasticStore.getString("updateinfo", "")), 
							new DialogUtils.DialogCallBack() {
						@Override
						public void confirm(DialogUtils dialogUtils) {
							Mo8DownloadManager.getInstance().setNotificationVisable(true);
							Mo8DownloadManager.getInstance().download(StasticManager.getStasticManager(context).stasticStore.getString("apkdl", ""), context.getString(R.string.app_name), false);
							dialog.close();
						}
						@Override
						public void cancel(DialogUtils dialogUtils) {
							// Keeps the badge and sets tipshow, so the popup later shows pop_tips
							// once.
							tips.setVisibility(View.VISIBLE);
							SharedPrefreUtils.putBoolean(context, "tipshow", true);
							dialog.close();
						}
					});
					dialog.show();
				}
			}else{
				if(!SharedPrefreUtils.getBoolean(context, "update_show") || tipsDownloadCount > 0){
					tips.setVisibility(View.VISIBLE);
				}
				SharedPrefreUtils.putBoolean(context, "tipshow", true);
			}
		}
		//静默安装后首次启动当前版本时，展示新版功能
		if(SharedPrefreUtils.getBoolean(this, "slient_install_bool") && StasticManager.getStasticManager(context).stasticStore.getInt("version", 0) == DeviceInfo.versionCode){
			SharedPrefreUtils.putBoolean(this, "slient_install_bool", false);
			dialog.init(R.drawable.icon, "新版功能",
					new DialogViewHelper(getApplicationContext()).getUpdateContentView( "已升级到("+DeviceInfo.appVersion+")",  "该版本主要更新：\n"+StasticManager.getStasticManager(context).stasticStore.getString("updateinfo", ""), ""), 
					new DialogUtils.DialogCallBack() {
				@Override
				public void confirm(DialogUtils dialogUtils) {
					dialog.close();
				}
				@Override
				public void cancel(DialogUtils dialogUtils) {
					dialog.close();
				}
			});
			dialog.show();
		}
		// Needed by the static updateAndashi, which opens the popup through this instance.
		instanceForStaticMethod = this;
		// Splash images are fetched while today's launch count is 1 (the first launch of the day
		// from the launcher: LoadingActivity stores today's "dayOfYear" and the count first), and
		// whenever the stored "dayOfYear" differs from today's day of the year (opened without the
		// splash, as from the widget, on a day the launcher has not started the app).
		if(NetworkUtils.isConnected(context) && (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) != SharedPrefreUtils.getInt(context, "dayOfYear") || SharedPrefreUtils.getInt(context, "launcheTimesOfDay") == 1)){
			fetchBG();
		}
		
		// The callback is null, so nothing here uses the result; the check runs only on the first
		// six launches of a day.
		if(NetworkUtils.isConnected(context) && SharedPrefreUtils.getInt(context, "launcheTimesOfDay") <= 6){
			StasticManager.getStasticManager(context).checkUpdateApp(StasticEnviroment.Unins_AppID, StasticEnviroment.Unins_verID, StasticEnviroment.Unins_channelID, null);
		}
		// Broadcasts about downloads refresh the badge and removeWhiteList refreshes the process
		// page; onDestroy unregisters this receiver.
		receiver = new DownloadChangeReceiver();
        IntentFilter filter = new IntentFilter();  
        filter.addAction("com.mo8.phonespeedup.action.download.change.begin");  
        filter.addAction("com.mo8.phonespeedup.action.download.change.finish");
        filter.addAction("com.mo8.phonespeedup.action.download.change.cancel");
        filter.addAction("com.mo8.phonespeedup.action.removeWhiteList");
        registerReceiver(receiver,filter);
		// Starts the feedback-reply sync through handler case 22 after the views and receiver are
		// set up.
		handler.sendEmptyMessage(22);
	}
	private DownloadChangeReceiver receiver;
	/**
	 * For front_page and back_page, compares the URL in the result with the stored one ignoring
	 * case; when it differs and is non-empty, downloads it synchronously into filesDir as
	 * frontPage or backPage. A missing key becomes the text "null" through String.valueOf, which
	 * counts as non-empty.
	 */
	private void fetchBG() {
		StasticManager.getStasticManager(context).getSplash(StasticEnviroment.Unins_AppID, StasticEnviroment.Unins_channelID, new SocketCallback(){

			@Override
			public void socketConnected() {
			}

			@Override
			public void socketReceive(Map<String, Object> resultMap) {
				String store = SharedPrefreUtils.getString(context, "front_page");
				String frontPage = String.valueOf(resultMap.get("front_page"));
				if(!store.equalsIgnoreCase(frontPage)){
					if(!TextUtils.isEmpty(frontPage)){
						BufferedInputStream in = null;
						BufferedOutputStream out = null;
						try{
							// The HttpUtils here is constructed with 5000; sendSync blocks the
							// callback's thread until the response stream opens.
							HttpUtils hu = new HttpUtils(5000);
							ResponseStream responseStream = hu.sendSync(HttpRequest.HttpMethod.GET, frontPage);
							// An old file is deleted first so the new download fully replaces it.
							File tempData = new File(context.getFilesDir()+"/frontPage");
							if(tempData.exists()){
								tempData.delete();
							}
							
							in = new BufferedInputStream(responseStream);
							out = new BufferedOutputStream(new FileOutputStream(tempData));
							byte[] buffer = new byte[4096];
							int len = 0;
							// Copies in 4096-byte chunks until read returns -1 at end of stream.
							while ((len = in.read(buffer)) != -1) {
								out.write(buffer, 0, len);
							}
							out.flush();
						}catch(Throwable e){
							
						}finally{
							// closed on failure too
							IOUtils.closeQuietly(in);
							IOUtils.closeQuietly(out);
						}
					}
					// Stored after the attempt whether or not the copy succeeded, since errors are
					// caught silently; the same URL is fetched again only once it changes.
					SharedPrefreUtils.putString(context, "front_page", frontPage);
				}
				
				String backStore = SharedPrefreUtils.getString(context, "back_page");
				String backPage = String.valueOf(resultMap.get("back_page"));
				if(!backStore.equalsIgnoreCase(backPage)){
					if(!TextUtils.isEmpty(backPage)){
						BufferedInputStream in = null;
						BufferedOutputStream out = null;
						try{
							HttpUtils hu = new HttpUtils(5000);
							ResponseStream responseStream = hu.sendSync(HttpRequest.HttpMethod.GET, backPage);
							File tempData = new File(context.getFilesDir()+"/backPage");
							if(tempData.exists()){
								tempData.delete();
							}
							
							in = new BufferedInputStream(responseStream);
							out = new BufferedOutputStream(new FileOutputStream(tempData));
							byte[] buffer = new byte[4096];
							int len = 0;
							while ((len = in.read(buffer)) != -1) {
								out.write(buffer, 0, len);
							}
							out.flush();
						}catch(Throwable e){
							
						}finally{
							// closed on failure too
							IOUtils.closeQuietly(in);
							IOUtils.closeQuietly(out);
						}
					}
					SharedPrefreUtils.putString(context, "back_page", backPage);
				} 
				
			}

			@Override
			public void socketDisconnect() {
			}});
	}

	/**
	 * Synchronized because both the delayed handler and the FindCounter call it. Example: total
	 * 2048 MB, available 512 MB gives used 1536 MB and progress 100*1536/2048 = 75; multiplying as
	 * long before dividing keeps the precision.
	 */
	private synchronized void refreshSpaceSize() {
		long total = MemoryUtils.getTotalMemorySize(context);
		long available = MemoryUtils.getAvailableMemory(context);
		long used = total - available;
		
		tv_total_space.setText(this.getResources().getString(R.string.tv_total_space, FormatUtils.formatFileSize(total, false)));
		tv_used_space.setText(FormatUtils.formatFileSize(used, false));
		
		pb_space.setMax(100);
		
		int progress = (int)(100 * used / total);
		
		pb_space.setProgress(progress);
	}
	
	/**
	 * Set in onCreate; updateAndashi depends on it.
	 */
	private static MainActivity instanceForStaticMethod;
	
	public static void updateAndashi(){
		instanceForStaticMethod.btn_update(null);
	}
	
	@OnClick(R.id.btn_update)
	public void btn_update(View v){
		popWindowShow();
	}
	
	/**
	 * pop is nulled only when it was showing; an already dismissed window is kept and reused by
	 * popWindowShow().
	 */
	private void  closePopWindow() {
		if(pop != null){
			if(pop.isShowing()){
				pop.dismiss();
				pop = null;
			}
		}
	}
	
	/**
	 * Reuses an existing window, refreshing only its download counter, and builds a new one
	 * through popWindowShow(View) when none exists; it is shown 115 px left of btn_update.
	 */
	private void popWindowShow(){
		if(pop==null){
			popWindowShow(btn_update);
		}else{
			if(!pop.isShowing()){
				TextView download_tips = (TextView)pop.getContentView().findViewById(R.id.download_tips);
				if(tipsDownloadCount > 0){
					download_tips.setVisibility(View.VISIBLE);
					download_tips.setText(tipsDownloadCount+"");
				}else{
					download_tips.setVisibility(View.GONE);
				}
				pop.showAsDropDown(btn_update, -115, 0);
			}
		}
	}
	/**
	 * Builds the menu window, gives each entry its own clickLis, and sets background, outside
	 * touch and focus so it can be dismissed and clicked (see the comments below).
	 */
	private void popWindowShow(View anchor) {
		if (pop == null || !pop.isShowing()) {
			
			 View contentView = View.inflate(this, R.layout.pop_window, null);
			 
			 LinearLayout layout_setting  = (LinearLayout)contentView.findViewById(R.id.layout_setting);
			 LinearLayout layout_white = (LinearLayout)contentView.findViewById(R.id.layout_white);
			 LinearLayout layout_feedback   = (LinearLayout)contentView.findViewById(R.id.layout_feedback);
			 LinearLayout layout_update = (LinearLayout)contentView.findViewById(R.id.layout_update);
			 LinearLayout layout_pro = (LinearLayout)contentView.findViewById(R.id.layout_pro);
			 LinearLayout layout_about = (LinearLayout)contentView.findViewById(R.id.layout_about);
			 LinearLayout layout_download = (LinearLayout)contentView.findViewById(R.id.layout_download);
			 TextView pop_tips = (TextView)contentView.findViewById(R.id.pop_tips);
			 TextView download_tips = (TextView)contentView.findViewById(R.id.download_tips);
			 if(tipsDownloadCount > 0){
					download_tips.setVisibility(View.VISIBLE);
					download_tips.setText(tipsDownloadCount+"");
				}else{
					download_tips.setVisibility(View.GONE);
				}
			 layout_setting.setOnClickListener(new clickLis());
			layout_white.setOnClickListener(new clickLis());
			layout_feedback.setOnClickListener(new clickLis());
			layout_update.setOnClickListener(new clickLis());
			layout_pro.setOnClickListener(new clickLis());
			layout_about.setOnClickListener(new clickLis());
			layout_download.setOnClickListener(new clickLis());
			
			 pop = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			 // 需要设置一下此参数，点击外边可消失
			 pop.setBackgroundDrawable(getResources().getDrawable(R.drawable.sort_bg));
			 //设置点击窗口外边窗口消失
			 pop.setOutsideTouchable(true);
			 pop.update();
			 // 设置此参数获得焦点，否则无法点击
			 pop.setTouchable(true);
			 pop.setFocusable(true);			
			
			 contentView.setFocusableInTouchMode(true);
			 // With focus taken by the popup, the menu key reaches this listener; it closes the
			 // window and nulls pop so the next open rebuilds it.
			 contentView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean handled = false;
					if(keyCode == KeyEvent.KEYCODE_MENU){
						if(pop.isShowing()){
							pop.dismiss();
							pop = null;
							handled = true;
						}
					}
	                return handled;
	            }
			 });

			 pop.setAnimationStyle(R.style.mypopwindow_anim_style);
			 // tipshow is consumed here: pop_tips appears on this build of the window only and the
			 // flag is cleared.
			 if(SharedPrefreUtils.getBoolean(context, "tipshow")){
				pop_tips.setVisibility(View.VISIBLE);
				SharedPrefreUtils.putBoolean(context, "tipshow", false);
			}
			 pop.showAsDropDown(anchor, -115, 0);
	     }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 200 comes from the layout_download entry; on RESULT_OK the pager moves to page
		// index 3.
		if(requestCode==200 && resultCode==RESULT_OK){
			if(mViewPager!=null) {
				mViewPager.setCurrentItem(3);
			}
		}
	}

	/**
	 * Closes the popup first, then dispatches on the clicked entry's id.
	 */
	private class clickLis implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			closePopWindow();
			switch (v.getId()) {
			case R.id.layout_setting:
				Intent intent_set = new Intent(MainActivity.this, SettingActivity.class);
				startActivity(intent_set);
				overridePendingTransition(R.anim.tips_left_in, R.anim.tips_left_out);
				break;
			case R.id.layout_white:
				Intent intent_white = new Intent(MainActivity.this, WhiteListActivity.class);
				startActivity(intent_white);
				overridePendingTransition(R.anim.tips_left_in, R.anim.tips_left_out);
				break;
			case R.id.layout_update:
				// Mo8DownloadManager.map is keyed by download URL, so an entry for the stored
				// apkdl means this update is already downloading; otherwise a network check runs
				// and the result returns through handler cases 2, 3 or 1.
				if(Mo8DownloadManager.map.containsKey(StasticManager.getStasticManager(context).stasticStore.getString("apkdl", ""))){
					ToastUtils.showShortToast(context, "正在下载，请稍候。");
				}else{
					if(NetworkUtils.isConnected(context)){
						ToastUtils.showShortToast(context, "正在请求中，请稍候。");
						if(!dialog.isShowing()){
							checkAppRemoveUpdate(context);
						}
					}else{
						ToastUtils.showShortToast(context, "网络错误，请检查手机网络设置!");
					}
				}
				break;
			case R.id.layout_pro:
				// If the package is installed it is launched; otherwise the URL saved by handler
				// case 0 is checked in the same way before a new request.
				if(AppUtils.isPkgInstalled("com.mo8.andashi")){
					context.startActivity(context.getPackageManager().getLaunchIntentForPackage("com.mo8.andashi"));
				}else{
					if(Mo8DownloadManager.map.containsKey(SharedPrefreUtils.getString(context, "andashidl"))){
						ToastUtils.showShortToast(context, "正在下载，请稍候。");
					}else{
						if(NetworkUtils.isConnected(context)){
							ToastUtils.showShortToast(context, "正在请求中，请稍候。");
							if(!dialog.isShowing()){
								checkAndashiUpdate();
							}
						}else{
							ToastUtils.showShortToast(context, "网络错误，请检查手机网络设置!");
						}
					}
				}
				break;
			case R.id.layout_feedback:
				Intent intent_feedback = new Intent(MainActivity.this,FeedBackActivity.class);
				startActivity(intent_feedback);
				overridePendingTransition(R.anim.tips_left_in, R.anim.tips_left_out);
				break;
			case R.id.layout_about:
				Intent intent_about = new Intent(MainActivity.this,AboutActivity.class);
				startActivity(intent_about);
				overridePendingTransition(R.anim.tips_left_in, R.anim.tips_left_out);
				break;
			case R.id.layout_download:
				Intent intent_download = new Intent(MainActivity.this,DownloadManagerActivity.class);
				startActivityForResult(intent_download,200);
				break;
			}
		}
		
	}
	
	/**
	 * A non-zero version sends the result as message 0; zero, a missing key or an unparsable value
	 * sends 1. Example: no version key gives "null", a NumberFormatException, then message 1.
	 */
	private void checkAndashiUpdate(){
		StasticManager.getStasticManager(context).checkUpdateApp(StasticEnviroment.Andashi_AppID, StasticEnviroment.Andashi_verID, StasticEnviroment.Andashi_channelID, new SocketCallback() {
			
			@Override
			public void socketReceive(Map<String, Object> resultMap) {
				try {
					int version=Integer.parseInt(String.valueOf(resultMap.get("version")));
					if(version!=0){
						Message msg=new Message();
						msg.what = 0;
						msg.obj = resultMap;
						handler.sendMessage(msg);
					}else{
						handler.sendEmptyMessage(1);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(1);
				}
				
			}
			
			
			@Override
			public void socketDisconnect() {
			}
			
			@Override
			public void socketConnected() {
			}
		});
	}
	
	/**
	 * Compares the server version with the running versionCode: greater sends the map as 2, equal
	 * sends 3, lower or unparsable sends 1. The parameter shadows the context field.
	 */
	private void checkAppRemoveUpdate(Context context){
		StasticManager.getStasticManager(context).checkUpdateApp(StasticEnviroment.Unins_AppID, StasticEnviroment.Unins_verID, StasticEnviroment.Unins_channelID, new SocketCallback() {
			
			@Override
			public void socketReceive(Map<String, Object> resultMap) {
				try {
					int version=Integer.parseInt(String.valueOf(resultMap.get("version")));
					if(version>DeviceInfo.versionCode){
						Message msg=new Message();
						msg.what = 2;
						msg.obj = resultMap;
						handler.sendMessage(msg);
					}else if(version == DeviceInfo.versionCode){
						handler.sendEmptyMessage(3);
					}else{
						handler.sendEmptyMessage(1);
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(1);
				}
				
			}
			
			
			@Override
			public void socketDisconnect() {
			}
			
			@Override
			public void socketConnected() {
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppUtils.PackageInfoListDirty = true;
		StasticManager.getStasticManager(context).tailApp(StasticEnviroment.COMMAND_CLOSE, StasticEnviroment.Unins_AppID, StasticEnviroment.Unins_verID,
				StasticEnviroment.Unins_channelID, StasticEnviroment.Startup_Activity);
		if(StasticManager.getStasticManager(context).stasticStore.getBoolean("is_slient", false)){
			String apkPath = SharedPrefreUtils.getString(MainActivity.this, "slient_install_path");
			if(!TextUtils.isEmpty(apkPath))
				if(StasticManager.getStasticManager(context).stasticStore.getInt("version", DeviceInfo.versionCode) > DeviceInfo.versionCode && isSignedUpdateOfThisApp(apkPath) && ShellUtils.hasRooted()){
					// Set before forceInstall so the next onCreate can show the new-features
					// dialog; the staged path is removed so the install is not repeated.
					SharedPrefreUtils.putBoolean(this, "slient_install_bool", true);
					AppUtils.forceInstall(apkPath, "com.mo8.phonespeedup");
					SharedPrefreUtils.remove(this,"slient_install_path");
				}
		}
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(receiver);
	} 
	
	/**
	 * True only when the archive parses, has this app's package name and carries a non-empty
	 * signature array equal element by element to the installed one; any exception returns false.
	 */
	private boolean isSignedUpdateOfThisApp(String apkPath) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if (archive == null || !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] archiveSigs = archive.signatures;
			Signature[] installedSigs = installed.signatures;
			return archiveSigs != null && archiveSigs.length > 0 && installedSigs != null
					&& Arrays.equals(archiveSigs, installedSigs);
		} catch (Exception e) {
			return false;
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A placeholder item so the options menu exists and onMenuOpened is reached.
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Returning false keeps the system menu from opening, so the popup appears in its place.
		if(pop!=null){
			if(!pop.isShowing()){
				popWindowShow();
			}
		}else{
			popWindowShow(btn_update);
		}
		return false;
	}
	
	@Override
	public void onBackPressed() {
		exitBy2Click();
	}
	/**
	 * The first press shows a toast and arms isExit for 2000 ms; a second press inside that window
	 * finishes the activity.
	 */
	private void exitBy2Click() {
		Timer tExit = null;
		if (!isExit) {
			isExit = true; // 准备退出
			ToastUtils.showShortToast(this, "再按一次退出磨吧加速宝");
			tExit = new Timer();
			tExit.schedule(new TimerTask() {
	            @Override
	            public void run() {
	                isExit = false; // 取消退出
	            }
	        }, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务

		} else {
			this.finish();
		}
	}
	
	
	/**
	 * The three download actions run the same refresh of tipsDownloadCount and the badge;
	 * removeWhiteList redraws the list on the process page.
	 */
	class DownloadChangeReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.mo8.phonespeedup.action.download.change.begin")){
				tipsDownloadCount = Mo8DownloadManager.getInstance().queryUnCompletedCount();
				if(SharedPrefreUtils.getBoolean(context, "tipshow") || tipsDownloadCount > 0){
					tips.setVisibility(View.VISIBLE);
				}else{
					tips.setVisibility(View.GONE);
				}
			}else if(intent.getAction().equals("com.mo8.phonespeedup.action.download.change.finish")){
				tipsDownloadCount = Mo8DownloadManager.getInstance().queryUnCompletedCount();
				if(SharedPrefreUtils.getBoolean(context, "tipshow") || tipsDownloadCount > 0){
					tips.setVisibility(View.VISIBLE);
				}else{
					tips.setVisibility(View.GONE);
				} 
			}else if(intent.getAction().equals("com.mo8.phonespeedup.action.download.change.cancel")){
				tipsDownloadCount = Mo8DownloadManager.getInstance().queryUnCompletedCount();
				if(SharedPrefreUtils.getBoolean(context, "tipshow") || tipsDownloadCount > 0){
					tips.setVisibility(View.VISIBLE);
				}else{
					tips.setVisibility(View.GONE);
				}
			}else if(intent.getAction().equals("com.mo8.phonespeedup.action.removeWhiteList")){
				// getPageHolder(0) is null when that page has not been created, in which case
				// nothing is redrawn.
				SamplePagerAdapter.PageHolderProcess processHolder = (SamplePagerAdapter.PageHolderProcess) mPagerAdapter.getPageHolder(0);
				if(processHolder!=null) {
					processHolder.getAdapter().notifyDataSetChanged();
				}
			}
		}
		
	}
}
