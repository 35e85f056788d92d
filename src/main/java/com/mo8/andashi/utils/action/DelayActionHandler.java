/*
 * Queues actions and drains them on a daemon thread that is started when the queue goes from idle
 * to busy and that ends when it finds the queue empty. The running flag and the poll-and-empty
 * check share this object's lock. So an action added just as the worker quits is either polled by
 * it or starts a new worker, and at most one worker exists at a time.
 */
package com.mo8.andashi.utils.action;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

/**
 * Runs its actions one after another on a worker thread, which lives while there is work, so the
 * work goes on when the caller drops the handler. For each action: wait getDelayTime() ms,
 * preAction on the main thread, doBackground on the worker, doAction on the main thread; the next
 * action starts after doAction has returned. An action that throws is logged and left.
 */
public class DelayActionHandler {

	private static final String TAG = "DelayActionHandler";

	private final Queue<DelayAction> queue = new ConcurrentLinkedQueue<DelayAction>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean running;

	public void addDelayAction(DelayAction action) {
		action.backgroundQueue = queue;
		synchronized (this) {
			queue.add(action);
			if (running) {
				return;
			}
			running = true;
		}
		Thread worker = new Thread(TAG) {
			@Override
			public void run() {
				runAll();
			}
		};
		worker.setDaemon(true);
		worker.start();
	}

	private void runAll() {
		while (true) {
			DelayAction action;
			synchronized (this) {
				action = queue.poll();
				if (action == null) {
					running = false;
					return;
				}
			}
			try {
				if (action.getDelayTime() > 0) {
					Thread.sleep(action.getDelayTime());
				}
				onMainThread(action, true);
				action.doBackground();
				onMainThread(action, false);
			} catch (Throwable e) {
				Log.e(TAG, "action failed: " + action, e);
			}
		}
	}

	/** Runs preAction (pre true) or doAction on the main thread and waits for it. */
	private void onMainThread(final DelayAction action, final boolean pre)
			throws Throwable {
		// The one-element array carries the main thread's throwable back to the waiting worker.
		final Throwable[] error = new Throwable[1];
		final CountDownLatch done = new CountDownLatch(1);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (pre) {
						action.preAction();
					} else {
						action.doAction();
					}
				} catch (Throwable e) {
					error[0] = e;
				}
				done.countDown();
			}
		});
		// The worker blocks until the main thread has run the step, so preAction always finishes
		// before doBackground. A failure there is rethrown here and skips the rest of that action.
		done.await();
		if (error[0] != null) {
			throw error[0];
		}
	}
}
