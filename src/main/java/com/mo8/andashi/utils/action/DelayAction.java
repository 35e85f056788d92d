/*
 * Defines a step for DelayActionHandler: subclasses supply doBackground and doAction and may
 * override preAction and getDelayTime.
 */
package com.mo8.andashi.utils.action;

import java.util.Queue;

/**
 * One step run by a DelayActionHandler: after getDelayTime() ms, preAction on the main thread,
 * doBackground on the handler's worker thread, then doAction on the main thread.
 */
public abstract class DelayAction {

	/**
	 * The handler's queue of actions still waiting, set when the action is added.
	 */
	protected Queue<DelayAction> backgroundQueue;

	public void preAction() {
	}

	public abstract void doBackground();

	public abstract void doAction();

	/**
	 * Milliseconds to wait before the action starts.
	 */
	public int getDelayTime() {
		// Zero, or less, makes the handler skip sleeping and start the action at once.
		return 0;
	}
}
