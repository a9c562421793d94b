/*
 * Checks whether each of three map apps is installed and hands a driving route to one of them.
 * Each open method builds that app's own URI and passes it to start, which sends an ACTION_VIEW
 * intent limited to the app's package. The origin is written only when its coordinates are not
 * both zero, so the app can begin at the device's position. Place names go through name for
 * encoding, and the caller's package name is sent as the source.
 */
package net.evmebex.bokaiyun.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * 调起百度/高德/腾讯地图导航. 起点经纬度为 0 时由地图 App 使用当前位置
 */
public class MapUtil {

    private static final String PN_BAIDU_MAP = "com.baidu.BaiduMap";
    private static final String PN_GAODE_MAP = "com.autonavi.minimap";
    private static final String PN_TENCENT_MAP = "com.tencent.map";

    public static boolean isBaiduMapInstalled(Context context) {
        return isInstalled(context, PN_BAIDU_MAP);
    }

    public static boolean isGdMapInstalled(Context context) {
        return isInstalled(context, PN_GAODE_MAP);
    }

    public static boolean isTencentMapInstalled(Context context) {
        return isInstalled(context, PN_TENCENT_MAP);
    }

    /**
     * Asks the package manager for the package's info; NameNotFoundException counts as not
     * installed, and any answer counts as installed.
     */
    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 百度地图驾车导航 (坐标为 wgs84)
     */
    public static void openBaiDuNavi(Context context, double srcLat, double srcLon, String srcName,
                                     double dstLat, double dstLon, String dstName) {
        StringBuilder uri = new StringBuilder("baidumap://map/direction?mode=driving&coord_type=wgs84");
        // The origin is left out only when both values are exactly 0; (0, 5) still sends an
        // origin.
        if (srcLat != 0 || srcLon != 0) {
            uri.append("&origin=latlng:").append(srcLat).append(",").append(srcLon)
                    .append("|name:").append(name(srcName));
        }
        // The destination is always written, e.g. 30.28, 120.16 named Plant gives
        // destination=latlng:30.28,120.16|name:Plant.
        uri.append("&destination=latlng:").append(dstLat).append(",").append(dstLon)
                .append("|name:").append(name(dstName))
                .append("&src=").append(context.getPackageName());
        start(context, PN_BAIDU_MAP, uri.toString());
    }

    /**
     * 高德地图路线规划 (dev=1: 坐标为 wgs84, 由高德转换)
     */
    public static void openGaoDeNavi(Context context, double srcLat, double srcLon, String srcName,
                                     double dstLat, double dstLon, String dstName) {
        StringBuilder uri = new StringBuilder("amapuri://route/plan/?sourceApplication=")
                .append(context.getPackageName());
        if (srcLat != 0 || srcLon != 0) {
            uri.append("&slat=").append(srcLat).append("&slon=").append(srcLon)
                    .append("&sname=").append(name(srcName));
        }
        uri.append("&dlat=").append(dstLat).append("&dlon=").append(dstLon)
                .append("&dname=").append(name(dstName))
                .append("&dev=1&t=0");
        start(context, PN_GAODE_MAP, uri.toString());
    }

    /**
     * 腾讯地图驾车路线规划
     */
    public static void openTencentMap(Context context, double srcLat, double srcLon, String srcName,
                                      double dstLat, double dstLon, String dstName) {
        StringBuilder uri = new StringBuilder("qqmap://map/routeplan?type=drive");
        if (srcLat != 0 || srcLon != 0) {
            uri.append("&from=").append(name(srcName))
                    .append("&fromcoord=").append(srcLat).append(",").append(srcLon);
        } else {
            // Unlike the other two builders, a missing origin is written out as
            // fromcoord=CurrentLocation instead of being left out.
            uri.append("&fromcoord=CurrentLocation");
        }
        uri.append("&to=").append(name(dstName))
                .append("&tocoord=").append(dstLat).append(",").append(dstLon)
                .append("&referer=").append(context.getPackageName());
        start(context, PN_TENCENT_MAP, uri.toString());
    }

    /**
     * Null gives an empty name, and other text is percent-encoded so it cannot break the query,
     * e.g. "Gate 2" becomes "Gate%202".
     */
    private static String name(String name) {
        return name == null ? "" : Uri.encode(name);
    }

    /**
     * setPackage limits the intent to that one app; if it is not installed, startActivity throws
     * ActivityNotFoundException, which is not caught here.
     */
    private static void start(Context context, String packageName, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.setPackage(packageName);
        context.startActivity(intent);
    }
}
