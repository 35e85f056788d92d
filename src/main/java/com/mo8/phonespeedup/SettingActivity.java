/*
 * Shows a settings screen of on/off switches, each backed by a stored boolean under one of the key
 * constants below, plus a link to the improvement-plan page and a button that asks the launcher
 * for a home-screen shortcut. onCreate injects the views, then sets each switch from its stored
 * value. Each checked-change handler writes the new state back under the same key. Only the
 * float-window switch does more than store: it also starts or stops a memory service through
 * AlarmManagerUtils. Renaming a key string leaves values saved under the old name unreachable.
 */
package com.mo8.phonespeedup;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.mo8.andashi.utils.AlarmManagerUtils;
import com.mo8.andashi.utils.SharedPrefreUtils;
import com.mo8.andashi.view.SwitchView;
import com.mo8.phonespeedup.clean.AnimationActivity;

@ContentView(R.layout.activity_setting)
public class SettingActivity extends Activity {

    /** 允许数据更新-WIFI */
    public static final String SETTINGS_UPDATE_ON_WIFI = "settings_update_on_wifi";
    /** 允许数据更新-手机流量 */
    public static final String SETTINGS_UPDATE_ON_MOBILE = "settings_update_on_mobile";
    /** 加入用户体验改善计划 */
    public static final String SETTINGS_USER_IMPROVE_PLAN = "settings_user_improve_plan";
    /** 打开桌面悬浮窗*/
    public static final String SETTINGS_OPEN_FLOAT_WINDOW = "settings_open_float_window";
    /** 仅在桌面显示内存条 */
    public static final String SETTINGS_FLOAT_WINDOW_ONLY_DESKTOP_TIP = "settings_float_window_only_desktop_tip";
    /** 锁屏时清理手机内存 */
    public static final String SETTINGS_LOCK_AUTO_CLEAN_ON_KEYGUARD = "settings_lock_auto_clean_on_keyguard";
    /** 系统内存不足时自动清理进程 */
    public static final String SETTINGS_AUTO_CLEAN_ON_MEM_LOW = "settings_auto_clean_on_mem_low";

    /** 在指定时间间隔扫描进程*/
    public static final String SETTING_LIST_FIND_PROCESS_TIME_INTERVEL = "setting_list_find_process_time_intervel";

    /**
     * These view fields stay null until ViewUtils.inject runs in onCreate, so nothing may touch
     * them before that call.
     */
    @ViewInject(R.id.tv_user_plan)
    TextView tv_user_plan;

    @ViewInject(R.id.settings_update_on_wifi)
    SwitchView settings_update_on_wifi;

    @ViewInject(R.id.settings_update_on_mobile)
    SwitchView settings_update_on_mobile;

    @ViewInject(R.id.settings_user_improve_plan)
    SwitchView settings_user_improve_plan;

    @ViewInject(R.id.settings_open_float_window)
    SwitchView settings_open_float_window;

    @ViewInject(R.id.settings_float_window_only_desktop_tip)
    SwitchView settings_float_window_only_desktop_tip;

    @ViewInject(R.id.settings_lock_auto_clean_on_keyguard)
    SwitchView settings_lock_auto_clean_on_keyguard;

    @ViewInject(R.id.settings_auto_clean_on_mem_low)
    SwitchView settings_auto_clean_on_mem_low;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before any content view exists; ViewUtils.inject
        // sets the @ContentView layout, so swapping this line with the next makes Android throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ViewUtils.inject(this);

