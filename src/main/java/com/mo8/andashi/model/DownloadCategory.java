/*
 * Holds one section of a grouped download list, so an adapter can walk getAllCount() positions and
 * ask getItem for each. Tasks are compared by URL rather than by identity, so a fresh DownloadTask
 * for the same url finds and removes the stored one. Each single list call is synchronized by the
 * wrapper. indexOf and removeItem also hold the list's own lock across the whole scan, so the
 * index found is still valid when it is removed.
 */
package com.mo8.andashi.model;

import com.mo8.download.DownloadTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A group of rows in the download list: a header row (the category itself, index 0) followed by
 * its tasks. Tasks are matched by URL. The list is synchronized, as worker threads change it.
 */
public class DownloadCategory {

	private final String mCategoryName;
	private final boolean downloading;
	private final List<DownloadTask> mCategoryItem = Collections
			.synchronizedList(new ArrayList<DownloadTask>());

	public DownloadCategory(String name, boolean isDownloading) {
		mCategoryName = name;
		downloading = isDownloading;
	}

	public String getmCategoryName() {
		return mCategoryName;
	}

	public boolean isDownloading() {
		return downloading;
	}

	/** The live list of tasks. */
	public List<DownloadTask> getmCategoryItem() {
		return mCategoryItem;
	}

	public int getItemCount() {
		return mCategoryItem.size();
	}

	/** Tasks plus the header row. */
	public int getAllCount() {
		return mCategoryItem.size() + 1;
	}

	/** Index 0 is this category, index i the task at i - 1. */
	public Object getItem(int i) {
		// With two tasks getAllCount() is 3: position 0 gives this category, 1 the first task and
		// 2 the second.
		return i == 0 ? this : mCategoryItem.get(i - 1);
	}

	public void addItem(DownloadTask task) {
		mCategoryItem.add(task);
	}

	public void addItemFirst(DownloadTask task) {
		mCategoryItem.add(0, task);
	}

	public boolean contains(DownloadTask task) {
		return indexOf(task) >= 0;
	}

	public void removeItem(DownloadTask task) {
		synchronized (mCategoryItem) {
			int i = indexOf(task);
			if (i >= 0) {
				mCategoryItem.remove(i);
			}
		}
	}

	public void clearAllItem() {
		mCategoryItem.clear();
	}

	private int indexOf(DownloadTask task) {
		synchronized (mCategoryItem) {
			for (int i = 0; i < mCategoryItem.size(); i++) {
				if (mCategoryItem.get(i).getUrl().equals(task.getUrl())) {
					return i;
				}
			}
			return -1;
		}
	}
}
