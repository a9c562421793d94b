/*
 * Application that keeps a static reference to itself and initializes xUtils at startup. Push SDK
 * setup is left to initSdk, which is meant to run once the user accepts the privacy policy.
 */
package net.evmebex.bokaiyun.base;

import android.app.Application;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import org.xutils.x;

public class MyApplication extends Application {

    private static MyApplication instance;

    /**
     * Returns null until onCreate has run.
     */
    public static MyApplication getIntance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // xUtils 在用户同意隐私政策之前就要用到
        x.Ext.init(this);
    }

    /**
     * 用户同意隐私政策后初始化第三方 SDK(推送)
     */
    public void initSdk() {
        PushServiceFactory.init(this);
    }
}
