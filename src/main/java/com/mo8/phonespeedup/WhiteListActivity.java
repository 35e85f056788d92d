/*
 * Lists the processes on the whitelist. onCreate queues a FindWhiteListAction on a
 * DelayActionHandler and gives it this activity's Handler; results come back to that Handler as
 * FIND_WHITE_SCUESS with a List<ProcessBean> in msg.obj, which shows the count and the list and
 * hands the data to the adapter, or as FIND_WHITE_FAIL, which hides both views. The adapter
 * receives the same message and list views so it can update or hide them itself when rows are
 * removed.
 */
package com.mo8.phonespeedup;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.mo8.andashi.model.ProcessBean;
import com.mo8.andashi.utils.action.DelayActionHandler;
import com.mo8.phonespeedup.actions.FindWhiteListAction;

import java.util.List;

@ContentView(R.layout.activity_white_list)
public class WhiteListActivity extends Activity {

	@ViewInject(R.id.lv_white_list)
	private ListView lv_white_list;

	@ViewInject(R.id.tv_whitelist_msg)
	private TextView tv_whitelist_msg;

	private Context mContext;

	private final DelayActionHandler whiteListHandler = new DelayActionHandler();

	private WhiteListAdapter adapter;

	public static final int FIND_WHITE_SCUESS = 0 ;
	public static final int FIND_WHITE_FAIL = 1 ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		mContext = this;
		// The action is queued before the adapter exists, which works because handler is tied to
		// the main thread and cannot process a result message until onCreate has returned and
		// adapter is set.
		whiteListHandler.addDelayAction(new FindWhiteListAction(this,handler));
		adapter = new WhiteListAdapter(this,tv_whitelist_msg,lv_white_list);
		lv_white_list.setAdapter(adapter);
	}

	@OnClick(R.id.layout_title_back)
	public void back(View v) {
		finish();
		overridePendingTransition(R.anim.tips_right_in,R.anim.tips_right_out);
	}

	/**
	 * Created in a field initializer during activity construction on the main thread, so
	 * handleMessage always runs on the UI thread and may touch views directly.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case FIND_WHITE_SCUESS:
					// Unchecked cast: the sender must put a List<ProcessBean> in obj or this
					// throws ClassCastException.
					List<ProcessBean> ret = (List<ProcessBean>) msg.obj;
					// white_list_msg is a format string that takes the entry count, for example 3
					// whitelisted apps fills in 3.
					tv_whitelist_msg.setText(mContext.getString(R.string.white_list_msg,ret.size()));
					tv_whitelist_msg.setVisibility(View.VISIBLE);
					lv_white_list.setVisibility(View.VISIBLE);
					adapter.setDataList(ret);
					break;
				case FIND_WHITE_FAIL:
					tv_whitelist_msg.setVisibility(View.GONE);
					lv_white_list.setVisibility(View.GONE);
					break;
			}
		}
	};

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.tips_right_in,R.anim.tips_right_out);
	}
}
