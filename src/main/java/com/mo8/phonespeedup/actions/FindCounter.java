package com.mo8.phonespeedup.actions;

/**
 * Callbacks for scan progress, found process count, empty results and freed memory.
 */
public interface FindCounter {
	int getProcessCount();
	long getSpeedupPercent();
	void onFindSpeedupPercent(long canFreeMemSize, int progress);
	void onFindProcess(int processCount);
	void onFindNull();
	void onSpeedupFinish(long freedMemSize);
}
