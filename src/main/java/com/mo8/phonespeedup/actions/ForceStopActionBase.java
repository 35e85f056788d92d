package com.mo8.phonespeedup.actions;

import com.mo8.andashi.model.ProcessBean;
import com.mo8.andashi.utils.action.DelayAction;

/**
 * Base for kill actions. It tells an optional callback before and after each action, passing the
 * target bean and backgroundQueue's size.
 */
public abstract class ForceStopActionBase extends DelayAction {
	protected ProcessBean bean;
	/**
	 * Reported by doAction. It stays false unless a subclass sets it.
	 */
	protected boolean success;

	@Override
	public void preAction() {
		if (callBack != null) {
			callBack.preAction(bean, backgroundQueue.size());
		}
	}

	@Override
	public void doAction() {
		if (callBack != null) {
			callBack.finishAction(bean, backgroundQueue.size(), success);
		}
	}

	private CallBack callBack;

	public void setCallBack(CallBack callBack) {
		this.callBack = callBack;
	}

	public ProcessBean getBean() {
		return bean;
	}

	public interface CallBack {
		public void preAction(ProcessBean bean, int sum);

		public void finishAction(ProcessBean bean, int sum, boolean success);
	}

}
