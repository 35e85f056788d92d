package com.mo8.phonespeedup.actions;

import com.mo8.andashi.utils.action.DelayAction;
import com.mo8.phonespeedup.AppListAdapter;

/**
 * Base for list scans: every run clears the adapter first, and the delay time is 100.
 */
public abstract class FindActionBase extends DelayAction {
	protected AppListAdapter adapter;
	@Override
	public void preAction() {
		super.preAction();
		adapter.clearAllItem();
	}
	@Override
	public int getDelayTime() {
		return 100;
	}
}
