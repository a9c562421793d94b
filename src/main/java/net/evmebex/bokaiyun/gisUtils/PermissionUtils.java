/*
 * Static helpers that check and request runtime permissions. They also split a request result into
 * granted and denied lists for a PermissionCallbacks implementation. The activity must forward its
 * own onRequestPermissionsResult arguments to onRequestPermissionsResult here.
 */
package net.evmebex.bokaiyun.gisUtils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 天地图页面的权限工具: 检查, 申请, 以及把系统的申请结果分发给 PermissionCallbacks
 */
public class PermissionUtils {

    /**
     * True only when every listed permission is granted; with no permissions passed it returns
     * true.
     */
    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity activity, int requestCode, String... perms) {
        ActivityCompat.requestPermissions(activity, perms, requestCode);
    }

    /**
     * 有被授予的权限时回调 onPermissionsAllGranted(全部授予时第三个参数为 true),
     * 有被拒绝的权限时回调 onPermissionsDenied
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults,
                                                  PermissionCallbacks callbacks) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        // Stops at the shorter array. An empty result, as with a cancelled request, leaves both
        // lists empty and calls neither callback.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            } else {
                denied.add(permissions[i]);
            }
        }
        if (!granted.isEmpty()) {
            // Example: with two permissions requested, one granted and one denied, this gets the
            // granted one with false, then onPermissionsDenied gets the other.
            callbacks.onPermissionsAllGranted(requestCode, granted, denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            callbacks.onPermissionsDenied(requestCode, denied);
        }
    }

    public interface PermissionCallbacks {
        void onPermissionsAllGranted(int requestCode, List<String> perms, boolean isAllGranted);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }
}
