/*
 * Backs a list of running processes: ProcessBean items sit in a linked list, and each add, remove
 * or clear reports the new size to a FindCounter. Each row is bound through a ViewHolder whose
 * views and click handlers xUtils injects. Row controls act on the bean bound to that row.
 * Checking a row recomputes the checked count and summed memory for both the optional
 * OnItemStateChange listener and the FindCounter. The buttons expand one row at a time, open the
 * system uninstall screen, kill the package on a background thread, or write and delete white-list
 * records through DbUtils. sortDefault reorders the list with DefaultComparator and redraws it.
 */
package com.mo8.phonespeedup;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.mo8.andashi.model.ProcessBean;
import com.mo8.andashi.rest.entites.PkgInfo;
import com.mo8.andashi.rest.entites.WhiteProcess;
import com.mo8.andashi.utils.AppUtils;
import com.mo8.andashi.utils.MemoryUtils;
import com.mo8.andashi.utils.ShellUtils;
import com.mo8.andashi.utils.ViewTools;
import com.mo8.phonespeedup.actions.FindCounter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ProcessListAdapter extends BaseAdapter {

    private Context mContext;

    private LayoutInflater mLayoutInflater;

    private FindCounter findCounter;

    /**
     * Made visible when a removal leaves the list empty; this class never sets it back to hidden.
     */
    private RelativeLayout tvMsg;

    /**
     * Static, so one value is shared by every adapter instance; it holds the bean that
     * expand_OnClick last toggled, so the next expand can collapse it first.
     */
    private static ProcessBean lastExpandedProcess;
    /**
     * A LinkedList, so getItem and getView walk the list on each get(position); Collections.sort
     * in sortDefault works on it in place.
     */
    private final List<ProcessBean> processList = new LinkedList<ProcessBean>();

    public ProcessListAdapter(Context context, Handler handler, FindCounter counter, RelativeLayout tvMsg) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.findCounter = counter;
        this.tvMsg = tvMsg;
        // The shared icon loader that each row uses to show the icon for its package name.
        iconHelper = IconHelper.getInstance(mContext);
    }

    /**
     * Beans that are null, or whose package name is null, are ignored. contains and remove rely on
     * ProcessBean.equals, so adding an equal bean again moves it to the end instead of storing it
     * twice.
     */
    public void addItem(ProcessBean process) {
        if (process != null && process.getPkgInfo().getPkgName() != null) {
            if (processList.contains(process)) {
                processList.remove(process);
            }
            processList.add(process);
            findCounter.onFindProcess(processList.size());
        }
    }

    /**
     * Removes the first bean equal to the argument. The count is reported even when nothing
     * matched, and tvMsg is shown once the list is empty.
     */
    public void removeItem(ProcessBean process) {
        processList.remove(process);
        if (processList.size() < 1 && tvMsg != null) {
            tvMsg.setVisibility(View.VISIBLE);
        }
        findCounter.onFindProcess(processList.size());

    }

    /***
     * 按包名来移除
     * 
     * @param pkgName
     */
    public void removeItem(String pkgName) {
        // Matches on package name and stops after the first hit, so any later beans with the same
        // package stay in the list.
        for (Iterator<ProcessBean> iterator = processList.iterator(); iterator.hasNext();) {
            ProcessBean process = iterator.next();
            if (process.getPkgInfo().getPkgName().equals(pkgName)) {
                iterator.remove();
                break;
            }
        }
        if (processList.size() < 1 && tvMsg != null) {
            tvMsg.setVisibility(View.VISIBLE);
        }
        findCounter.onFindProcess(processList.size());

    }

    /**
     * Returns the backing list itself, not a copy. Changes a caller makes through it reach the
     * adapter without notifyDataSetChanged or a FindCounter update.
     */
    public List<ProcessBean> getAllItems() {
        return processList;
    }

    /**
     * Unlike removeItem, this neither shows tvMsg nor redraws the list; only the count of 0 is
     * reported.
     */
    public void clearAllItem() {
        processList.clear();
        findCounter.onFindProcess(0);
    }

    public List<ProcessBean> getAllCheckedItems() {
        List<ProcessBean> checked = new ArrayList<ProcessBean>();
        for (ProcessBean bean : processList) {
            if (bean.isChecked()) {
                checked.add(bean);
            }
        }
        return checked;
    }

    public int getCheckedItemsCount() {
        int count = 0;
        for (ProcessBean bean : processList) {
            if (bean.isChecked()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sums getMemoryAll of the checked beans into a long. For example, two checked beans of 300
     * and 500 give count 2 and size 800. The listener is optional, but the FindCounter is always
     * told, with its arguments in the order size, count.
     */
    public void sendCheckedItemsCountAndSize() {
        int count = 0;
        long size = 0;
        for (ProcessBean bean : processList) {
            if (bean.isChecked()) {
                count++;
                size += bean.getMemoryAll();
            }
        }
        if (onItemStateChange != null) {
            onItemStateChange.onCheckedCollectionChanged(count, size);
        }
        findCounter.onFindSpeedupPercent(size, count);
    }

    @Override
    public int getCount() {
        return processList.size();
    }

    @Override
    public Object getItem(int position) {
        return processList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // Holders are created only for freshly inflated views. A recycled view brings back its
        // holder through the tag, and that holder is then rebound to the bean at this position.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.list_item, null);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Injection runs on every call, for fresh and recycled rows alike, so the holder's view
        // fields and annotated handlers are tied to convertView before init uses them.
        ViewUtils.inject(holder, convertView);

        ProcessBean process = processList.get(position);
        try {
            // Any Throwable from binding is printed and swallowed, so one bad bean cannot break
            // the list; that row may be left partly filled.
            holder.init(process);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * 默认排序的比较器：建议关闭的在前，其次是普通进程，白名单在最后；同类按内存从大到小
     */
    class DefaultComparator implements Comparator<ProcessBean> {

        /**
         * Orders beans as suggest-close first, then ordinary, then white-listed. Within a group it
         * sorts by memory, largest first, through rhs minus lhs. For example, two suggest-close
         * beans with lhs 200 and rhs 500 give 300, which is positive, so lhs goes after rhs. The
         * result starts at 1 so that a white-listed lhs sorts after any bean that is not
         * white-listed.
         */
        @Override
        public int compare(ProcessBean lhs, ProcessBean rhs) {
            int result = 1;
            if (lhs.isWhiteList()) {
                if (rhs.isWhiteList()) {
                    result = rhs.getMemoryAll() - lhs.getMemoryAll();
                }
            } else if (lhs.isSuggestClose()) {
                if (rhs.isWhiteList()) {
                    result = -1;
                } else if (rhs.isSuggestClose()) {
                    result = rhs.getMemoryAll() - lhs.getMemoryAll();
                } else {
                    result = -1;
                }
            } else {
                if (rhs.isWhiteList()) {
                    result = -1;
                } else if (rhs.isSuggestClose()) {
                    result = 1;
                } else {
                    result = rhs.getMemoryAll() - lhs.getMemoryAll();
                }
            }
            return result;
        }
    }

    /**
     * Sorts in place and then redraws, so the rows follow the new order at once.
     */
    public void sortDefault() {
        Collections.sort(processList, new DefaultComparator());
        notifyDataSetChanged();
    }

    /**
     * Holds the injected row views plus the bean currently bound to them. The click handlers read
     * processBean, so they always act on whatever bean the row last displayed.
     */
    private class ViewHolder {

        @ViewInject(R.id.iv_icon)
        private ImageView iv_icon;
        @ViewInject(R.id.tv_label)
        private TextView tv_label;
        @ViewInject(R.id.tv_description)
        private TextView tv_description;
        @ViewInject(R.id.tv_size)
        private TextView tv_size;
        @ViewInject(R.id.tv_type)
        private TextView tv_type;
        @ViewInject(R.id.tv_version)
        private TextView tv_version;
        @ViewInject(R.id.tv_tips)
        private TextView tv_tips;

        @ViewInject(R.id.ll_detail)
        private LinearLayout ll_detail;

        @ViewInject(R.id.cb_check)
        private CheckBox cb_check;

        @ViewInject(R.id.btn_uninstall)
        private RelativeLayout btn_uninstall;

        @ViewInject(R.id.btn_white_list_add)
        private RelativeLayout btn_white_list_add;

        @ViewInject(R.id.btn_white_list_remove)
        private RelativeLayout btn_white_list_remove;

        private ProcessBean processBean;
        /**
         * Click time shared by the uninstall, clean and white-list buttons of this row. A click
         * less than 800 ms after the last handled one is ignored.
         */
        long lastClickTime;

        public void init(ProcessBean processBean) {
            // Assigned first because setChecked below can fire onCheckedChanged. That handler then
            // writes back into this bean, so the stored value stays the same, though the totals
            // are sent again.
            this.processBean = processBean;
            iconHelper.display(iv_icon, processBean.getPkgInfo().getPkgName());
            tv_label.setText(processBean.getPkgInfo().getLabel());
            tv_description.setText(processBean.getPkgInfo().getDescription());
            tv_size.setText(MemoryUtils.formatFileSize(processBean.getMemoryAll(), false));
            if (processBean.isSystem()) {
                tv_type.setText(mContext.getString(R.string.system_app));
            } else {
                tv_type.setText(mContext.getString(R.string.date_app));
            }
            tv_version.setText(mContext.getString(R.string.app_version_text, processBean.getPkgInfo().getVersionName()));
            cb_check.setChecked(processBean.isChecked());
            if (processBean.isChecked()) {
                setCheckedColor();
            } else {
                setUnCheckedColor();
            }
            // Expansion state lives in the bean, not the view, so a recycled row shows the detail
            // panel only for the bean that is expanded.
            if (processBean.isExpanded()) {
                ll_detail.setVisibility(View.VISIBLE);
            } else {
                ll_detail.setVisibility(View.GONE);
            }
            // A white-listed bean shows only the remove button, and any other bean shows only the
            // add button. tv_tips is cleared for ordinary beans so a recycled row does not keep an
            // old tip.
            if (processBean.isWhiteList()) {
                tv_tips.setText(mContext.getString(R.string.white_list));
                tv_tips.setTextColor(mContext.getResources().getColor(R.color.view_in_white));
                btn_white_list_add.setVisibility(View.GONE);
                btn_white_list_remove.setVisibility(View.VISIBLE);
            } else {
                if (processBean.isSuggestClose()) {
                    tv_tips.setText(mContext.getString(R.string.suggest_close));
                    tv_tips.setTextColor(mContext.getResources().getColor(R.color.view_suggest_close));
                } else {
                    tv_tips.setText("");
                }
                btn_white_list_add.setVisibility(View.VISIBLE);
                btn_white_list_remove.setVisibility(View.GONE);
            }
            // Widens the checkbox touch area by 40 on each side, in whatever unit ViewTools uses.
            ViewTools.increaseClickRegion(cb_check, 40, 40, 40, 40);
        }

        private void setCheckedColor() {
            tv_label.setTextColor(mContext.getResources().getColor(R.color.view_app_name_focus));
            tv_size.setTextColor(mContext.getResources().getColor(R.color.view_text_focus));
            tv_description.setTextColor(mContext.getResources().getColor(R.color.view_text_focus));
            tv_version.setTextColor(mContext.getResources().getColor(R.color.view_text_focus));
            tv_type.setTextColor(mContext.getResources().getColor(R.color.view_text_focus));
        }

        private void setUnCheckedColor() {
            tv_label.setTextColor(mContext.getResources().getColor(R.color.view_app_name_lostfocus));
            tv_size.setTextColor(mContext.getResources().getColor(R.color.view_text_lostfocus));
            tv_description.setTextColor(mContext.getResources().getColor(R.color.view_text_lostfocus));
            tv_version.setTextColor(mContext.getResources().getColor(R.color.view_text_lostfocus));
            tv_type.setTextColor(mContext.getResources().getColor(R.color.view_text_lostfocus));
        }

        @OnCompoundButtonCheckedChange(R.id.cb_check)
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The bean is the source of truth; the colours and the totals are derived from it
            // right after.
            processBean.setChecked(isChecked);
            if (processBean.isChecked()) {
                setCheckedColor();
            } else {
                setUnCheckedColor();
            }
            sendCheckedItemsCountAndSize();
        }

        @OnClick(R.id.btn_expand)
        public void expand_OnClick(View view) {
            // First collapses the previously expanded bean, which may be on another row. This row
            // is then toggled from its current visibility, where GONE means expand. Clicking the
            // same row twice collapses it: the second call clears it through lastExpandedProcess,
            // then sets it to false because the panel is visible. The redraw lets init apply both
            // changes.
            if (lastExpandedProcess != null) {
                lastExpandedProcess.setExpanded(false);
            }
            processBean.setExpanded(ll_detail.getVisibility() == View.GONE);
            lastExpandedProcess = processBean;
            notifyDataSetChanged();
        }

        @OnClick(R.id.btn_uninstall)
        public void uninstall_OnClick(View view) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastClickTime >= 800L) {

                // System beans only get a toast. Other beans launch ACTION_DELETE with a package:
                // URI, and the system handles the uninstall. The click time is updated on both
                // paths.
                if (processBean.isSystem()) {
                    Toast.makeText(mContext, "系统进程无法卸载", Toast.LENGTH_SHORT).show();
                } else {
                    Uri packageURI = Uri.parse("package:" + processBean.getPkgInfo().getPkgName());
                    Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
                    mContext.startActivity(intent);
                }
                lastClickTime = System.currentTimeMillis();
            }
        }

        @OnClick(R.id.btn_clean_process)
        public void cleanProcessOnClick(View view) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastClickTime >= 800L) {
                // Killing runs off the UI thread. Force-stop is tried only with root, and
                // killBackgroundProcesses is always called afterwards. The package is read now,
                // before a redraw can bind this holder to another item.
                final String pkgName = processBean.getPkgInfo().getPkgName();
                new Thread() {
                    @Override
                    public void run() {
                        if (ShellUtils.hasRooted()) {
                            AppUtils.forceStopPackage(pkgName);
                        }
                        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                        am.killBackgroundProcesses(pkgName);
                    }
                }.start();
                // The row leaves the list at once, without waiting for the kill thread to finish.
                // Totals are then recomputed so a checked bean drops out of the sum.
                removeItem(processBean);
                lastClickTime = System.currentTimeMillis();
                notifyDataSetChanged();
                sendCheckedItemsCountAndSize();
            }
        }

        @OnClick(R.id.btn_white_list_add)
        public void addTowhiteList_OnClick(View view) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastClickTime >= 800L) {
                // Marks the bean first. The stored PkgInfo is looked up by package name, then any
                // WhiteProcess already linked to it. Where none is found, the bean's own PkgInfo
                // and a new record are used, so saveOrUpdate either updates the existing row or
                // inserts one. Database errors are logged and the flow goes on, so the bean stays
                // white-listed even if nothing was saved.
                if (!processBean.isWhiteList()) {
                    processBean.setWhiteList(true);
                    DbUtils du = DbHelper.getDbUtils(mContext);
                    PkgInfo pkgInfo = null;
                    WhiteProcess whiteProcess = null;
                    try {
                        pkgInfo = du.findFirst(Selector.from(PkgInfo.class).where("pkgName", "=",
                                processBean.getPkgInfo().getPkgName()));
                        if (pkgInfo != null) {
                            whiteProcess = du.findFirst(Selector.from(WhiteProcess.class).where("pkgInfoId", "=",
                                    pkgInfo.getId()));
                        }
                    } catch (DbException e) {
                        LogUtils.e("add white list error", e);
                        lastClickTime = System.currentTimeMillis();
                    }
                    if (pkgInfo == null) {
                        pkgInfo = processBean.getPkgInfo();
                    }
                    if (whiteProcess == null) {
                        whiteProcess = new WhiteProcess();
                    }
                    whiteProcess.setPkgInfo(pkgInfo);
                    whiteProcess.setUserAdd(true);
                    try {
                        du.saveOrUpdate(whiteProcess);
                    } catch (DbException e) {
                        e.printStackTrace();
                        lastClickTime = System.currentTimeMillis();
                    }
                    lastClickTime = System.currentTimeMillis();
                    notifyDataSetChanged();
                }
            }
        }

        @OnClick(R.id.btn_white_list_remove)
        public void removeFromWhiteList_OnClick(View view) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastClickTime >= 800L) {
                // Clears the flag on the bean whether or not a stored record is found. The
                // WhiteProcess row is deleted only when both the PkgInfo and its linked record
                // exist.
                if (processBean.isWhiteList()) {
                    processBean.setWhiteList(false);
                    DbUtils du = DbHelper.getDbUtils(mContext);
                    try {
                        PkgInfo pkgInfo = du.findFirst(Selector.from(PkgInfo.class).where("pkgName", "=",
                                processBean.getPkgInfo().getPkgName()));
                        if (pkgInfo != null) {
                            WhiteProcess whiteProcess = du.findFirst(Selector.from(WhiteProcess.class).where(
                                    "pkgInfoId", "=", pkgInfo.getId()));
                            if (whiteProcess != null) {
                                du.delete(whiteProcess);
                            }
                        }
                    } catch (DbException e) {
                        lastClickTime = System.currentTimeMillis();
                        LogUtils.e("add white list error", e);
                    }
                    lastClickTime = System.currentTimeMillis();
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Set once in the constructor and used by every ViewHolder.init.
     */
    private BitmapUtils iconHelper;
    /**
     * Optional; sendCheckedItemsCountAndSize skips it while it is null.
     */
    private OnItemStateChange onItemStateChange;

    public void setOnItemStateChange(OnItemStateChange onItemStateChange) {
        this.onItemStateChange = onItemStateChange;
    }

    /**
     * Receives the number of checked items and their summed memory each time the checked set is
     * recomputed.
     */
    public interface OnItemStateChange {
        /**
         * 被选中项目变化
         * 
         * @param count
         * @param size
         */
        public void onCheckedCollectionChanged(int count, long size);
    }

}
