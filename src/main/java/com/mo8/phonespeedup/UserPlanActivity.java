/*
 * Shows a local HTML page inside a WebView, with the title-bar back button and the back key both
 * closing the screen with a right-slide animation.
 */
package com.mo8.phonespeedup;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

@ContentView(R.layout.activity_user_plan)
public class UserPlanActivity extends Activity{

    @ViewInject(R.id.web_plans)
    WebView web_plans;

    private WebSettings settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede ViewUtils.inject, which sets the @ContentView layout; requesting a window
        // feature after content exists throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ViewUtils.inject(this);

        settings = web_plans.getSettings();
        // JavaScript is switched on so scripts in the bundled page can run.
        settings.setJavaScriptEnabled(true);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        web_plans.loadUrl("file:///android_asset/plan/plan.html");
    }

    @OnClick(R.id.layout_title_back)
    public void back(View v) {
        finish();
        overridePendingTransition(R.anim.tips_right_in,R.anim.tips_right_out);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.tips_right_in,R.anim.tips_right_out);
    }

}
