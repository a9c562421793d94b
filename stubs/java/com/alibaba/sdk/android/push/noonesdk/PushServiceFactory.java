// Stand-in for the Alibaba Cloud push SDK's PushServiceFactory: set up once, then hands out the
// one CloudPushService.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;

public class PushServiceFactory {

    private static final CloudPushService SERVICE = new CloudPushService();

    public static void init(Context context) {
        SERVICE.setInitialized();
    }

    public static CloudPushService getCloudPushService() {
        return SERVICE;
    }
}
