/*
 * Flattens a list of DownloadCategory groups into one ListView and keeps the rows in step with
 * live downloads. Within each group, the first flat position is drawn as a header row and the rest
 * as app rows. The constructor hands this adapter's Handler to the Mo8DownloadManager singleton,
 * so download callbacks arrive in handleMessage. There, getView's url and package-name position
 * maps locate the visible row, and only that row is repainted. Each app row's ViewHolder draws the
 * task's status, and its button starts, pauses, resumes, installs or opens the app according to
 * the state the manager reports.
 */
package com.mo8.phonespeedup;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.mo8.andashi.model.DownloadCategory;
import com.mo8.andashi.utils.AppUtils;
import com.mo8.andashi.utils.FormatUtils;
import com.mo8.andashi.utils.Mo8DownloadManager;
import com.mo8.andashi.utils.NetworkUtils;
import com.mo8.andashi.view.DialogUtils;
import com.mo8.andashi.view.ToastUtils;
import com.mo8.download.DownloadTask;
import com.mo8.stat.StasticManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A two-type adapter: header rows with a clear action and app rows with a download button; row
 * state is read from the download manager on every bind and on every callback.
 */
public class DownloadManagerAdapter extends BaseAdapter {
    private Context mContext;
    private PackageManager pm;
    private LayoutInflater mInflater;
    private ArrayList<DownloadCategory> mListData;
    private static final int TYPE_CATEGORY_ITEM = 0;
    private static final int TYPE_ITEM = 1;
    private BitmapUtils iconHelper;
    /**
     * Maps a download url to the flat position where getView last bound it; entries are only added
     * in getView and only removed in removePositionMap.
     */
    private Map<String, Integer> urlPositionMap;
    /**
     * Same as urlPositionMap but keyed by package name, used for callbacks that carry only a
     * package name.
     */
    private Map<String, Integer> pkgNamePositionMap;
    private ListView listView;
    private DialogViewHelper dialogViewHelper;
    private OnDownloadDataChangeListener changeListener;

