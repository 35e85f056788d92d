/*
 * Shows a feedback form above a list of the five most recently updated feedback entries stored in
 * the local database, and posts new feedback to a server. onCreate restores the saved draft and
 * contact text from shared preferences, fills the list through syncDbData, and asks the statistics
 * manager for a token, which the callback stores under "token". onSubmit needs that token and a
 * stored user ID. When the server answers "true", it saves the entry locally and reloads the list.
 * onStop writes the draft back, and the doSubmitting flag blocks a second submission while one is
 * in flight.
 */
package com.mo8.phonespeedup;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnFocusChange;
import com.mo8.andashi.rest.entites.FeedBack;
import com.mo8.andashi.rest.svc.DataSyncSvc;
import com.mo8.andashi.utils.NetworkUtils;
import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.andashi.view.ToastUtils;
import com.mo8.stat.AnLog;
import com.mo8.stat.SocketCallback;
import com.mo8.stat.StasticEnviroment;
import com.mo8.stat.StasticManager;

import java.util.List;
import java.util.Map;

@ContentView(R.layout.activity_feedback)
public class FeedBackActivity extends Activity {

	@ViewInject(R.id.lv_feedback)
	private ListView lv_feedback;
	@ViewInject(R.id.btn_feedback_submit)
	private Button btn_feedback_submit;

	@ViewInject(R.id.editText2)
	private EditText et_QQ;
	@ViewInject(R.id.editText1)
	private EditText et_feedback;
	@ViewInject(R.id.iv_shadow)
	private ImageView iv_shadow;

	private FeedBackAdapter adapter;
	private DbUtils dbUtils;

	public static final String new_feed_back_count = "new_feed_back_count";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before content is set. ViewUtils.inject then sets
		// the layout from @ContentView and fills the @ViewInject fields, so every field use below
		// depends on this order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewUtils.inject(this);
		//获取保存的feedback
		et_feedback.setText(SharedPrefreUtils.getString(this, "feedback"));
		// Places the cursor at the end of the restored draft, using the length of the same stored
		// value that was just put into the field.
		et_feedback.setSelection(SharedPrefreUtils.getString(this, "feedback").length());
		et_QQ.setText(SharedPrefreUtils.getString(this, "feed_qq"));
		adapter = new FeedBackAdapter(getApplicationContext());

		dbUtils = DbHelper.getDbUtils(this);
		lv_feedback.setAdapter(adapter);

		// Needs both adapter and dbUtils assigned first, which is why it runs after them.
		syncDbData();

