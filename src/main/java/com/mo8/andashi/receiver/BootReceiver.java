/*
 * Starts the memory service after the device boots, and again when the custom alarm action
 * arrives.
 */
package com.mo8.andashi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mo8.andashi.service.Mo8MemoryService;
import com.mo8.andashi.utils.AlarmManagerUtils;
import com.mo8.stat.StasticManager;

public class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			// For a new user the ID is fetched right at boot; the returned value is not used here.
			if (StasticManager.getStasticManager(context).isNewUser()) {
				StasticManager.getStasticManager(context).getUserID();
			}
			AlarmManagerUtils.startMo8MemoryService(context);
		} else if ("com.mo8.phonespeedup.action_start_alarmmanager_mo8memoryservice"
				.equals(intent.getAction())) {
			// The service's static running flag prevents a second start while it is already up.
			if (!Mo8MemoryService.running) {
				context.startService(new Intent(context, Mo8MemoryService.class));
			}
		}
	}
}
