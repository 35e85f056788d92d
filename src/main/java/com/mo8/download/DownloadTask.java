/*
 * Keeps the state of one download in package-visible fields that code of this package sets
 * directly; status, progress, speed and filesize are volatile, so a value written by one thread is
 * seen by threads that only call the getters.
 */
package com.mo8.download;

/**
 * One download of DownloadManager, which hands out the same instance while the task exists.
 * Status: 0 waiting, 1 running, 2 paused, 5 failed (network or file), 6 failed (other),
 * 8 finished, 9 deleted.
 */
public class DownloadTask {

	long id;
	String url, cnname, packageName, iconURL, versionName, savepath;
	/**
	 * Without a setter, progress can be changed only from inside this package.
	 */
	volatile int status, progress;
	/** Speed in KB/s, size in bytes. */
	volatile long speed, filesize;

	public long getId() { return id; }

	public String getUrl() { return url; }

	public void setUrl(String url) { this.url = url; }

	public int getStatus() { return status; }

	public void setStatus(int status) { this.status = status; }

	public int getProgress() { return progress; }

	public long getSpeed() { return speed; }

	public void setSpeed(long speed) { this.speed = speed; }

	public String getSavepath() { return savepath; }

	public String getPackageName() { return packageName; }

	public String getIconURL() { return iconURL; }

	public String getCnname() { return cnname; }

	public long getFilesize() { return filesize; }

	public String getVersionName() { return versionName; }
}
