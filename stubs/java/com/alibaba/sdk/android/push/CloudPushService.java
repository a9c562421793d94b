// Stand-in for the Alibaba Cloud push SDK's CloudPushService. There is no push server: the
// service keeps the bound account, the bound tags and the push channel state ("on" at first) in
// memory and answers every call on the main thread, as the SDK answers asynchronously. Calls
// fail until PushServiceFactory.init has run.
package com.alibaba.sdk.android.push;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class CloudPushService {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean initialized;
    private boolean channelOn = true;
    private String account;
    private final Set<String> tags = new LinkedHashSet<>();

    public CloudPushService() {
    }

    /** Called by PushServiceFactory.init. */
    public void setInitialized() {
        initialized = true;
    }

    public void bindAccount(String account, CommonCallback callback) {
        if (check(callback) && !isBlank(account, callback, "account")) {
            this.account = account;
            succeed(callback);
        }
    }

    /** target: 1 device, 2 account, 3 alias. */
    public void bindTag(int target, String[] tags, String alias, CommonCallback callback) {
        if (!check(callback)) {
            return;
        }
        if (target < 1 || target > 3 || tags == null || tags.length == 0) {
            fail(callback, "-2", "invalid target or empty tags");
            return;
        }
        for (String tag : tags) {
            if (isBlank(tag, callback, "tag")) {
                return;
            }
        }
        this.tags.addAll(Arrays.asList(tags));
        succeed(callback);
    }

    public void turnOnPushChannel(CommonCallback callback) {
        if (check(callback)) {
            channelOn = true;
            succeed(callback);
        }
    }

    public void turnOffPushChannel(CommonCallback callback) {
        if (check(callback)) {
            channelOn = false;
            succeed(callback);
        }
    }

    /** Answers "on" or "off". */
    public void checkPushChannelStatus(final CommonCallback callback) {
        if (check(callback)) {
            final String status = channelOn ? "on" : "off";
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(status);
                }
            });
        }
    }

    public String getAccount() {
        return account;
    }

    public Set<String> getTags() {
        return tags;
    }

    private boolean check(CommonCallback callback) {
        if (!initialized) {
            fail(callback, "-1", "push service not initialized");
        }
        return initialized;
    }

    private boolean isBlank(String value, CommonCallback callback, String name) {
        if (value == null || value.trim().isEmpty()) {
            fail(callback, "-2", name + " is empty");
            return true;
        }
        return false;
    }

    private void succeed(final CommonCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess("success");
            }
        });
    }

    private void fail(final CommonCallback callback, final String code, final String message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailed(code, message);
            }
        });
    }
}
