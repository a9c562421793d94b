/*
 * Counts down on a TextView. Each tick disables clicks and shows the remaining whole seconds,
 * using the English resource text or Chinese text according to ResourceUtils. When the countdown
 * finishes it restores the prompt string and re-enables clicks. Callers construct the timer and
 * then call start().
 */
package net.evmebex.bokaiyun.util;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

import net.evmebex.bokaiyun.R;
import net.evmebex.bokaiyun.base.MyApplication;
import net.evmebex.bokaiyun.internationalUtils.ResourceUtils;

public class CountDownTimerUtils extends CountDownTimer {

    private TextView mTextView;
    /**
     * Taken from MyApplication at construction, so the application instance must already exist.
     */
    private Context mContext = MyApplication.getIntance().getBaseContext();

    /**
     * @param textView          该跳时间控件
     * @param millisInFuture    总时长
     * @param countDownInterval 时间间隔
     */
    public CountDownTimerUtils(TextView textView, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.mTextView = textView;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        mTextView.setClickable(false);
        if ( ResourceUtils.needToGetEnRes(mContext)){
            // Integer division truncates the time, e.g. 59600 ms left shows 59s.
            mTextView.setText(mContext.getResources().getString(R.string.pager_verification_code_1)+" "+millisUntilFinished / 1000 + "s");
        }else{
            mTextView.setText(millisUntilFinished / 1000 + "秒后重新获取");
        }


    }

    @Override
    public void onFinish() {
        mTextView.setText(mContext.getResources().getString(R.string.pager_verification_code_2));
        mTextView.setClickable(true);
    }


}
