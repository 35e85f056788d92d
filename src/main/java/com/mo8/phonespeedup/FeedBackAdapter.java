/*
 * Backs the feedback ListView with an in-memory list that the activity refills through clearAll
 * and then addAll. Each row is inflated from feedback_reply_item for replies and from
 * feedback_item for the user's own entries. The row label joins the month and day of
 * updateTimeStamp with a sender label chosen by isReply, and a separate field shows the hour and
 * minute.
 */
package com.mo8.phonespeedup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.mo8.andashi.rest.entites.FeedBack;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class FeedBackAdapter extends BaseAdapter {

	private final List<FeedBack> feedBackList;
	private LayoutInflater inflater;

	private Context context;
	/**
	 * Both formats are created once in the constructor and shared by every row.
	 */
	private SimpleDateFormat format;
	private SimpleDateFormat timeFormat;

	public FeedBackAdapter(Context context) {
		super();
		format = new SimpleDateFormat("MM月dd日");
		timeFormat = new SimpleDateFormat("HH:mm");
		this.feedBackList = new ArrayList<FeedBack>();
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void add(FeedBack feedBack) {
		this.feedBackList.add(feedBack);
	}

	public void addAll(List<FeedBack> feedBacks) {
		// A null list is ignored, so after clearAll a null database result leaves the adapter
		// empty.
		if (feedBacks != null) {
			this.feedBackList.addAll(feedBacks);
		}
	}

	public void clearAll() {
		this.feedBackList.clear();
	}

	@Override
	public int getCount() {
		
		return feedBackList.size();
	}

	@Override
	public Object getItem(int position) {
		
		return feedBackList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FeedBack data = feedBackList.get(position);
		// A new row view is inflated on every call, so its layout always matches the entry's
		// isReply value.
		if (data.isReply()) {
			convertView = inflater.inflate(R.layout.feedback_reply_item, null);
		} else {
			convertView = inflater.inflate(R.layout.feedback_item, null);
		}
		ViewHolder holder = new ViewHolder();
		// Fills the holder's TextViews from the inflated row. init depends on this having run.
		ViewUtils.inject(holder, convertView);
		holder.init(data);
		return convertView;
	}

	private class ViewHolder {
		@ViewInject(R.id.tv_label)
		private TextView tv_label;
		@ViewInject(R.id.tv_content)
		private TextView tv_content;
		@ViewInject(R.id.tv_time)
		private TextView tv_time;

		public void init(FeedBack feedBack) {
			// For a timestamp on 9 March at 14:05, the label reads "03月09日" followed by the
			// sender, and the time field reads "14:05".
			tv_label.setText(format.format(feedBack.getUpdateTimeStamp()) + " " + (feedBack.isReply() ? "小安" : "我"));
			tv_content.setText(feedBack.getContent());
			tv_time.setText(timeFormat.format(feedBack.getUpdateTimeStamp()));
		}
	}

}