        // The label is underlined to look like a link; tapping it opens UserPlanActivity through
        // userPlan.
        tv_user_plan.setText(Html.fromHtml("<u>加入用户体验改善计划</u>"));
        // The third argument is the fallback when the key has never been saved: wifi, improvement
        // plan, float window, desktop-only tip and keyguard clean start on, while mobile data and
        // low-memory clean start off.
        settings_update_on_wifi.setChecked(SharedPrefreUtils.getBoolean(this, SETTINGS_UPDATE_ON_WIFI, true));
        settings_update_on_mobile.setChecked(SharedPrefreUtils.getBoolean(this, SETTINGS_UPDATE_ON_MOBILE, false));
        settings_user_improve_plan.setChecked(SharedPrefreUtils.getBoolean(this, SETTINGS_USER_IMPROVE_PLAN, true));
        settings_open_float_window.setChecked(SharedPrefreUtils.getBoolean(this,SETTINGS_OPEN_FLOAT_WINDOW,true));
        settings_float_window_only_desktop_tip.setChecked(SharedPrefreUtils.getBoolean(this,SETTINGS_FLOAT_WINDOW_ONLY_DESKTOP_TIP,true));
        settings_lock_auto_clean_on_keyguard.setChecked(SharedPrefreUtils.getBoolean(this,SETTINGS_LOCK_AUTO_CLEAN_ON_KEYGUARD,true));
        settings_auto_clean_on_mem_low.setChecked(SharedPrefreUtils.getBoolean(this,SETTINGS_AUTO_CLEAN_ON_MEM_LOW,false));
    }

    @OnClick(R.id.tv_user_plan)
    public void userPlan(View v){
        Intent intent = new Intent(this, UserPlanActivity.class);
        startActivity(intent);
        // The left-slide animation is applied right after startActivity; back and onBackPressed
        // use the mirrored right-slide pair after finish.
        overridePendingTransition(R.anim.tips_left_in,R.anim.tips_left_out);
    }

    @OnClick(R.id.layout_title_back)
    public void back(View v) {
        finish();
        overridePendingTransition(R.anim.tips_right_in,R.anim.tips_right_out);
    }

    @OnClick(R.id.tv_add_shortcut)
    public void addShortcut(View v){
        Intent addShortCut = new Intent();
        Intent animationIntent = new Intent();
        // The shortcut targets AnimationActivity in this package rather than the app's main
        // launcher activity.
        animationIntent.setComponent(new ComponentName(this.getPackageName(),AnimationActivity.class.getName()));
        // NEW_TASK is needed because the launcher starts this intent outside any task of the app,
        // and EXCLUDE_FROM_RECENTS keeps the resulting task out of the recents list.
        animationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        animationIntent.setAction(Intent.ACTION_MAIN);
        animationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        //创建一个Intent用于存放快捷方式的图标和意图
        addShortCut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.tool_icon));
        //将意图设置为快捷方式的跳转意图
        addShortCut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, animationIntent);
        addShortCut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_clean_name));

        // The broadcast goes to any launcher listening for this action; nothing reports back
        // whether a shortcut was actually created.
        addShortCut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        sendBroadcast(addShortCut);
    }

    @Override
    public void onBackPressed() {
        // Overridden instead of calling super so the back key plays the same right-slide exit as
        // the title-bar back button.
        finish();
        overridePendingTransition(R.anim.tips_right_in,R.anim.tips_right_out);
    }

    @OnCompoundButtonCheckedChange(R.id.settings_update_on_wifi)
    public void onSettings_update_on_wifi(CompoundButton v,boolean isChecked) {
        SharedPrefreUtils.putBoolean(this, SETTINGS_UPDATE_ON_WIFI,isChecked);
    }

    @OnCompoundButtonCheckedChange(R.id.settings_update_on_mobile)
    public void onSettings_update_on_mobile(CompoundButton v,boolean isChecked) {
        SharedPrefreUtils.putBoolean(this, SETTINGS_UPDATE_ON_MOBILE, isChecked);
    }

    @OnCompoundButtonCheckedChange(R.id.settings_user_improve_plan)
    public void onSettings_user_improve_plan(CompoundButton v,boolean isChecked) {
        SharedPrefreUtils.putBoolean(this, SETTINGS_USER_IMPROVE_PLAN, isChecked);
    }

    @OnCompoundButtonCheckedChange(R.id.settings_open_float_window)
    public void onSettings_open_float_window(CompoundButton v,boolean isChecked) {
        // The preference is saved first, then the memory service is started or stopped to match
        // the new state.
        SharedPrefreUtils.putBoolean(this, SETTINGS_OPEN_FLOAT_WINDOW, isChecked);
        if (isChecked) {
            AlarmManagerUtils.startMo8MemoryService(this);
        } else {
            AlarmManagerUtils.stopMo8MemoryService(this);
        }
    }

    @OnCompoundButtonCheckedChange(R.id.settings_float_window_only_desktop_tip)
    public void onSettings_float_window_only_desktop_tip(CompoundButton v,boolean isChecked) {
        SharedPrefreUtils.putBoolean(this, SETTINGS_FLOAT_WINDOW_ONLY_DESKTOP_TIP, isChecked);
    }

    @OnCompoundButtonCheckedChange(R.id.settings_lock_auto_clean_on_keyguard)
    public void onSettings_lock_auto_clean_on_keyguard(CompoundButton v,boolean isChecked) {
        SharedPrefreUtils.putBoolean(this, SETTINGS_LOCK_AUTO_CLEAN_ON_KEYGUARD,isChecked);
    }

    @OnCompoundButtonCheckedChange(R.id.settings_auto_clean_on_mem_low)
    public void onSettings_auto_clean_on_mem_low(CompoundButton v,boolean isChecked) {
        SharedPrefreUtils.putBoolean(this, SETTINGS_AUTO_CLEAN_ON_MEM_LOW,isChecked);
    }

}
