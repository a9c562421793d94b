/*
 * Shows a full-screen image, loaded with Glide from GlobalContants.SHARE_PHOTO_URL, together with
 * a skip area whose label counts down. Each onStart cancels any running MyCountDownTimer and
 * starts a new 3-second one that ticks every second; onDestroy cancels it.
 */
package net.evmebex.bokaiyun.activity;

import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.base.BaseActivity;
import net.evmebex.bokaiyun.global.GlobalContants;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_share_test)
public class ShareTestActivict extends BaseActivity {


    @ViewInject(R.id.iv_advertising)
    public ImageView imageView;
    @ViewInject(R.id.layout_skip)
    public LinearLayout layoutSkip;
    @ViewInject(R.id.tv_second)
    public TextView tvSecond;

    private MyCountDownTimer mc;

    private Handler handler = new Handler();


    @Override
    protected void onStart() {
        super.onStart();
        // Full-screen mode is applied on every start, before the image and skip area are made
        // visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        imageView.setVisibility(View.VISIBLE);
        layoutSkip.setVisibility(View.VISIBLE);

        //显示广告图片
        showShare();

        //开启定时器，记录跳过秒数
        if (mc != null)
            mc.cancel();
        // Any earlier timer was cancelled just above, so only one timer updates the label when
        // onStart runs again.
        mc = new MyCountDownTimer(3000, 1000);
        mc.start();


        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 3000);

    }


    //展示广告图片
    private void showShare() {
        Glide.with(this).load(GlobalContants.SHARE_PHOTO_URL).into(imageView);
    }


    //销毁时同时销毁定时器
    @Override
    protected void onDestroy() {
        if (mc != null)
            mc.cancel();
        super.onDestroy();
    }


    /**
     * An inner class, so it can update tvSecond and read the activity's resources.
     */
    class MyCountDownTimer extends CountDownTimer {
        /**
         * @param millisInFuture    倒计时总时长（毫秒）
         * @param countDownInterval 调用 onTick(long value) 方法的间隔（毫秒）
         */
        public MyCountDownTimer(long millisInFuture,
                                long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // After 3 seconds the count is replaced by the jump text.
            tvSecond.setText(getResources().getString(R.string.share_test_jump));
        }

        /**
         * Shows whole seconds left using integer division; for example, 2400 ms gives (2).
         */
        @Override
        public void onTick(long millisUntilFinished) {
            //设置文字显示方式
            tvSecond.setText(getResources().getString(R.string.share_test_count_down)
                    + "(" + (millisUntilFinished / 1000) + ")");
        }
    }
}