		/**核心启动数据**/
		if (StasticManager.getStasticManager(this).isNewUser()) {
			// For a new user the user ID call comes before the token refresh. onSubmit later reads
			// User_ID from the manager's store and refuses to submit while it is 0.
			StasticManager.getStasticManager(this).getUserID();
		}
		StasticManager.getStasticManager(this).refreshToken(StasticEnviroment.Unins_AppID, StasticEnviroment.Unins_verID, new SocketCallback() {

			@Override
			public void socketReceive(Map<String, Object> result) {
				Object cmd = result.get("Command");
				try {
					// Only replies whose Command parses to COMMAND_TOKEN are handled. A missing or
					// non-numeric command, or a token that is not a Long, throws into the empty
					// catch and leaves any stored token unchanged.
					if (Integer.parseInt(String.valueOf(cmd)) == StasticEnviroment.COMMAND_TOKEN) {
						long token = (Long) result.get("token");
						AnLog.e(getClass(), "----------------------------------------- token received");
						// A zero token is never stored, so onSubmit's default of 0 keeps meaning
						// that no token has arrived.
						if (token != 0) {
							SharedPrefreUtils.putLong(FeedBackActivity.this, "token", token);
						}

					}
				} catch (Exception e) {

				}
			}

			@Override
			public void socketDisconnect() {
			}

			@Override
			public void socketConnected() {
			}
		});

	}

	/**
	 * Reloads the list with the five newest entries, sorted by updateTimeStamp descending. The
	 * adapter is cleared first so that repeated calls do not duplicate rows. The shadow image
	 * shows only when at least one entry exists. A DbException leaves the list as it was.
	 */
	private void syncDbData() {
		try {
			List<FeedBack> feedBackList = dbUtils.findAll(Selector.from(
					FeedBack.class).orderBy("updateTimeStamp", true).limit(5));

			adapter.clearAll();
			adapter.addAll(feedBackList);

			if (adapter.getCount() > 0) {
				iv_shadow.setVisibility(View.VISIBLE);
			} else {
				iv_shadow.setVisibility(View.INVISIBLE);
			}
			adapter.notifyDataSetChanged();

		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set at the start of onSubmit and cleared on every exit path: empty content, missing
	 * credentials, no network, and both HTTP callbacks.
	 */
	private boolean doSubmitting = false;

	@OnClick(R.id.btn_feedback_submit)
	public void onSubmit(View view) {
		hideSoftKeyboard();
		// 防止重复提交
		if (doSubmitting)
			return;
		doSubmitting = true;

		// Empty content is rejected before the network is checked, so no request is built for it.
		if (et_feedback.getText().length() == 0) {
			ToastUtils.showShortToast(this, "您还没填写反馈的问题哦。");
			doSubmitting = false;
			return;
		}
		if (NetworkUtils.isConnected(this)) {
			long token = SharedPrefreUtils.getLong(this, "token", 0);
			final long userId = StasticManager.getStasticManager(this).stasticStore.getLong("User_ID", 0);

			AnLog.e(getClass(), (token != 0 ? "token set" : "no token") + " ------------------------------------------- " + userId);
			// Both values must be nonzero. Otherwise the user gets a toast and no request is sent.
			if (userId == 0 || token == 0) {
				ToastUtils.showShortToast(this, " 提交失败, 请稍后!");
				doSubmitting = false;
				return;
			}
			// The button stays disabled and relabelled until one of the callbacks restores it.
			btn_feedback_submit.setText(R.string.submiting);
			btn_feedback_submit.setEnabled(false);
			// Built as the user's own entry rather than a reply. It reaches the database only
			// after the server accepts it.
			final FeedBack feedBack = new FeedBack();
			feedBack.setReply(false);
			feedBack.setContent(et_feedback.getText().toString());
			// 5000 is the connection timeout in milliseconds.
			HttpUtils httpUtils = new HttpUtils(5000);
			RequestParams params = new RequestParams();

			params.addBodyParameter("user_id", userId + "");
			params.addBodyParameter("app_id", "202");
			params.addBodyParameter("ver_id", "1");
			params.addBodyParameter("channel_id", "3005");
			params.addBodyParameter("token", token + "");
			params.addBodyParameter("content", feedBack.getContent());
			params.addBodyParameter("qq", et_QQ.getText().toString());
			String url = "https://service.example/feedback/add/";

			httpUtils.send(HttpRequest.HttpMethod.POST, url, params,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							AnLog.e(
									getClass(),
									"----------------------------------------- responseInfo  "
											+ responseInfo.result);

							// Newlines are stripped, so a body of "true\n" counts as success. Any
							// other body, compared case-insensitively, is a failure.
							String result = responseInfo.result.replace("\n", "");
							if ("true".equalsIgnoreCase(result)) {

								try {
									// A save failure is only printed. The list is still reloaded
									// and the form still cleared.
									dbUtils.save(feedBack);
								} catch (DbException e) {
									e.printStackTrace();
								}
								syncDbData();
								ToastUtils.showShortToast(FeedBackActivity.this,
										" 提交成功，感谢您的反馈。");
								et_feedback.setText("");
								et_QQ.setText(""); 
							} else {
								ToastUtils.showShortToast(FeedBackActivity.this,
										" 提交失败!");
							}
							doSubmitting = false;
							btn_feedback_submit.setText(R.string.submit);
							btn_feedback_submit.setEnabled(true);
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							ToastUtils.showShortToast(FeedBackActivity.this,
									" 提交失败。");
							doSubmitting = false;
							btn_feedback_submit.setText(R.string.submit);
							btn_feedback_submit.setEnabled(true);
						}
					});
		} else {
			ToastUtils.showShortToast(FeedBackActivity.this,
					"  请连接到网络再提交反馈。");
			// The button was not yet disabled on this path, so only the flag needs resetting.
			doSubmitting = false;
		}
	}

	@OnClick(R.id.iv_back)
	public void onBack(View view) {
		hideSoftKeyboard();
		finish();
		overridePendingTransition(R.anim.tips_right_in, R.anim.tips_right_out);
	}


	@Override
	public void onBackPressed() {
		hideSoftKeyboard();
		finish();
		overridePendingTransition(R.anim.tips_right_in, R.anim.tips_right_out);
	}

	@Override
	protected void onResume() {
		super.onResume();
		DataSyncSvc.restoreNewFeedBackCount(this);

	}

	/******************
	 * 获得焦点时隐藏提示文字，失去焦点时重新显示
	 **********************/
	@OnFocusChange(R.id.editText1)
	public void quitTextCursor1(View view, boolean hasFocus) {
		// The hint is cleared while the field has focus and restored from the string resource when
		// focus leaves. The contact field below follows the same rule.
		if (hasFocus) {
			et_feedback.setHint("");
		} else {
			et_feedback.setHint(R.string.said_to_mo8);

		}
	}

	@OnFocusChange(R.id.editText2)
	public void quitTextCursor2(View view, boolean hasFocus) {
		if (hasFocus) {
			et_QQ.setHint("");
		} else {
			et_QQ.setHint(R.string.contacts);

		}
	}

	@Override
	public void onStop() {
		// Stores the current text of both fields, or an empty string for an empty field, so
		// onCreate restores exactly what was left. An empty field overwrites any older saved
		// draft.
		super.onStop();
		// 保存feedback到SP中
		if (et_feedback.getText().length() != 0) {
			SharedPrefreUtils.putString(this, "feedback", et_feedback.getText().toString());
		} else
			SharedPrefreUtils.putString(this, "feedback", "");

		if (et_QQ.getText().length() != 0) {
			SharedPrefreUtils.putString(this, "feed_qq", et_QQ.getText().toString());
		} else
			SharedPrefreUtils.putString(this, "feed_qq", "");
	}

	// 隐藏软键盘
	protected void hideSoftKeyboard() {
		// Shared by submit and both back paths, so the keyboard is dismissed before the screen
		// closes.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		// With no view holding focus there is no keyboard to hide.
		if (focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

	}

}
