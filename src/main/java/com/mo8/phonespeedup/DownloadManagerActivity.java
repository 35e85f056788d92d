/*
 * Shows the download tasks from Mo8DownloadManager in two groups: tasks with status below 8 count
 * as in progress, the rest as finished. onCreate builds both groups and the adapter, then a worker
 * thread fills the groups and sends message 0 to refresh. A broadcast receiver moves a task
 * between groups when a download begins or finishes, a long press opens a popup that deletes one
 * task, and deleteAll clears the finished group. Each change ends in notifyDataSetChanged, which
 * switches between the list and the empty view.
 */
package com.mo8.phonespeedup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemLongClick;
import com.mo8.andashi.model.DownloadCategory;
import com.mo8.andashi.utils.DipAndPxUtils;
import com.mo8.andashi.utils.Mo8DownloadManager;
import com.mo8.download.DownloadTask;

import java.util.ArrayList;

@ContentView(R.layout.activity_download)
public class DownloadManagerActivity extends Activity implements DownloadManagerAdapter.OnDownloadDataChangeListener{

	private Context mContext;
	@ViewInject(R.id.ll_loading)
	private LinearLayout llLayoutLoading;
	@ViewInject(R.id.ll_null_msg)
	private RelativeLayout llLayoutNull;
	@ViewInject(R.id.ll_download_list)
	private ListView listView;

	private DownloadCategory categoryLoading,categoryFinish;
	/**
	 * Group list backing the adapter; it holds a group only while that group has items, with the
	 * in-progress group always ahead of the finished one.
	 */
	private ArrayList<DownloadCategory> data;
	private DownloadManagerAdapter adapter;
	/**
	 * Only the latest popup is referenced; closePopWindow and the menu key dismiss it and set this
	 * to null.
	 */
	private PopupWindow pop;
	private DownloadChangeReceiver receiver ;

	/**
	 * Created with the activity on the main thread, so messages and Runnables posted from worker
	 * threads run there; only what 0 is handled, as a full refresh.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				notifyDataSetChanged();
				break;

			default:
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题栏
		// Processes the ContentView and ViewInject annotations, setting the layout and the view
		// fields; requestWindowFeature must come before this because no window feature can be
		// requested once content is set.
		ViewUtils.inject(this);
		mContext = this;
		showLoading();//初始化显示加载view
		categoryLoading = new DownloadCategory( mContext.getString(R.string.downloading), true);
		categoryFinish = new DownloadCategory( mContext.getString(R.string.downloaded),false);
		data = new ArrayList<DownloadCategory>();
		data.add(categoryLoading);
		data.add(categoryFinish);
		adapter = new DownloadManagerAdapter(data, mContext,listView);
		adapter.setOnDownloadDataChangeListener(this);
		listView.setAdapter(adapter);
		Mo8DownloadManager.createInstance(mContext);
		getDataFromDownloadManager();

		receiver = new DownloadChangeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.mo8.phonespeedup.action.download.change.begin");
		filter.addAction("com.mo8.phonespeedup.action.download.change.finish");
		registerReceiver(receiver, filter);
		
	}
	
	@OnItemLongClick(R.id.ll_download_list)
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		Object item = adapter.getItem(position);
		// Group header rows are not DownloadTask items, so a long press on them shows nothing;
		// returning true consumes the press either way.
		if (item instanceof DownloadTask) {
			popWindowShow(view, (DownloadTask)item);
		}
		
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver in onCreate, so no broadcast reaches the groups after
		// the activity is gone.
		unregisterReceiver(receiver);
	}


	/**
	 * 从下载管理器加载下载任务
	 */

	private void getDataFromDownloadManager(){
		new Thread(){
			public void run() {
				ArrayList<DownloadTask> downloadTaskList = (ArrayList<DownloadTask>) Mo8DownloadManager.getInstance().queryAllDownloadTask();
				for( DownloadTask downloadTask:downloadTaskList){
					// Each task lands in exactly one group; the single message sent after the loop
					// replaces the loading view with the list or the empty view.
					boolean isLoading = downloadTask.getStatus() < 8;
					if(isLoading){
						categoryLoading.addItem(downloadTask);
					} else{
						categoryFinish.addItem(downloadTask);
					}
				}
				handler.sendEmptyMessage(0);
			};
		}.start();
	}

