/*
 * Shows one page of a shared process list in a paged grid. The page index and page size map each
 * row position onto the list, and each cell shows the package icon, its label and an ignore
 * marker.
 */
package com.mo8.phonespeedup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mo8.andashi.model.ProcessBean;

import java.util.ArrayList;

public class ProcessSmallAdapter extends BaseAdapter {

    private int page = 0;
	private Context context = null;
	private ViewHolder holder = null;
	private ArrayList<ProcessBean> listDataProcess = null;
	private int pageSize;

	public ProcessSmallAdapter(int page, Context context, ArrayList<ProcessBean> listDataProcess, int pageSize) {
        this.page = page;
		this.context = context;
		this.listDataProcess = listDataProcess;
		this.pageSize = pageSize;
	}

	/**
	 * For example, with 10 items and pageSize 4 there are 3 pages. Pages 0 and 1 pass the first
	 * test, since 2 is greater than the page index, and return 4. Page 2 returns 10 % 4 = 2. Page
	 * 3 fails both tests because 12 is not below 10, so it returns 0. With 8 items, the last page
	 * gets 8 % 4 = 0 and so returns the full 4.
	 */
	public int getCount() {
		if (listDataProcess.size() != 0) {
		    // 非最后一页显示整页，最后一页显示余下的条目，最后一页之后的页没有条目
		    if (((listDataProcess.size()/pageSize)+(listDataProcess.size()%pageSize != 0?1:0)) - 1 > page ) {
                return pageSize;
            } else if (pageSize * page < listDataProcess.size()) {
                return listDataProcess.size()%pageSize == 0?pageSize:listDataProcess.size()%pageSize;
            }
		}
		return 0;
	}

	/**
	 * Returns null for a position past the end of the list instead of throwing.
	 */
	public Object getItem(int position) {
	    if (this.listDataProcess.size()>pageSize*page+position) {
            return this.listDataProcess.get(pageSize*page+position);
        }
	    return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Maps a position on this page onto the whole list. There is no bounds check here, so this
		// relies on position staying below getCount.
		int targetId = position + pageSize * page;
		ProcessBean processBeanTemp = this.listDataProcess.get(targetId);
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.widget_viewpager_item, null);
			holder = new ViewHolder();
			holder.appIcon = (ImageView) convertView.findViewById(R.id.widget_iv_process_icon);
			holder.appIgnore = (ImageView) convertView.findViewById(R.id.widget_iv_process_ignore);
			holder.appName = (TextView) convertView.findViewById(R.id.widget_iv_process_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Rebinds every field on each call, so a recycled cell never keeps the icon or the ignore
		// marker of its previous item.
		IconHelper.getInstance(context).display(holder.appIcon, processBeanTemp.getPkgInfo().getPkgName());

		holder.appName.setText(processBeanTemp.getPkgInfo().getLabel());
		if (processBeanTemp.isIgnore()) {
			holder.appIgnore.setVisibility(View.VISIBLE);
		} else {
			holder.appIgnore.setVisibility(View.GONE);
		}
		return convertView;
	}

	public static class ViewHolder {
		ImageView appIcon;
		TextView appName;
		ImageView appIgnore;
	}
}
