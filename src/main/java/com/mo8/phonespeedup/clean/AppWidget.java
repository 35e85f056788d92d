/*
 * Home screen widget that shows used and free memory and cleans memory on tap. onEnabled and
 * onUpdate bind the clean area and the open-app button, and a repeating alarm broadcast refreshes
 * the memory text and bar. A START broadcast marks a clean in progress, shows the spinner and
 * queues the clean action. An END broadcast runs RunRefreshThread, which sweeps the bar down and
 * back up to the final used percentage. The static progress and isCleaning are shared by all
 * provider instances and the thread, while the RemoteViews, manager and component fields are per
 * instance and created lazily.
 */
package com.mo8.phonespeedup.clean;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.mo8.andashi.service.Mo8WidgetService;
import com.mo8.andashi.utils.FormatUtils;
import com.mo8.andashi.utils.MemoryUtils;
import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.andashi.utils.action.DelayActionHandler;
import com.mo8.phonespeedup.MainActivity;
import com.mo8.phonespeedup.R;
import com.mo8.phonespeedup.actions.WidgetCleanAppsAction;

public class AppWidget extends AppWidgetProvider {
	public static final String ACTION_APPWIDGET_START = "com.mo8.phonespeedup.action.appwidget.clean.start";
	public static final String ACTION_APPWIDGET_END = "com.mo8.phonespeedup.action.appwidget.clean.end";
	public static final String ACTION_APPWIDGET_ALARM = "com.mo8.phonespeedup.action.appwidget.alarm.repaet";
	private RemoteViews remoteViews;
	/**
	 * Last drawn used-memory percentage, and the starting point of the next sweep.
	 */
	private static int progress=50;
	/**
	 * Set on START and cleared when the sweep reaches its target; while set, START and ALARM
	 * broadcasts are ignored.
	 */
	private static boolean isCleaning=false;
	private AppWidgetManager appWidgetManager;
	private ComponentName componentName;
	// 清理任务的Cleaner
	private final DelayActionHandler appwidgetcleanHandler = new DelayActionHandler();
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}
	
    @Override
    public void onDisabled(Context context) {
    	super.onDisabled(context);
    	Intent intent=new Intent(ACTION_APPWIDGET_ALARM);
    	// Same action and request code 0 as in alarmManagerStart, so this PendingIntent matches
    	// that alarm and cancels it when the last widget is removed.
    	PendingIntent pendingIntent=PendingIntent.getBroadcast(context, 0, intent, 0);
    	AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	am.cancel(pendingIntent);
    }
    
    @Override
    public void onEnabled(Context context) {
    	super.onEnabled(context);
    	alarmManagerStart(context);
    	if(remoteViews==null){
    		remoteViews=new RemoteViews(context.getPackageName(), R.layout.appwidgetlayout);
    	}
    	updateUI(context);
    }
    
	/**
	 * Binds the clean area to the widget service and the button to MainActivity, then pushes
	 * remoteViews to every widget of this provider through its ComponentName.
	 */
	private void updateUI(Context context) {
		Intent intentService=new Intent(context,Mo8WidgetService.class);
		intentService.setAction(ACTION_APPWIDGET_START);
		PendingIntent pendingIntent=PendingIntent.getService(context, 0, intentService, 0);
		Intent intentMain=new Intent(context,MainActivity.class);
		intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent mianActivity=PendingIntent.getActivity(context, 0, intentMain, 0);
        remoteViews.setOnClickPendingIntent(R.id.rl_clean, pendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.btnSend, mianActivity);
        if(appWidgetManager==null){
        	appWidgetManager=AppWidgetManager.getInstance(context);
        }
        if(componentName==null){
        	componentName=new ComponentName(context, AppWidget.class);
        }
        appWidgetManager.updateAppWidget(componentName, remoteViews);
	}
	
	private void alarmManagerStart(Context context){
		Intent intent=new Intent(ACTION_APPWIDGET_ALARM);
    	PendingIntent pendingIntent=PendingIntent.getBroadcast(context, 0, intent, 0);
    	AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    	// Fires now and then every 3*60*1000 = 180000 ms; RTC does not wake the device, so an
    	// alarm due during sleep is delivered on the next wake.
    	am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 3*60*1000, pendingIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class dispatches the standard widget broadcasts to onUpdate, onEnabled and the
		// rest before the custom actions are checked here.
		super.onReceive(context, intent);
		if(intent.getAction().equals(ACTION_APPWIDGET_START)){
			// Repeated taps during a clean are dropped, so only one clean action is queued per
			// clean.
			if(!isCleaning){
				isCleaning=true;
				if(remoteViews==null){
		    		remoteViews=new RemoteViews(context.getPackageName(), R.layout.appwidgetlayout);
		    	}
        		remoteViews.setViewVisibility(R.id.pb_progressbar, View.VISIBLE);
        		appwidgetcleanHandler.addDelayAction(new WidgetCleanAppsAction(context));
				updateUI(context);
				alarmManagerStart(context);
			}
		}else if(intent.getAction().equals(ACTION_APPWIDGET_END)){
			if(remoteViews==null){
	    		remoteViews=new RemoteViews(context.getPackageName(), R.layout.appwidgetlayout);
	    	}
			// A progress of 0, or a missing extra, falls back to the live used percentage; 1 GB
			// free of 4 GB gives 100-25=75.
			int p=intent.getIntExtra("key_widget_clean_progress", 0);
			if(p==0){
				long memory =MemoryUtils.getAvailableMemory(context);
				long totalMemory=MemoryUtils.getTotalMemorySize(context);
				p=(int)(100-memory*100/totalMemory);
			}
			RunRefreshThread refreshThread=new RunRefreshThread(p,context);
			refreshThread.start();
			// RunRefreshThread draws only once componentName and appWidgetManager are set, which
			// this call does if they were still null.
			updateUI(context);
		}else if(intent.getAction().equals(ACTION_APPWIDGET_ALARM)){
			if(!isCleaning){
				if(remoteViews==null){
		    		remoteViews=new RemoteViews(context.getPackageName(), R.layout.appwidgetlayout);
		    	}
				long memory =MemoryUtils.getAvailableMemory(context);
				long totalMemory=MemoryUtils.getTotalMemorySize(context);
				// Runs only when no clean is in progress, so these live values never overwrite a
				// sweep in progress.
				progress=(int)(100-memory*100/totalMemory);
				remoteViews.setTextViewText(R.id.tv_all_memory,"剩余:" + FormatUtils.formatFileSizeDoubleAndInt(memory));
				remoteViews.setTextViewText(R.id.tv_used_memory,"已用内存:" +FormatUtils.formatFileSizeDoubleAndInt(totalMemory-memory));
				remoteViews.setProgressBar(R.id.progressDownload, 100, progress, false);
				updateUI(context);
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Intent intentService=new Intent(context,Mo8WidgetService.class);
		intentService.setAction(ACTION_APPWIDGET_START);
		PendingIntent pendingIntent=PendingIntent.getService(context, 0, intentService, 0);
		Intent intentMain=new Intent(context,MainActivity.class);
		intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent mianActivity=PendingIntent.getActivity(context, 0, intentMain, 0);
		if(remoteViews==null){
    		remoteViews=new RemoteViews(context.getPackageName(), R.layout.appwidgetlayout);
    	}
		// Triggers the ALARM branch of onReceive so memory figures appear at once instead of at
		// the next alarm.
		context.sendBroadcast(new Intent(ACTION_APPWIDGET_ALARM));
        remoteViews.setOnClickPendingIntent(R.id.rl_clean, pendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.btnSend, mianActivity);
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
	}
	
	/**
	 * Moves progress down by 2 every 50 ms until it drops below 10, then up by 10 toward end. For
	 * example, from 50 it falls to 8; with end 40 it then rises to 18, 28 and 38. Because 38
	 * exceeds 30, it snaps to 40, hides the spinner and clears isCleaning, which ends the loop.
	 */
	class RunRefreshThread extends Thread{
		private int end;
		private Context context;
		public RunRefreshThread(int end,Context context){
			this.end=end;
			this.context=context;
		}
		@Override
		public void run() {
			boolean isAdd=false;
			// Total memory is cached in preferences, with -1 read as not yet stored, so it is
			// measured only once.
			long totalMemory=SharedPrefreUtils.getLong(context,"total");
			if(totalMemory==-1){
				totalMemory =MemoryUtils.getTotalMemorySize(context);
				SharedPrefreUtils.putLong(context,"total", totalMemory);
			}
			while(progress<end||!isAdd){
				if(isAdd){
					progress+=10;
                    if(progress>(end-10)){
                    	remoteViews.setViewVisibility(R.id.pb_progressbar, View.GONE);
                    	isCleaning=false;
                    	progress=end;//接近目标时直接设置最终结果
                    }
                	try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}else{
					progress-=2;//每次减2%
                    if(progress<10){//降到10%以下后开始回升到最终结果
                    	isAdd=true;
                    }
                	try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if(remoteViews!=null&&componentName!=null&&appWidgetManager!=null){
					remoteViews.setProgressBar(R.id.progressDownload, 100, progress, false);
					// Free and used text are derived from the animated percentage, not live
					// values, so the figures move with the bar.
					remoteViews.setTextViewText(R.id.tv_all_memory,"剩余:" +FormatUtils.formatFileSizeDoubleAndInt(totalMemory-progress*totalMemory/100));
					remoteViews.setTextViewText(R.id.tv_used_memory,"已用内存:" +FormatUtils.formatFileSizeDoubleAndInt(progress*totalMemory/100));
					appWidgetManager.updateAppWidget(componentName, remoteViews);
				}
			}
		}
		
	}
}
