/*
 * Guide screen: clicking the start button stores in preferences that the guide has been shown,
 * then opens MainActivity and closes itself.
 */
package net.evmebex.bokaiyun;

import android.content.Intent;
import android.view.View;

import net.evmebex.bokaiyun.base.BaseActivity;
import net.evmebex.bokaiyun.util.PrefUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;

/**
 * 引导页面: 点击按钮后记录已展示引导, 回到 MainActivity 继续进入登录或首页
 */
@ContentView(R.layout.activity_guide)
public class GuideActivity extends BaseActivity {

    /**
     * xUtils binds this private method to clicks on guide_start during the injection in
     * BaseActivity.onCreate.
     */
    @Event(R.id.guide_start)
    private void onClickStart(View v) {
        PrefUtils.setBoolean(this, "is_user_guide_showed", true);
        startActivity(new Intent(this, MainActivity.class));
        // finish removes the guide from the back stack, so pressing Back in MainActivity does not
        // return here.
        finish();
    }
}
