/*
 * Starts and stops Mo8MemoryService together with a repeating broadcast alarm. Both methods build
 * an equal broadcast PendingIntent (same action, request code 0), which lets stopMo8MemoryService
 * cancel the alarm that startMo8MemoryService set.
 */
package com.mo8.andashi.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.mo8.andashi.service.Mo8MemoryService;

public class AlarmManagerUtils {
    //启动服务的alarmManager的Action
	public static final String ACTION_START_ALARMMANAGER_MO8MEMORYSERVICE = "com.mo8.phonespeedup.action_start_alarmmanager_mo8memoryservice";
    public static final long LISTENER_TIME_INTERVEL = 3000;//频率设置3秒。

    /**
     * 启动MO8内存服务
     */
    public static void startMo8MemoryService(Context context) {
        // Nothing happens unless the floating window setting is on (default true). The alarm fires
        // the action every 3000 ms starting now, using RTC so it does not wake the device. The
        // service is started only while its static running flag is false.
        if(SharedPrefreUtils.getBoolean(context, "settings_open_float_window", true)) { 

        	//启动服务的intent
        	Intent intent = new Intent(ACTION_START_ALARMMANAGER_MO8MEMORYSERVICE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(
            		context, 0, intent, 0);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.setRepeating(AlarmManager.RTC,System.currentTimeMillis(),LISTENER_TIME_INTERVEL,pendingIntent);

            //启动服务
    		if(!Mo8MemoryService.running) {
    			Intent intentService = new Intent(context, Mo8MemoryService.class);
    			context.startService(intentService);
    		}

        }

    }

    public static void stopMo8MemoryService(Context context) {
        Intent intent = new Intent(ACTION_START_ALARMMANAGER_MO8MEMORYSERVICE);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);

        Intent intentService = new Intent(context, Mo8MemoryService.class);
        context.stopService(intentService);

    }
}
