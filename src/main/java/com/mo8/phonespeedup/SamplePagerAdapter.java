/*
 * Builds and keeps alive the two pages of a ViewPager: a list of running processes that can be
 * force-stopped and an app store list that pages and searches over the network. Each page's view
 * and holder are created once in instantiateItem, cached by index and reused later. Loading,
 * searching and stopping are queued as actions on two DelayActionHandler queues, one per page.
 * Those actions report back through Message codes to the inner handler H, which looks up the
 * holder by page index and updates its adapter and views. A page must be instantiated before any
 * message for it arrives, because H casts the stored holder without a null check.
 */
package com.mo8.phonespeedup;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.mo8.andashi.model.AppInfo;
import com.mo8.andashi.model.ProcessBean;
import com.mo8.andashi.receiver.AppChangedListener;
import com.mo8.andashi.receiver.PackageChangedReceiver;
import com.mo8.andashi.utils.NetworkUtils;
import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.andashi.utils.action.DelayActionHandler;
import com.mo8.andashi.view.PushLinearLayout;
import com.mo8.andashi.view.PushListView;
import com.mo8.andashi.view.ToastUtils;
import com.mo8.phonespeedup.actions.FindCounter;
import com.mo8.phonespeedup.actions.FindProcessAction;
import com.mo8.phonespeedup.actions.ForceStopAppsAction;
import com.mo8.phonespeedup.actions.ShowAppStoreAction;
import com.mo8.stat.StasticManager;

public class SamplePagerAdapter extends PagerAdapter {

	public static final int MSG_REFRESH_PAGE_PROCESS_FINISH = 0x64;
	public static final int MSG_FORCESTOP_PROCESS_ITEM = 0x65;
	public static final int MSG_FORCESTOP_PROCESS_FINISH = 0x66;

	public static final int MSG_REFRESH_PAGE_APP_STORE = 0x67;
	public static final int MSG_REFRESH_PAGE_APP_STORE_SEARCH = 0x68;

	/**
	 * Queue for the process page's find and force-stop actions, kept apart from the store queue
	 * below.
	 */
	private final DelayActionHandler processHandler = new DelayActionHandler();
	private final DelayActionHandler appStoreHandler = new DelayActionHandler();

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that creates the adapter, and every UI update from the actions runs there.
	 */
	private final H mHandler = new H();

	public static final int PAGE_APP_INDEX = 0;
	public static final int PAGE_APP_STORE_INDEX = 1;

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	/**
	 * Caches each page's inflated root view by page index, so a page is inflated only once and
	 * reused on later instantiateItem calls; its length of 2 is also the page count.
	 */
	private View[] pageViewArray = new View[2];
	/**
	 * Holders matching pageViewArray by index; getPageHolder reads from here and returns null for
	 * a page not yet instantiated.
	 */
	private PageHolderFather[] pageHolderArray = new PageHolderFather[2];

	private FindCounter findCounter;

	public SamplePagerAdapter(Context context, FindCounter findCounter) {
		mContext = context;
		mLayoutInflater = LayoutInflater.from(context);
		this.findCounter = findCounter;
		// Clears listeners on the static PackageChangedReceiver before the process page's init
		// registers its own.
		PackageChangedReceiver.clearAppRemovedListener();
	}

	@Override
	public int getCount() {
		return pageViewArray.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object o) {
		return o == view;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		String title = "";
		switch (position) {
		case PAGE_APP_INDEX:
			// The process tab title carries the current count, e.g. a count of 5 gives the tab_app
			// string followed by "(5)".
			title = mContext.getString(R.string.tab_app) + "(" + findCounter.getProcessCount() + ")";
			break;
		case PAGE_APP_STORE_INDEX:
			title = mContext.getString(R.string.tab_app_store);
			break;
		}
		return title;
	}