    /**
     * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
     * created the adapter. That is needed because updateUI touches views.
     */
    private Handler handler = new Handler() { // 处理下载回调
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A what of 1 carries a package-name String; every other what is expected to carry
                // a DownloadTask, and the casts depend on that.
                case 1:
                    String pkgName = (String) msg.obj;// 包名
                    Log.v("MyHandle", pkgName);
                    updateUI(pkgName);
                    break;
                default:
                    DownloadTask task = (DownloadTask) msg.obj;
                    updateUI(task);
                    break;
            }
        }
    };

    public interface OnDownloadDataChangeListener {
        public void deleteAll(boolean deleteApk);
    }

    /**
     * The list is held by reference, not copied, so changes to the caller's list change getCount
     * and getItem.
     */
    public DownloadManagerAdapter(ArrayList<DownloadCategory> mListData, Context mContext, ListView listView) {
        this.mListData = mListData;
        this.mContext = mContext;
        this.mInflater = LayoutInflater.from(mContext);
        this.iconHelper = IconHelper.getInstance(mContext);
        urlPositionMap = new HashMap<String, Integer>();
        pkgNamePositionMap = new HashMap<String, Integer>();
        this.listView = listView;
        // createInstance must run before getInstance. setDownloadListHandler routes this manager's
        // callbacks to this adapter's handler.
        Mo8DownloadManager.createInstance(mContext);
        Mo8DownloadManager.getInstance().setDownloadListHandler(handler);
        Mo8DownloadManager.getInstance().setNotificationVisable(false);
        dialogViewHelper = new DialogViewHelper(mContext);
        pm = mContext.getPackageManager();
    }

    /**
     * 更新UI
     */
    public void updateUI(DownloadTask task) {
        try {
            // Child views are indexed from the first visible row. For example, position 12 with
            // first visible position 9 gives child index 3.
            int visiblePos = listView.getFirstVisiblePosition();
            if (urlPositionMap != null) {
                Integer position = urlPositionMap.get(task.getUrl());
                if (position != null) {
                    int offset = urlPositionMap.get(task.getUrl()) - visiblePos;
                    // A negative offset means the row has scrolled above the screen, so there is
                    // no child to repaint. A row below the last visible child makes getChildAt
                    // return null, and the resulting exception ends in the empty catch.
                    if (offset < 0)
                        return;
                    View view = listView.getChildAt(offset);
                    ViewHolder holder = (ViewHolder) view.getTag();
                    // Repaints from the callback's task instead of querying the manager again.
                    holder.refresh(task);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Variant for package-name callbacks; it uses the same offset arithmetic as the url variant,
     * but the holder only switches its button to the open label.
     */
    public void updateUI(String pkgName) {
        try {
            int visiblePos = listView.getFirstVisiblePosition();
            if (pkgNamePositionMap != null) {
                Integer position = pkgNamePositionMap.get(pkgName);
                if (position != null) {
                    int offset =
                            pkgNamePositionMap.get(pkgName) - visiblePos;
                    if (offset < 0) {
                        return;
                    }
                    View view = listView.getChildAt(offset);
                    ViewHolder holder = (ViewHolder) view.getTag();
                    holder.refresh();
                }
            }
        } catch (Exception e) {
        }
    }

    public void setOnDownloadDataChangeListener(OnDownloadDataChangeListener listener) {
        this.changeListener = listener;
    }

    @Override
    public int getCount() {
        // Sums getAllCount over all groups, so each group's count must include its header row. For
        // example, groups of 3 and 5 give 8 rows, and a null list gives 0.
        int count = 0;
        if (mListData != null) {
            DownloadCategory category;
            for (Iterator<DownloadCategory> i = mListData.iterator(); i.hasNext();) {
                category = i.next();
                count += category.getAllCount();
            }
            return count;
        } else {
            return count;
        }
    }

    @Override
    public Object getItem(int position) {
        // Walks the groups, subtracting each group's size until the index falls inside one. With
        // sizes 3 and 5, position 4 gives index 1 in the second group. Position getCount passes
        // the bounds check but runs off the loop and returns null.
        if (mListData != null && position >= 0 && position <= getCount()) {
            int categroyFirstIndex = 0;
            DownloadCategory category;
            for (Iterator<DownloadCategory> i = mListData.iterator(); i.hasNext();) {
                category = i.next();
                int size = category.getAllCount();
                int categoryIndex = position - categroyFirstIndex;
                if (categoryIndex < size) {
                    return category.getItem(categoryIndex);
                }
                categroyFirstIndex += size;
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first index of each group is a header. With sizes 3 and 5, positions 0 and 3
        // are headers and every other position, including out-of-range ones, is TYPE_ITEM.
        if (mListData != null && position >= 0 && position <= getCount()) {
            int categroyFirstIndex = 0;
            DownloadCategory category;
            for (Iterator<DownloadCategory> i = mListData.iterator(); i.hasNext();) {
                category = i.next();
                int size = category.getAllCount();
                int categoryIndex = position - categroyFirstIndex;
                if (categoryIndex == 0) {
                    return TYPE_CATEGORY_ITEM;
                }
                categroyFirstIndex += size;
            }
        }
        return TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns, so the ListView
        // recycles header and app views separately.
        return 2;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be selected or clicked as list items; only their clear text handles
        // taps.
        return getItemViewType(position) != TYPE_CATEGORY_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int itemViewType = getItemViewType(position);
        switch (itemViewType) {
            case TYPE_CATEGORY_ITEM:
                if (convertView == null) {
                    // A recycled convertView is reused as is, because the list only recycles views
                    // of the same type.
                    convertView = mInflater.inflate(R.layout.download_list_item_category, null);
                }
                // For a header position, the group's item at index 0 is the DownloadCategory
                // itself, so this cast relies on getItem's walk.
                DownloadCategory category = (DownloadCategory) getItem(position);
                TextView tvState = (TextView) convertView.findViewById(R.id.tv_download_state);
                TextView tvClear = (TextView) convertView.findViewById(R.id.tv_download_clear);

                // The header shows the group name and getItemCount, which can differ from
                // getAllCount used for row positions.
                tvState.setText(mContext.getString(R.string.download_list_category_item,
                        category.getmCategoryName(), category.getItemCount()));
                // The clear action is hidden while the group is downloading, so clearing is only
                // offered for idle groups.
                if (category.isDownloading()) {
                    tvClear.setVisibility(View.GONE);
                } else {
                    tvClear.setVisibility(View.VISIBLE);
                    // A new listener is set on every bind, replacing the one set when the view was
                    // first used.
                    tvClear.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            final DialogUtils dialog = new DialogUtils(mContext);
                            int iconId = R.drawable.logo;
                            String title = mContext.getString(R.string.delete_tips);
                            dialog.init(iconId, title, dialogViewHelper.getDeleteApkFileWarningContentView(),
                                    new DialogUtils.DialogCallBack() {

                                        @Override
                                        public void confirm(DialogUtils dialog) {
                                            // The dialog content holds a checkbox, and its state
                                            // is passed on as the deleteApk flag. Nothing is
                                            // deleted here: the listener does the work.
                                            CheckBox cb = (CheckBox) dialog.getContentView().findViewById(R.id.cb_delete_check);
                                            if (changeListener != null)
                                                changeListener.deleteAll(cb.isChecked());
                                            dialog.close();
                                        }

                                        @Override
                                        public void cancel(DialogUtils dialog) {
                                            dialog.close();
                                        }
                                    });
                            dialog.show();
                        }
                    });
                }

                break;
            case TYPE_ITEM:
                DownloadTask downloadTask = (DownloadTask) getItem(position);
                ViewHolder viewHolder;
                if (convertView == null) {
                    viewHolder = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.download_list_item_app, null);
                    // The holder is stored as the view's tag, both for reuse by recycled views and
                    // for updateUI to fetch it back.
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                // Injection runs on every bind, so the holder's fields always point at this
                // convertView's children.
                ViewUtils.inject(viewHolder, convertView);
                try {
                    // A failure while filling static fields is printed and ignored, so the
                    // position maps and the live state below still get updated.
                    viewHolder.init(downloadTask);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Re-recorded on every bind, so a url always maps to its latest position. If two
                // rows share a url, only the last one bound receives callbacks.
                urlPositionMap.put(downloadTask.getUrl(), position);
                pkgNamePositionMap.put(downloadTask.getPackageName(), position);
                // init fills the fixed text; update then overlays progress and button state taken
                // from the manager.
                viewHolder.update();
                break;

            default:
                break;
        }
        return convertView;
    }

    private class ViewHolder {
        @ViewInject(R.id.iv_icon)
        private ImageView iv_icon;

        @ViewInject(R.id.tv_label)
        private TextView tv_label;

        @ViewInject(R.id.tv_size)
        private TextView tv_size;

        @ViewInject(R.id.tv_version)
        private TextView tv_version;

        @ViewInject(R.id.llDfaultText)
        private LinearLayout llDfaultText;

        @ViewInject(R.id.tv_speed)
        private TextView tv_speed;

        @ViewInject(R.id.progressDownload)
        private ProgressBar progressDownload;

        @ViewInject(R.id.btn_download)
        private Button download;

        private DownloadTask downloadTask;

        /**
         * Fills icon, name, formatted size and version from the bound task; the download state is
         * left to update or refresh.
         */
        public void init(DownloadTask task) {
            this.downloadTask = task;
            if (!TextUtils.isEmpty(downloadTask.getUrl())) {
                iconHelper.display(iv_icon, downloadTask.getIconURL());
            } else
                iconHelper.display(iv_icon, downloadTask.getIconURL());
            tv_label.setText(downloadTask.getCnname());
            if (!TextUtils.isEmpty(downloadTask.getFilesize() + ""))
                tv_size.setText(FormatUtils.formatFileSize(downloadTask.getFilesize()));
            else
                tv_size.setText(FormatUtils.formatFileSize(downloadTask.getFilesize()));
            tv_version.setText(downloadTask.getVersionName());
        }

        /**
         * Idle mode: the size line is shown, while the progress bar and speed line are hidden.
         */
        private void hideDownloadDetails() {
            llDfaultText.setVisibility(View.VISIBLE);
            tv_size.setVisibility(View.VISIBLE);
            progressDownload.setVisibility(View.GONE);
            tv_speed.setVisibility(View.GONE);
        }

        /**
         * Active mode: the size line is replaced by the progress bar and the speed or status text.
         */
        private void showDownloadDetails(int progress, String speedFormat) {
            llDfaultText.setVisibility(View.GONE);
            tv_size.setVisibility(View.GONE);
            progressDownload.setVisibility(View.VISIBLE);
            tv_speed.setVisibility(View.VISIBLE);
            tv_speed.setText(speedFormat);
            progressDownload.setProgress(progress);
        }

        /**
         * 刷新
         */
        public void update() {
            // Queries the manager by url, because the bound task comes from the list data and may
            // not reflect the current download state.
            DownloadTask task =
                    Mo8DownloadManager.getInstance().queryDownloadTask(downloadTask.getUrl());
            // A null task or an id of -1 takes the never-downloaded branch, with a plain download
            // button.
            if (task != null && task.getId() != -1) { // 此款软件下载过
                switch (task.getStatus()) {
                    // Status 2 is drawn as paused with a continue button, 0 as waiting, 1 as
                    // running with speed, and both 5 and 6 as network error with retry.
                    case 2:
                        showDownloadDetails(task.getProgress(),
                                mContext.getString(R.string.paused));
                        download.setText(mContext.getString(R.string.goon));
                        break;
                    case 0:
                        showDownloadDetails(task.getProgress(),
                                mContext.getString(R.string.waiting));
                        download.setText(mContext.getString(R.string.wait));
                        break;
                    case 1:
                        showDownloadDetails(
                                task.getProgress(),
                                FormatUtils.formatFileSize(task.getSpeed() * 1024L) + "/s");
                        download.setText(mContext.getString(R.string.pause));
                        break;
                    case 5:
                        showDownloadDetails(task.getProgress(),
                                mContext.getString(R.string.net_error));
                        download.setText(mContext.getString(R.string.retry));
                        break;
                    case 6:
                        showDownloadDetails(task.getProgress(),
                                mContext.getString(R.string.net_error));
                        download.setText(mContext.getString(R.string.retry));
                        break;
                    // Status 8 hides the progress line. The button reads open if the package is
                    // installed and install otherwise, whatever isValidApk returns.
                    case 8:
                        hideDownloadDetails();
                        if (AppUtils.isPkgInstalled(downloadTask.getPackageName())) {
                            download.setText(mContext.getString(R.string.open));
                        } else if (AppUtils.isValidApk(mContext, task.getSavepath())) {
                            download.setText(mContext.getString(R.string.install));
                        } else {
                            download.setText(mContext.getString(R.string.install));
                        }
                        break;
                    // Any status not listed falls back to the idle layout with a download button.
                    default:
                        hideDownloadDetails();
                        download.setText(mContext.getString(R.string.download));
                        break;
                }
            } else {
                hideDownloadDetails();
                download.setText(mContext.getString(R.string.download));
            }
        }

        /**
         * 刷新
         */
        public void refresh(DownloadTask task) {
            // Uses the same status mapping as update, but the state comes from the callback's
            // task. The installed check still uses the bound downloadTask's package name.
            switch (task.getStatus()) {
                case 2:
                    showDownloadDetails(task.getProgress(), mContext.getString(R.string.paused));
                    download.setText(mContext.getString(R.string.goon));
                    break;
                case 0:
                    showDownloadDetails(task.getProgress(), mContext.getString(R.string.waiting));
                    download.setText(mContext.getString(R.string.wait));
                    break;
                case 1:
                    showDownloadDetails(
                            task.getProgress(),
                            FormatUtils.formatFileSize(task.getSpeed() * 1024L) + "/s");
                    download.setText(mContext.getString(R.string.pause));
                    break;
                case 5:
                    showDownloadDetails(task.getProgress(), mContext.getString(R.string.net_error));
                    download.setText(mContext.getString(R.string.retry));
                    break;
                case 6:
                    showDownloadDetails(task.getProgress(), mContext.getString(R.string.net_error));
                    download.setText(mContext.getString(R.string.retry));
                    break;
                case 8:
                    hideDownloadDetails();
                    if (AppUtils.isPkgInstalled(downloadTask.getPackageName())) {
                        download.setText(mContext.getString(R.string.open));
                    } else if (AppUtils.isValidApk(mContext, task.getSavepath())) {
                        download.setText(mContext.getString(R.string.install));
                    } else {
                        download.setText(mContext.getString(R.string.install));
                    }
                    break;
                default:
                    hideDownloadDetails();
                    download.setText(mContext.getString(R.string.download));
                    break;
            }
        }

        /**
         * 刷新
         */
        public void refresh() {
            // Only the button label changes; the progress views keep whatever layout they had.
            download.setText(mContext.getString(R.string.open));
        }

        @OnClick(R.id.btn_download)
        public void onAppDownload(View view) {
            // Offline, a tap only goes on when the button reads install or open. The button label
            // stands in for the row's state here, so the label strings and this check must stay in
            // agreement.
            if (!NetworkUtils.isConnected(mContext)
                    && !download.getText().toString()
                            .equals(mContext.getString(R.string.install))
                    && !download.getText().toString()
                            .equals(mContext.getString(R.string.open))) {
                ToastUtils.showShortToast(mContext,
                        mContext.getString(R.string.net_unused_please_go_setting));
            } else {
                // The installed check runs before any download status, so an installed package is
                // always opened rather than downloaded again.
                if (AppUtils.isPkgInstalled(downloadTask.getPackageName())) {
                    StasticManager.getStasticManager(mContext).collectThirdApp(
                            "" + downloadTask.getId(), 4);// 打开第三方应用的日志
                    // getLaunchIntentForPackage returns null when the package has no launcher
                    // entry.
                    Intent launch = pm.getLaunchIntentForPackage(downloadTask.getPackageName());
                    // A package with no launcher activity has nothing to open.
                    if (launch != null) {
                        mContext.startActivity(launch);
                    }
                } else {
                    DownloadTask task =
                            Mo8DownloadManager.getInstance().queryDownloadTask(downloadTask.getUrl());
                    // No stored task, or an id of -1, means this is a first download, so a fresh
                    // download is queued with the bound task's metadata.
                    if (task == null || task.getId() == -1) { // 此款软件首次下载
                        StasticManager.getStasticManager(mContext).collectThirdApp(
                                "" + downloadTask.getId(),
                                1);// 开始下载日志
                        Mo8DownloadManager.getInstance().download(downloadTask.getUrl(),
                                downloadTask.getCnname(), false, downloadTask.getIconURL(),
                                downloadTask.getVersionName(),
                                downloadTask.getPackageName());
                    } else if (task.getStatus() == 8) { // 下载成功
                        // A finished download is only installed when the saved file passes
                        // isValidApk; otherwise the same url is downloaded again.
                        if (AppUtils.isValidApk(mContext, task.getSavepath())) {
                            StasticManager.getStasticManager(mContext).collectThirdApp(
                                    "" + downloadTask.getId(),
                                    2);
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse("file://" + task.getSavepath()),
                                    "application/vnd.android.package-archive");
                            // FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an
                            // Activity, and starting an activity from such a context requires it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                        } else {
                            StasticManager.getStasticManager(mContext).collectThirdApp(
                                    "" + downloadTask.getId(),
                                    1);
                            Mo8DownloadManager.getInstance().download(downloadTask.getUrl(),
                                    downloadTask.getCnname(), false, downloadTask.getIconURL(),
                                    downloadTask.getVersionName(),
                                    downloadTask.getPackageName());
                        }
                    } else if (task.getStatus() == 1) { // 暂停下载
                        Log.e("", "stop===============================");
                        // Status 1 means the download is running, so a tap pauses it.
                        Mo8DownloadManager.getInstance().pauseDownload(downloadTask.getUrl());
                    } else if (task.getStatus() == 2) { // 继续下载
                        Log.e("", "goon===============================");
                        Mo8DownloadManager.getInstance().resumeDownload(downloadTask.getUrl());
                    } else if (task.getStatus() == 5
                            || task.getStatus() == 6) {
                        Log.e("",
                                "appInfo.getDownloadURL()= " + downloadTask.getUrl());
                        // Status 5 and 6 resume from where the download stopped instead of
                        // starting over.
                        Mo8DownloadManager.getInstance().resumeDownload(downloadTask.getUrl());
                    }
                    // Re-reads the manager right away so the label changes before the next
                    // callback arrives. The offline check above depends on that label.
                    update();
                }
            }
        }
    }

    /**
     * Drops both entries for a task, so later callbacks for its url or package name find no
     * position and leave the list views untouched.
     */
    public void removePositionMap(DownloadTask task) {
        urlPositionMap.remove(task.getUrl());
        pkgNamePositionMap.remove(task.getPackageName());
    }
}
