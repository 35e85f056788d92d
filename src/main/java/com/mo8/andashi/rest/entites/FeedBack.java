/*
 * Stores one message of the feedback conversation as a row of the FeedBack table, keyed by the id
 * from EntityBase.
 */
package com.mo8.andashi.rest.entites;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;

/**
 * A feedback message: the user's own (reply false) or support's answer (reply true). The columns
 * "date" and "updateTimeStamp" hold the same time in milliseconds, so ordering by either agrees.
 * A new entry is stamped with the time it is created.
 */
@Table(name = "FeedBack")
public class FeedBack extends EntityBase {

	@Column(column = "reply")
	private boolean reply;

	@Column(column = "content")
	private String content;

	@Column(column = "date")
	private long date;

	@Column(column = "updateTimeStamp")
	private long updateTimeStamp;

	public FeedBack() {
		date = updateTimeStamp = System.currentTimeMillis();
	}

	public boolean isReply() {
		return reply;
	}

	public void setReply(boolean reply) {
		this.reply = reply;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Sets the time from the server's ctime, seconds since the epoch as text.
	 */
	public void setDate(String ctime) {
		// The server gives seconds and the columns hold milliseconds, so " 12 " is trimmed and
		// stored as 12000; text that is not a number throws NumberFormatException.
		date = updateTimeStamp = Long.parseLong(ctime.trim()) * 1000;
	}

	public long getUpdateTimeStamp() {
		return updateTimeStamp;
	}
}