	@Override
	public Object instantiateItem(ViewGroup view, int position) {
		// A cached view is only re-added to the container; its holder, adapter and queued loading
		// are not created again.
		View resultView = pageViewArray[position];
		if (resultView != null) {
			view.addView(resultView);
		} else {
			View rootView = null;
			if (position == PAGE_APP_STORE_INDEX) {
				// Index 1 uses the pager_item_app layout and every other index uses pager_item,
				// matching the holder types built below.
				rootView = mLayoutInflater.inflate(R.layout.pager_item_app, view, false);
			} else {
				rootView = mLayoutInflater.inflate(R.layout.pager_item, view, false);
			}
			view.addView(rootView);

			if (position == PAGE_APP_STORE_INDEX) {
				PageHolderApp pageHolderApp = new PageHolderApp();
				// ViewUtils.inject must run before init, because init reads the @ViewInject fields
				// it fills in.
				ViewUtils.inject(pageHolderApp, rootView);
				pageHolderApp.init();

				AppListAdapter adapter = pageHolderApp.getAdapter();
				// The first store load asks for 20 items starting at 1; onLoadMore continues the
				// paging from there.
				ShowAppStoreAction action = new ShowAppStoreAction(mContext, mHandler, adapter,
						"http://apk.appstore.example/app?start=1&count=20&uid=" + StasticManager.userID + "&cid=3005&aid=202&vid=1", true, null);
				appStoreHandler.addDelayAction(action);

				// The holder is stored in this same call, before control returns to the looper
				// that delivers the action's messages.
				pageHolderArray[position] = pageHolderApp;
			} else {
				PageHolderProcess pageHolderProcess = new PageHolderProcess();

				ViewUtils.inject(pageHolderProcess, rootView);
				pageHolderProcess.init();

				ProcessListAdapter adapter = pageHolderProcess.getAdapter();
				processHandler.addDelayAction(new FindProcessAction(mContext, mHandler, adapter));

				pageHolderArray[position] = pageHolderProcess;
			}
			pageViewArray[position] = rootView;
			resultView = rootView;
		}
		return resultView;
	}

	@Override
	public void destroyItem(ViewGroup view, int position, Object object) {
		view.removeView((View) object);
	}

	class H extends Handler {
		/**
		 * Shared by the process cases and reassigned from the holder on each message.
		 */
		private ProcessListAdapter processListAdapter;

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// a found process is added to the process page
				final PageHolderProcess processHolder = (PageHolderProcess) getPageHolder(PAGE_APP_INDEX);
				processListAdapter = processHolder.getAdapter();
				processListAdapter.addItem((ProcessBean) msg.obj);
				processListAdapter.notifyDataSetChanged();
				// Any added item means the adapter count is above zero, so this branch hides the
				// empty message, and setNullMsgShow also hides the progress view.
				if (processListAdapter.getCount() > 0) {
					processHolder.setNullMsgShow(false);
				} else {
					processHolder.setNullMsgShow(true);
				}
				break;

			case 1:
				// a loaded app is added to the app store page
				final PageHolderApp appStoreHolder = (PageHolderApp) getPageHolder(PAGE_APP_STORE_INDEX);
				final AppListAdapter appStoreListAdapter = appStoreHolder.getAdapter();
				AppInfo appInfo = (AppInfo) msg.obj;
				appStoreListAdapter.addItem(appInfo);
				appStoreListAdapter.notifyDataSetChanged();
				appStoreHolder.ll_app_list.stopLoadMore();
				appStoreHolder.rl_progress.setVisibility(View.GONE);
				break;

			case MSG_REFRESH_PAGE_PROCESS_FINISH:
				final PageHolderProcess holder = (PageHolderProcess) getPageHolder(PAGE_APP_INDEX);
				holder.refreshBottomBtn();

				processListAdapter = holder.getAdapter();
				// With no processes found, the empty message stays shown and
				// findCounter.onFindNull is called; otherwise the checked count and size are
				// re-sent to the listener.
				if (processListAdapter.getCount() > 0) {
					processListAdapter.sendCheckedItemsCountAndSize();
					holder.setNullMsgShow(false);
				} else {
					holder.setNullMsgShow(true);
					findCounter.onFindNull();
				}
				break;
			case MSG_FORCESTOP_PROCESS_ITEM:
				final PageHolderProcess holder2 = (PageHolderProcess) getPageHolder(PAGE_APP_INDEX);
				processListAdapter = holder2.getAdapter();
				processListAdapter.removeItem((ProcessBean) msg.obj);
				processListAdapter.notifyDataSetChanged();
				break;

