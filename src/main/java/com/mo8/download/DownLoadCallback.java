package com.mo8.download;

/**
 * Events of DownloadManager's tasks. They come on the download thread.
 */
public class DownLoadCallback {

	/** The task starts running (status 1). */
	public void onStart(long id, String url) {
	}

	/** About once a second: bytes in all (0 when unknown) and so far, speed in KB/s, progress 0-100. */
	public void onLoading(long id, String url, long total, long current, long speedKBps, int progress) {
	}

	/** The task is stored as finished (status 8) with its savepath. */
	public void onFinish(long id, String url) {
	}

	/** The task is stored as failed (status 5 network or file, 6 other). */
	public void onFailure(long id, String url, String msg) {
	}
}
