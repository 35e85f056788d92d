/*
 * Lets the widget's tap go through a service: each start sends one explicit broadcast to AppWidget
 * and ends the service at once.
 */
package com.mo8.andashi.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mo8.phonespeedup.clean.AppWidget;

/**
 * Started by the widget's clean tap: relays ACTION_APPWIDGET_START to AppWidget as a broadcast,
 * where the clean runs, and stops.
 */
public class Mo8WidgetService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		sendBroadcast(new Intent(this, AppWidget.class).setAction(AppWidget.ACTION_APPWIDGET_START));
		stopSelf();
		// Not sticky, so a killed service is not restarted without a new start and sends no stray
		// broadcast.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