			case MSG_FORCESTOP_PROCESS_FINISH:
				final PageHolderProcess holder3 = (PageHolderProcess) getPageHolder(PAGE_APP_INDEX);
				holder3.hideBottomBtn();
				holder3.cleanFinishAlert();
				// msg.obj must be a Long, or the cast throws.
				findCounter.onSpeedupFinish((Long) msg.obj);
				Toast.makeText(mContext, "加速完成", Toast.LENGTH_SHORT).show();
				break;

			case MSG_REFRESH_PAGE_APP_STORE:
				final PageHolderApp holderAppStore = (PageHolderApp) getPageHolder(PAGE_APP_STORE_INDEX);
				holderAppStore.ll_app_list.stopLoadMore();
				// Going through String.valueOf accepts either an Integer or a String in msg.obj; a
				// null obj becomes "null" and the parse throws NumberFormatException.
				int stopType = Integer.parseInt(String.valueOf(msg.obj));

				// 1 ends loading with stopLoadFinish, 4 only shows a toast, and any other value
				// calls stopLoadException.
				if (stopType == 1) {
					holderAppStore.ll_app_list.stopLoadFinish();
				} else if (stopType == 4) {
					ToastUtils.showShortToast(mContext, "未找到相关内容！");
				} else {
					holderAppStore.ll_app_list.stopLoadException();
				}
				// With nothing loaded, the progress view gives way to the empty message, and
				// clicking that message runs refuce.
				if (holderAppStore.getAdapter().isEmpty()) {
					holderAppStore.rl_progress.setVisibility(View.GONE);
					holderAppStore.rl_null_msg.setVisibility(View.VISIBLE);
				}
				break;

			case MSG_REFRESH_PAGE_APP_STORE_SEARCH:
				final PageHolderApp holderAppStore2 = (PageHolderApp) getPageHolder(PAGE_APP_STORE_INDEX);
				final AppListAdapter appStoreAdapter2 = holderAppStore2.getAdapter();

				AppInfo info = (AppInfo) msg.obj;
				// Search results go through addSearchItem rather than addItem, kept apart from the
				// paged list.
				appStoreAdapter2.addSearchItem(info);
				appStoreAdapter2.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Common type that lets pageHolderArray hold both page holders; callers cast back to the
	 * concrete type by index.
	 */
	public class PageHolderFather {
	}

	public class PageHolderApp extends PageHolderFather {

		@ViewInject(R.id.ll_app_list)
		public PushListView ll_app_list;
		@ViewInject(R.id.rl_progress)
		public RelativeLayout rl_progress;
		@ViewInject(R.id.rl_null_msg)
		public RelativeLayout rl_null_msg;
		@ViewInject(R.id.et_search)
		public EditText et_search;
		@ViewInject(R.id.btn_search)
		public Button btn_search;
		@ViewInject(R.id.iv_search_cancel)
		public ImageView iv_search_cancel;

		@ViewInject(R.id.ll_search)
		public LinearLayout ll_search;

		private AppListAdapter appListAdapter;

