// Stands in for the device's per-process memory report: Robolectric's ActivityManager answers
// getProcessMemoryInfo with null. Registered as a shadow in src/test/resources/robolectric.properties.
package com.mo8.stub.device;

import android.app.ActivityManager;
import android.os.Debug;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/** Robolectric's ActivityManager shadow, plus the memory of the processes a run has set up. */
@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager {
	private static final Map<Integer, Integer> kb = new ConcurrentHashMap<Integer, Integer>();

	/** Sets the memory of a process in kB; it is reported as both its total PSS and its private dirty memory. */
	public static void setPss(int pid, int kB) {
		kb.put(pid, kB);
	}

	/** One MemoryInfo per pid, all zero for a process that was not set up. */
	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++) {
			infos[i] = new Debug.MemoryInfo();
			Integer k = kb.get(pids[i]);
			if (k != null) {
				infos[i].otherPss = k;
				infos[i].otherPrivateDirty = k;
			}
		}
		return infos;
	}
}