	/**
	 * 下载item点击弹出popwindow
	 */
	private void popWindowShow(View v, final DownloadTask task){
		View view = View.inflate(this, R.layout.popup_delete_item, null);
		pop = new PopupWindow(view);
		//设置宽高
		pop.setHeight(DipAndPxUtils.dip2px(mContext, 50));
		pop.setWidth(DipAndPxUtils.dip2px(mContext, 100));
		pop.setBackgroundDrawable(getResources().getDrawable(R.drawable.tan_bg));
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_delete_title);
		boolean isLoading = task.getStatus() < 8;
		if(isLoading){
			tvTitle.setText(mContext.getString(R.string.delete_task));
		} else{
			tvTitle.setText(mContext.getString(R.string.delete_local));
		}
		view.setOnClickListener(new onDeleteItemClickListener(task));
		pop.setOutsideTouchable(true);//点击外面是否消失
		pop.update();
		pop.setTouchable(true);//pop里面是否能点击
		pop.setFocusable(true);//pop能否接收焦点
		view.setFocusableInTouchMode(true);
		view.setOnKeyListener(new View.OnKeyListener() {
			//监听菜单键
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the menu key closes the popup here; returning false for other keys lets
				// them pass on.
				if (keyCode == KeyEvent.KEYCODE_MENU && pop.isShowing()) {
					pop.dismiss();
					pop = null;
					return true;
				} 
				return false;
			}
		});
		// Centres the popup horizontally on the screen and lifts it above the pressed row. For
		// example, with a 1080 px wide display, a popup 200 by 100 px and a row 120 px tall, x is
		// 540 - 100 = 440 and y is -120 - 33 = -153.
		pop.showAsDropDown(v, getWindowManager().getDefaultDisplay().getWidth()/2 - pop.getWidth()/2, -v.getHeight() - pop.getHeight()/3);//相对于v的位置
	}

	/**
	 * 关闭popupwindow
	 */

	private void closePopWindow(){
		if(pop != null && pop.isShowing()){
			pop.dismiss();
			pop = null;
		}
	}

	/**
	 * item删除事件
	 */
	class onDeleteItemClickListener implements View.OnClickListener{

		private DownloadTask task;

		public onDeleteItemClickListener(DownloadTask task) {
			this.task = task;
		}

		@Override
		public void onClick(View v) {
			// removeItem refreshes the list, and that refresh already closes the popup, so this
			// call then finds pop null.
			removeItem(task);
			closePopWindow();
		}

	}
	
	
	 /**
     * 广播接收器
     *
     */
    class DownloadChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	// Both actions carry the task's url; a missing or empty url, or one the manager
        	// doesn't know, is ignored. The contains checks keep a task from appearing twice, and
        	// a started task goes to the top of the in-progress group.
        	if(intent.getAction().equals("com.mo8.phonespeedup.action.download.change.begin")){
				// app下载开始
        		String url = intent.getStringExtra("url");
				if(null != url && !url.equals("")) {
					DownloadTask task = Mo8DownloadManager.getInstance().queryDownloadTask(url);
					if(null != task) {
						if(!categoryLoading.contains(task)){
							categoryLoading.addItemFirst(task);
						}
						if(categoryFinish.contains(task)){
							categoryFinish.removeItem(task);
						}
						notifyDataSetChanged();
					}
				}
        	}else if(intent.getAction().equals("com.mo8.phonespeedup.action.download.change.finish")){
				// app下载完成
        		String url = intent.getStringExtra("url");
				if(null != url && !url.equals("")) {
					// The finished task moves to the top of the finished group and leaves the
					// in-progress one, mirroring the begin case.
					DownloadTask task = Mo8DownloadManager.getInstance().queryDownloadTask(url);
					if(null != task) {
						if(!categoryFinish.contains(task)){
							categoryFinish.addItemFirst(task);
						}
						if(categoryLoading.contains(task)){
				 			categoryLoading.removeItem(task);
						}
					
						notifyDataSetChanged();
					}
				}
        	}
        	
        }
    }

	/**
	 * 移除单项
	 * @param task
	 */
	public void removeItem(DownloadTask task) {
		// Uses the same status test as the loading thread to pick the group. An in-progress task
		// is deleted by url through the manager, a finished one through deleteDownloadFile with
		// true; either way its adapter position entry is removed first.
		boolean isLoading = task.getStatus() < 8;
		if(isLoading){
			adapter.removePositionMap(task);
			categoryLoading.removeItem(task);
			Mo8DownloadManager.getInstance().deleteDownload(task.getUrl());
		} else {
			adapter.removePositionMap(task);
			categoryFinish.removeItem(task);
			Mo8DownloadManager.getInstance().deleteDownloadFile(task, true);
		}
		notifyDataSetChanged();
	}

	/**
	 * 一键删除
	 */
	public void removeItemAll(boolean isDeleteApkFile) {
		// Runs on the worker thread from deleteAll and touches only finished tasks. It deletes the
		// files of a copy of the group; the group and the position map, which the list reads, change
		// on the main thread, where the refresh follows at once.
		final ArrayList<DownloadTask> finished = new ArrayList<DownloadTask>(categoryFinish.getmCategoryItem());
		for (DownloadTask task : finished) {
			Mo8DownloadManager.getInstance().deleteDownloadFile(task, isDeleteApkFile);
		}
		// The Runnable runs on the main thread through the handler, after every file deletion in
		// the loop above has returned.
		handler.post(new Runnable() {
			public void run() {
				for (DownloadTask task : finished) {
					adapter.removePositionMap(task);
				}
				categoryFinish.clearAllItem();
				notifyDataSetChanged();
			}
		});
	}


	public void notifyDataSetChanged(){
		
		// Adds or drops each group by its item count. For example, with 0 tasks in progress and 3
		// finished, data becomes [finished]; a begin broadcast that adds one task then puts the
		// in-progress group back at index 0, giving [in progress, finished].
		if(data.contains(categoryLoading)){
			if(categoryLoading.getItemCount() <= 0){
				data.remove(categoryLoading);
			}
		}else{
			if(categoryLoading.getItemCount() > 0){
				data.add(0, categoryLoading);
			}
		}
		
		if(data.contains(categoryFinish)){
			if(categoryFinish.getItemCount() <= 0){
				data.remove(categoryFinish);
			}
		}else{
			if(categoryFinish.getItemCount() > 0){
				data.add(categoryFinish);
			}
		}
		
		
		if(adapter != null){
			adapter.notifyDataSetChanged();
			if(categoryFinish.getItemCount() + categoryLoading.getItemCount() == 0){
				showNullMsg();
			}else{
				showListview();
			}
			closePopWindow();
		}

	}

	/**
	 * 点击弹框上的删除按钮 (带删除框)
	 */
	@Override
	public void deleteAll(final boolean isDeleteApkFile) {
		// Deletion runs off the main thread; removeItemAll posts the list change and refresh itself.
		new Thread() {
			public void run() {
				removeItemAll(isDeleteApkFile);
			};
		}.start();
	}

	/**
	 * 显示listview
	 */
	private void showListview(){
		listView.setVisibility(View.VISIBLE);
		llLayoutNull.setVisibility(View.GONE);
		llLayoutLoading.setVisibility(View.GONE);
	}

	/**
	 * 显示加载view
	 */
	private void showLoading(){
		listView.setVisibility(View.GONE);
		llLayoutNull.setVisibility(View.GONE);
		llLayoutLoading.setVisibility(View.VISIBLE);
	}


	/**
	 * 显示空界面
	 */

	private void showNullMsg(){
		listView.setVisibility(View.GONE);
		llLayoutNull.setVisibility(View.VISIBLE);
		llLayoutLoading.setVisibility(View.GONE);
	}


	/**
	 * 返回键点击事件
	 * @param v
	 */

	@OnClick(R.id.ll_download_back)
	public void back(View v){
		finish();
		overridePendingTransition(R.anim.tips_right_in, R.anim.tips_right_out);
	}


	@OnClick({R.id.btn_null_msg,R.id.iv_null_msg})
	public void backToAppstore(View v){
		// Returns RESULT_OK to the caller, while back and the back key finish with the default
		// RESULT_CANCELED; each finish is followed by the same slide animation.
		setResult(RESULT_OK);
		finish();
		overridePendingTransition(R.anim.tips_right_in, R.anim.tips_right_out);
	}
	
	@Override
	public void onBackPressed(){
		finish();
		overridePendingTransition(R.anim.tips_right_in, R.anim.tips_right_out);
	}
}