		public void init() {

			et_search.clearFocus();

			et_search.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Touching a focusable search box calls PushLinearLayout.closeTopMenu;
					// returning false leaves the touch to the EditText.
					if (et_search.isFocusable()) {
						PushLinearLayout.closeTopMenu();
					}
					return false;
				}
			});
			appListAdapter = new AppListAdapter(mContext, ll_app_list);
			ll_app_list.setAdapter(appListAdapter);
			// setPullLoadEnableFirst(true) is set here and again in refuce, when the empty message
			// is clicked.
			ll_app_list.setPullLoadEnableFirst(true);
			ll_app_list.setFastScrollEnabled(true);
			ll_app_list.setXListViewListener(new PushListView.IXListViewListener() {
				@Override
				public void onLoadMore() {
					AppListAdapter appStoreAdapter = ((PageHolderApp) getPageHolder(PAGE_APP_STORE_INDEX)).getAdapter();

					int size = appStoreAdapter.getAllItems().size();

					// The next page starts one past the items already held, e.g. 20 loaded items
					// request start=21 with count=20.
					int start = size + 1;

					ShowAppStoreAction showAppStoreAction = new ShowAppStoreAction(mContext, mHandler, appStoreAdapter, "http://apk.appstore.example/app?start=" + start
							+ "&count=20&uid=" + StasticManager.userID + "&cid=3005&aid=202&vid=1", false, null);

					appStoreHandler.addDelayAction(showAppStoreAction);
				}
			});
			if (btn_search != null) {
				// The search button starts disabled and is enabled only while the box holds text;
				// both checks allow the layout to lack the button.
				btn_search.setEnabled(false);
			}
			et_search.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					if (s.length() > 0) {
						iv_search_cancel.setVisibility(View.VISIBLE);
						// While text is present the adapter is filtered and pull-to-load is turned
						// off, so paging doesn't mix new pages into search results; clearing the
						// text undoes both.
						appListAdapter.search(s.toString());
						ll_app_list.setPullLoadEnable(false);
						if (btn_search != null) {
							btn_search.setEnabled(true);
						}
						final int resultSize = appListAdapter.getCount();
					} else {
						iv_search_cancel.setVisibility(View.GONE);
						appListAdapter.clearSearch();
						ll_app_list.setPullLoadEnable(true);
						if (btn_search != null) {
							btn_search.setEnabled(false);
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					// Do nothing.
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Do nothing.
				}
			});
			et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Returns true only when a search was queued; with no network it shows a toast
					// and returns false.
					if (!NetworkUtils.isConnected(mContext)) {
						ToastUtils.showShortToast(mContext, "当前网络不可用，请检查网络设置。");
					} else {
						AppListAdapter appStoreAdapter = ((PageHolderApp) getPageHolder(PAGE_APP_STORE_INDEX)).getAdapter();
						ShowAppStoreAction showAppStoreAction = new ShowAppStoreAction(mContext, mHandler, appStoreAdapter,
								"http://apk.appstore.example/app?s=" + Uri.encode(et_search.getText().toString()), false, et_search.getText().toString());

						appStoreHandler.addDelayAction(showAppStoreAction);
						return true;
					}
					return false;
				}
			});

			et_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						// The search bar's background swaps between two drawables as the box gains
						// or loses focus.
						ll_search.setBackgroundResource(R.drawable.secrch_bg);
					} else {
						ll_search.setBackgroundResource(R.drawable.sosuo_bg);
					}

				}
			});
		}

		/**
		 * Same request as the keyboard action above, started from the search button.
		 */
		@OnClick(R.id.btn_search)
		public void search(View view) {
			if (!NetworkUtils.isConnected(mContext)) {

				ToastUtils.showShortToast(mContext, "当前网络不可用，请检查网络设置。");
			} else {
				AppListAdapter appStoreAdapter = ((PageHolderApp) getPageHolder(PAGE_APP_STORE_INDEX)).getAdapter();

				ShowAppStoreAction showAppStoreAction = new ShowAppStoreAction(mContext, mHandler, appStoreAdapter, "http://apk.appstore.example/app?s="
						+ Uri.encode(et_search.getText().toString()), false, et_search.getText().toString());

				appStoreHandler.addDelayAction(showAppStoreAction);
			}
		}

		@OnClick(R.id.iv_search_cancel)
		public void cancel_search(View view) {
			// Emptying the text fires onTextChanged with length 0, which clears the search and
			// restores pull-to-load.
			et_search.setText("");
		}

		public AppListAdapter getAdapter() {
			return appListAdapter;
		}

		@OnClick(R.id.rl_null_msg)
		public void refuce(View v) {
			// Only resets the views: it hides the empty message, shows progress and re-enables
			// first pull-load, and queues no action itself.
			ll_app_list.setPullLoadEnableFirst(true);
			rl_null_msg.setVisibility(View.GONE);
			rl_progress.setVisibility(View.VISIBLE);
		}

	}

	public class PageHolderProcess extends PageHolderFather {

		@ViewInject(R.id.ll_app_list)
		public ListView ll_app_list;
		@ViewInject(R.id.rl_null_msg)
		public RelativeLayout ll_null_msg;
		@ViewInject(R.id.rl_progress)
		public RelativeLayout rl_progress;
		@ViewInject(R.id.ll_bottom)
		public LinearLayout ll_bottom;
		@ViewInject(R.id.btn_clean_all)
		public Button btn_clean_all;
		@ViewInject(R.id.iv_null_msg2)
		public ImageView iv_null_msg2;
		@ViewInject(R.id.tv_null_msg1)
		public TextView tv_null_msg1;

		private ProcessListAdapter processListAdapter;

		public void init() {
			// The adapter gets mHandler, findCounter and the empty-message view.
			processListAdapter = new ProcessListAdapter(mContext, mHandler, findCounter, ll_null_msg);
			ll_app_list.setAdapter(processListAdapter);
			processListAdapter.setOnItemStateChange(new ProcessListAdapter.OnItemStateChange() {
				@Override
				public void onCheckedCollectionChanged(int count, long totalSize) {
					// A positive count shows the bottom bar with a count label, zero hides it, and
					// a negative count changes nothing.
					if (count > 0) {
						ll_bottom.setVisibility(View.VISIBLE);
						btn_clean_all.setText(mContext.getResources().getString(R.string.clear_with_count, count));
					} else if (count == 0) {
						ll_bottom.setVisibility(View.GONE);
					}
				}
			});
			PackageChangedReceiver.addAppRemovedListener(new AppChangedListener() {
				@Override
				public void onAppRemoved(String packageName) {
					// A removed package drops out of the list, and the checked count and size are
					// re-sent, so the bottom bar shows the new selection.
					processListAdapter.removeItem(packageName);
					processListAdapter.notifyDataSetChanged();
					processListAdapter.sendCheckedItemsCountAndSize();
				}

				@Override
				public void onAppAdded(String packageName) {
				}

				@Override
				public void onAppChanged(String packageName) {
				}
			});
		}

		public ProcessListAdapter getAdapter() {
			return processListAdapter;
		}

		@OnClick(R.id.btn_clean_all)
		public void cleanAll_onClick(View view) {
			hideBottomBtn();
			// Force-stops only the checked items, on the same queue as the find action; the action
			// reports each stopped item and the end through MSG_FORCESTOP_PROCESS_ITEM and
			// MSG_FORCESTOP_PROCESS_FINISH.
			processHandler.addDelayAction(new ForceStopAppsAction(mContext, mHandler, processListAdapter.getAllCheckedItems()));
			// Records the time of this clean in preferences under the key shown.
			SharedPrefreUtils.putLong(mContext, "setting_list_find_process_time_intervel", System.currentTimeMillis());
		}

		public void setNullMsgShow(boolean show) {
			if (show) {
				ll_null_msg.setVisibility(View.VISIBLE);
			} else {
				ll_null_msg.setVisibility(View.GONE);
			}
			// Any call, whether showing or hiding the empty message, also hides the progress view
			// if it is still visible.
			if (rl_progress != null && rl_progress.getVisibility() == View.VISIBLE) {
				rl_progress.setVisibility(View.GONE);
			}
		}

		public void hideBottomBtn() {
			if (ll_bottom != null && ll_bottom.getVisibility() == View.VISIBLE) {
				ll_bottom.setVisibility(View.GONE);
			}
		}

		public void cleanFinishAlert() {
			// After a force-stop, the empty message's text becomes the phone_speed_up_good string.
			tv_null_msg1.setText(mContext.getString(R.string.phone_speed_up_good));
		}

		public void refreshBottomBtn() {
			// Sets visibility twice in a row; the view ends in the same state it started in.
			if (ll_bottom.getVisibility() == View.VISIBLE) {
				ll_bottom.setVisibility(View.GONE);
				ll_bottom.setVisibility(View.VISIBLE);
			} else {
				ll_bottom.setVisibility(View.VISIBLE);
				ll_bottom.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Returns null for a page whose instantiateItem has not yet run.
	 */
	public PageHolderFather getPageHolder(int pageIndex) {
		return pageHolderArray[pageIndex];
	}
}
