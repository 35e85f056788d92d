/*
 * Backs the whitelist ListView with ProcessBean items and lets each row take its app off the
 * whitelist. Rows are recycled through ViewHolder, which binds icon, label, type and memory use.
 * Tapping a row's remove button deletes the WhiteProcess records linked to that package's PkgInfo
 * id, drops the bean from the list, updates or hides the message and list, clears the bean's
 * whitelist flag and, for running processes, broadcasts ACTION_REMOVE_WHITELIST with the package
 * name.
 */
package com.mo8.phonespeedup;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.mo8.andashi.model.ProcessBean;
import com.mo8.andashi.rest.entites.PkgInfo;
import com.mo8.andashi.rest.entites.WhiteProcess;
import com.mo8.andashi.utils.FormatUtils;

import java.util.ArrayList;
import java.util.List;

public class WhiteListAdapter extends BaseAdapter {
	private Context mContext;
	private TextView tv_whitelist_msg;
	private ListView lv_white_list;
	private LayoutInflater mLayoutInflater;
	private List<ProcessBean> dataList = new ArrayList<ProcessBean>();
	private BitmapUtils iconHelper;

	public WhiteListAdapter(Context context,TextView tv_whitelist_msg,ListView lv_white_list) {
		super();
		this.mContext = context;
		this.tv_whitelist_msg = tv_whitelist_msg;
		this.lv_white_list = lv_white_list;
		mLayoutInflater = LayoutInflater.from(context);
		iconHelper = IconHelper.getInstance(context);
	}

	/**
	 * Keeps the caller's list by reference, so later calls to remove() change that same list.
	 */
	public void setDataList(List<ProcessBean> dataList){
		this.dataList = dataList;
		this.notifyDataSetChanged();

	}

	public void remove(ProcessBean processBean){
		dataList.remove(processBean);
		// When the last entry goes, both the message and the list are hidden instead of showing a
		// zero count; otherwise the count text is refreshed, e.g. 4 entries become 3.
		if(dataList.size() == 0){
			tv_whitelist_msg.setVisibility(View.GONE);
			lv_white_list.setVisibility(View.GONE);
		}else{
			tv_whitelist_msg.setText(mContext.getString(R.string.white_list_msg, dataList.size()));
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift after any removal.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.white_list_item,
					null);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ViewUtils.inject(holder, convertView);
		// Rebinds on every call so a recycled row shows the bean at its new position and its
		// remove button acts on that bean.
		holder.init((ProcessBean) getItem(position));

		return convertView;
	}

	/**
	 * Receivers must match this action string exactly; the package name travels in the
	 * "processBean" extra as a String.
	 */
	public static final String ACTION_REMOVE_WHITELIST = "com.mo8.phonespeedup.action.removeWhiteList";

	private class ViewHolder {

		@ViewInject(R.id.iv_icon)
		private ImageView iv_icon;

		@ViewInject(R.id.tv_label)
		private TextView tv_label;

		@ViewInject(R.id.tv_type)
		private TextView tv_type;

		@ViewInject(R.id.tv_size)
		private TextView tv_size;

		@ViewInject(R.id.tv_going)
		private TextView tv_going;

		private ProcessBean processBean;

		public void init(ProcessBean processBean) {
			this.processBean = processBean;
			// The icon is loaded by BitmapUtils keyed by package name, so the ImageView may fill
			// in after the row is shown.
			iconHelper.display(iv_icon,processBean.getPkgInfo().getPkgName());
			tv_label.setText(processBean.getPkgInfo().getLabel());
			tv_type.setText(processBean.isSystem() ? mContext
					.getString(R.string.system_app) : mContext
					.getString(R.string.date_app));

			// Memory size and the running label appear only for running processes and are hidden
			// otherwise, so recycled rows never keep stale values.
			if (processBean.isRunning()) {
				tv_size.setText(FormatUtils.formatFileSize(processBean
						.getMemoryAll()));
				tv_size.setVisibility(View.VISIBLE);
				tv_going.setVisibility(View.VISIBLE);
			} else {
				tv_size.setVisibility(View.GONE);
				tv_going.setVisibility(View.GONE);
			}
		}

		@OnClick(R.id.bt_remove)
		public void removeButton(View v){
			String pkgName = processBean.getPkgInfo().getPkgName();
			DbUtils du = DbHelper.getDbUtils(mContext);
			try {
				// Finds the PkgInfo row by package name; if none exists nothing is deleted from
				// the database, but the row below is still removed from the list.
				PkgInfo pkgInfo = du.findFirst(Selector.from(PkgInfo.class).where("pkgName","=",pkgName));
				if(pkgInfo != null){
					du.delete(WhiteProcess.class,
							WhereBuilder.b("pkgInfoId", "=", pkgInfo.getId()));
				}
			} catch (DbException e) {
				e.printStackTrace();
			}

			// The list entry is removed even when the database step failed, since a DbException is
			// only printed.
			remove(processBean);
			processBean.setWhiteList(false);
			//广播通知进程白名单变更
			if(processBean.isRunning()){
				Intent intent = new Intent();
				intent.setAction(ACTION_REMOVE_WHITELIST);
				intent.putExtra("processBean",pkgName);
				mContext.sendBroadcast(intent);
			}
		}
	}
}
