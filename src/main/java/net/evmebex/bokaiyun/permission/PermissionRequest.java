/*
 * Requests fine location through the Activity Result API. request registers a callback under a
 * fixed key on the activity's registry and launches the permission contract at once. The Boolean
 * result goes to onSuccessful or onFailure.
 */
package net.evmebex.bokaiyun.permission;

import android.Manifest;
import android.app.Activity;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * 申请定位权限(谷歌地图页面使用). 已有权限时直接回调 onSuccessful;
 * 否则弹出系统申请框, 结果经 Activity 的 ActivityResultRegistry 回到 callback,
 * 页面本身不需要转发 onRequestPermissionsResult
 */
public class PermissionRequest {

    private final Activity activity;
    private final PermissionCallback callback;

    public PermissionRequest(Activity activity, PermissionCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * The activity must be a ComponentActivity, such as an AppCompatActivity, or the cast throws
     * ClassCastException. Registering on the registry without a lifecycle owner lets request run
     * at any time, not only before the activity starts.
     */
    public void request() {
        // 固定的 key: 再次 request 时替换上一次的登记, 登记随 Activity 一起销毁
        ActivityResultLauncher<String> launcher = ((ComponentActivity) activity).getActivityResultRegistry().register(
                "permission_request_location", new ActivityResultContracts.RequestPermission(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean granted) {
                        if (granted) {
                            callback.onSuccessful();
                        } else {
                            // Any denial, including one the system answers without showing a
                            // dialog, arrives as false.
                            callback.onFailure();
                        }
                    }
                });
        launcher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public interface PermissionCallback {
        void onSuccessful();

        void onFailure();
    }
}
