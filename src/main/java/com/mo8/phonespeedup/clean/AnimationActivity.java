/*
 * Plays a short animation over the launcher icon that started this activity, runs a memory clean
 * while it plays, then shows a toast with the result and closes. onCreate positions the shortcut
 * view from the intent's source bounds. It then plays the entry animation, starts a second
 * animation at 290 ms and the clean at 1500 ms. The clean reports back through mHandler, whose
 * message ends in onFinish. onFinish and onPause both go through cleanAnim, which plays the
 * closing animation and finishes the activity 300 ms later.
 */
package com.mo8.phonespeedup.clean;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mo8.andashi.utils.AlarmManagerUtils;
import com.mo8.andashi.utils.DipAndPxUtils;
import com.mo8.andashi.utils.FormatUtils;
import com.mo8.andashi.utils.action.DelayActionHandler;
import com.mo8.andashi.view.ToastUtils;
import com.mo8.phonespeedup.R;
import com.mo8.phonespeedup.actions.AutoCleanAppsAction;

import java.lang.reflect.Field;

public class AnimationActivity extends Activity{
	private static final String TAG="AnimationActivity";
	private RelativeLayout mShortcut,mRelativeLayout;
	private ImageView mShortcutView;
	private Rect rect;
	private Direction direction;
	private int mWidth;
	/**旋转结束*/
	private static final int MESSAGE_ROTATE_FINISHED = 0;
    /**更新宽度*/
	private static final int MESSAGE_UPDATE_WIDTH = 1;
	 private enum Direction {
		  RIGHT,LEFT
		 }
	// 清理任务的Cleaner
	private final DelayActionHandler cleanOneAppHandler = new DelayActionHandler();
	 
	/**
	 * Receives the clean result, reading arg1 as the freed memory size and arg2 as the speed-up
	 * percentage; a size of zero or less shows the "phone already at best state" text instead.
	 */
	Handler mHandler=new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int sizeMemory=msg.arg1;
			int sizeProgress=msg.arg2;
			if(sizeMemory>0){
				onFinish("释放内存"+FormatUtils.formatFileSize(sizeMemory)+"，速度提升" +sizeProgress + "%");
			}else{
				onFinish("手机已达最佳状态");
			}
		}
	};
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_animation);	
		Log.e("", "onCreate");
		Intent intent=getIntent();
		// Without an intent or its source bounds there is nothing to place the animation on, so
		// the activity closes at once.
		if(intent==null){
			finish();
		}else{
			rect=intent.getSourceBounds();
			if(rect==null){
				finish();
			}else{
				mRelativeLayout=(RelativeLayout)this.findViewById(R.id.framelayout);
				mShortcut=(RelativeLayout)this.findViewById(R.id.shortcut);
				mShortcutView=(ImageView)this.findViewById(R.id.iv);
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mShortcut.getLayoutParams();
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		        // Margins are relative to the window, so the status bar height is subtracted from
		        // the screen-based bounds; e.g. rect.top 300, 40 dp as 80 px and a 50 px status
		        // bar give 300-20-50=230.
		        layoutParams.topMargin = rect.top-DipAndPxUtils.dip2px(this,40)/4-getStatusBarHeight();
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		        layoutParams.leftMargin =(int)(rect.exactCenterX()-DipAndPxUtils.dip2px(this,40));
		        mRelativeLayout.updateViewLayout(mShortcut, layoutParams);
		        new Handler().postDelayed(new Runnable(){   
		    	    @Override  
		    	    public void run() {  
		    	    	runClean();
		    	    }
		    	}, 1500L);

		        new Handler().postDelayed(new Runnable(){   
		    	    @Override  
		    	    public void run() {  
		    	    	startAnim(R.anim.anim_shortcut);
		    	    }
		    	}, 290L);
		        mShortcut.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_shortcut_in));
			}
		}
	}
    
	private void runClean(){
		// The clean action is given mHandler so that its result can reach onFinish.
		AlarmManagerUtils.startMo8MemoryService(this);
		cleanOneAppHandler.addDelayAction(new AutoCleanAppsAction(this,mHandler));
	}

    /**
     * Reads the platform's internal status bar dimension by reflection; any failure is printed and
     * leaves the result at 0, so the top margin is then not reduced.
     */
    private int getStatusBarHeight(){
        int result = 0;
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = (Integer)field.get(o);
            result = getResources().getDimensionPixelSize(x);
        } catch(Exception e1){
            e1.printStackTrace();
        }
        return result;
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		cleanAnim();
	}

	/**
     * 动画结束
     */
    public void onFinish(String info) {
        ToastUtils.showToastClean(this, info+" ");
        cleanAnim();
    }
	
    private void startAnim(int resId){
		mShortcut.startAnimation(AnimationUtils.loadAnimation(this, resId));
    }
    
    /**
     * Clears the running animation so the closing one replaces it, and the 300 ms delay lets it
     * play before finish.
     */
    private void cleanAnim(){
    	mShortcut.clearAnimation();
    	mShortcut.startAnimation(AnimationUtils.loadAnimation(this, R.anim.anim_shortcut_done));
    	new Handler().postDelayed(new Runnable(){   
    	    @Override  
    	    public void run() {  
    	    	//直接finish这个界面
    	    	finish();
    	    }
    	}, 300L);
    }
}
