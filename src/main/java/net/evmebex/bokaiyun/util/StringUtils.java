/*
 * Provides small string checks (digits, Chinese characters, mainland mobile numbers), the current
 * year, UTF-8 decoding of bytes, per-backend server and endpoint paths, and counts of devices by
 * status. The server and path getters, and both counters, read the "server_type" preference
 * through PrefUtils with "bokaiyun" as the default, and branch between a "bokaiyun" layout and a
 * "bokaiwulian" layout. The counters parse the shared JSON string in GlobalContants.deviceJSON.
 * They parse it as QueryDeviceInfo or as DeviceCreatDataInfo depending on that server type, so the
 * stored JSON must match the current type. The three-argument counter first narrows the list by a
 * search text.
 */
package net.evmebex.bokaiyun.util;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.sdk.android.ams.common.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evmebex.bokaiyun.base.BuildConfig;
import net.evmebex.bokaiyun.domain.DeviceCreatDataInfo;
import net.evmebex.bokaiyun.global.GlobalContants;
import net.evmebex.bokaiyun.internationalUtils.ServerUrlUtils;
import net.evmebex.bokaiyun.thingWorxClass.QueryDeviceInfo;

public class StringUtils {
    /**
     * Charset name used by toString; UTF-8 is always available on the platform, so decoding with
     * it does not fail for lack of the charset.
     */
    private static final String CHARSET_NAME = "UTF-8";
    private static final char SEPARATOR = '_';

    /**
     * 判断是否是纯数字
     */
    public static boolean isNumeric(String str) {
        // The star allows zero digits, so an empty string also counts as numeric. A null argument
        // throws from Pattern.matcher instead of returning false.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    public static boolean HasDigit(String content) {
        boolean flag = false;
        // matches() must cover the whole input, so the surrounding ".*" allow a digit anywhere:
        // "ab3c" gives true and "abc" gives false. The dot does not match line terminators, so a
        // digit is only found when the input is a single line.
        Pattern p = Pattern.compile(".*\\d+.*");
        Matcher m = p.matcher(content);
        if (m.matches())
            flag = true;
        return flag;
    }

    /**
     * 有没有汉字
     */
    public static boolean isContainChinese(String str) {
        // find() succeeds on the first character in the range U+4E00 to U+9FA5. One such character
        // among Latin text is enough, and an empty string gives false.
        Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
        Matcher m = p.matcher(str);
        if (m.find())
            return true;
        return false;
    }

    /**
     * 判断是否为手机号（大陆）
     */
    public static boolean checkPhone(String num) {
        // The input must be exactly 11 digits: a 1, then a digit from 3 to 9, then nine more. For
        // example, "13912345678" matches, while "12912345678" and a 12-digit number do not.
        Pattern p = Pattern.compile("^1[3456789]\\d{9}$");
        return p.matcher(num).matches();
    }

    /**
     * 获取当前年份
     */
    public static String getCurrentYear() {
        // Formats with the device's default time zone and locale, so the year follows local time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        return sdf.format(new Date());
    }

    public static String getAddFun(Context context) {
        // This selection is repeated in every getter below. A "bokaiyun" path has no version
        // segment, while the matching "bokaiwulian" path adds "/v1". Both are passed through
        // ServerUrlUtils.internationalServerUrl. Any other stored value returns the bare path
        // unchanged.
        String serverType = PrefUtils.getString(context, "server_type", "bokaiyun");
        if ("bokaiyun".equals(serverType)) {
            return ServerUrlUtils.internationalServerUrl(context, "/api/app/addFun");
        } else if ("bokaiwulian".equals(serverType)) {
            return ServerUrlUtils.internationalServerUrl(context, "/api/v1/app/addFun");
        }
        return "/api/app/addFun";
    }

    public static String getServe(Context context) {
        String serverType = PrefUtils.getString(context, "server_type", "bokaiyun");
        if ("bokaiyun".equals(serverType)) {
            return BuildConfig.APP_SERVER;
        } else if ("bokaiwulian".equals(serverType)) {
            return BuildConfig.BOKAIWULIAN_APP_SERVER;
        }
        // An unrecognised server type falls back to the "bokaiyun" server, like the default
        // preference.
        return BuildConfig.APP_SERVER;
    }

    public static String getApi(Context context) {
        String serverType = PrefUtils.getString(context, "server_type", "bokaiyun");
        if ("bokaiyun".equals(serverType)) {
            return ServerUrlUtils.internationalServerUrl(context, "/api/app/login");
        } else if ("bokaiwulian".equals(serverType)) {
            return ServerUrlUtils.internationalServerUrl(context, "/api/v1/app/login");
        }

        // Reached only for an unknown server type. This is the raw relative path, not the result
        // of internationalServerUrl.
        return "/api/app/login";
    }

    public static String getQueryDevice(Context context) {
        String serverType = PrefUtils.getString(context, "server_type", "bokaiyun");
        if ("bokaiyun".equals(serverType)) {
            return ServerUrlUtils.internationalServerUrl(context, "/api/app/queryDevice");
        } else if ("bokaiwulian".equals(serverType)) {
            return ServerUrlUtils.internationalServerUrl(context, "/api/v1/app/queryDevice");
        }

        return "/api/app/queryDevice";
    }

    public static String getDisplayDeviece(Context context) {
        String serverType = PrefUtils.getString(context, "server_type", "bokaiyun");
        if ("bokaiyun".equals(serverType)) {
            // "/page/..." paths follow the same selection as the "/api/..." getters. For
            // "bokaiwulian" the version goes after "page", as in "/page/v1/app/realTimeInfo".
            return ServerUrlUtils.internationalServerUrl(context, "/page/app/realTimeInfo");
        } else if ("bokaiwulian".equals(serverType)) {
            return ServerUrlUtils.internationalServerUrl(context, "/page/v1/app/realTimeInfo");
        }

        return "/page/app/realTimeInfo";
    }

    public static String getDisplayHistory(Context context) {
        String serverType = PrefUtils.getString(context, "server_type", "bokaiyun");
        if ("bokaiyun".equals(serverType)) {
            return ServerUrlUtils.internationalServerUrl(context, "/page/app/history");
        } else if ("bokaiwulian".equals(serverType)) {
            return ServerUrlUtils.internationalServerUrl(context, "/page/v1/app/history");
        }

        return "/page/app/history";
    }

    public static String getDisplayAlarm(Context context) {
        String serverType = PrefUtils.getString(context, "server_type", "bokaiyun");
        if ("bokaiyun".equals(serverType)) {
            return ServerUrlUtils.internationalServerUrl(context, "/page/app/alarm");
        } else if ("bokaiwulian".equals(serverType)) {
            return ServerUrlUtils.internationalServerUrl(context, "/page/v1/app/alarm");
        }

        return "/page/app/alarm";
    }

    public static String getDisplayControl(Context context) {
        String serverType = PrefUtils.getString(context, "server_type", "bokaiyun");
        if ("bokaiyun".equals(serverType)) {
            return ServerUrlUtils.internationalServerUrl(context, "/page/app/control");
        } else if ("bokaiwulian".equals(serverType)) {
            return ServerUrlUtils.internationalServerUrl(context, "/page/v1/app/control");
        }

        return "/page/app/control";
    }


    /**
     * 字节数组转换成为字符串
     */
    public static String toString(byte[] buff) {
        try {
            // A null array throws here, before the catch; the catch only handles an unsupported
            // charset.
            return new String(buff, CHARSET_NAME);
        } catch (UnsupportedEncodingException e) {
        }
        // Reached only if the charset lookup failed, so callers normally get a string.
        return null;
    }

    /**
     * @param status 状态
     */
    public static int getDeviceNumByStatus(Context context, String status) {
        // A null or empty status label returns 0 without reading preferences or JSON.
        if (status != null && !"".equals(status)) {
            try {
                // An empty stored JSON string skips parsing. Any exception during parsing or
                // counting is caught below and turned into 0.
                if (!"".equals(GlobalContants.deviceJSON)) {
                    String serverType = PrefUtils.getString(context, "server_type", "bokaiyun");
                    if ("bokaiyun".equals(serverType)){
                        // Devices in the "bokaiyun" format carry connection and alert flags as the
                        // strings "true" and "false". A value other than these is counted in
                        // neither the online nor the offline total.
                        List<QueryDeviceInfo> list = JSON.parseArray(GlobalContants.deviceJSON, QueryDeviceInfo.class);
                        int result = 0;
                        if (list.size() == 0) {
                            return result;
                        }
                        // Only the three status labels for online, offline and abnormal devices
                        // are recognised; any other label leaves result at 0.
                        if ("在线设备".equals(status)) {
                            for (int i = 0; i < list.size(); i++) {
                                if ("true".equals(list.get(i).getIsConnected())) {
                                    result++;
                                }
                            }
                        } else if ("离线设备".equals(status)) {
                            for (int i = 0; i < list.size(); i++) {
                                if ("false".equals(list.get(i).getIsConnected())) {
                                    result++;
                                }
                            }
                        } else if ("异常设备".equals(status)) {
                            for (int i = 0; i < list.size(); i++) {
                                if ("true".equals(list.get(i).getIsAlerted())) {
                                    result++;
                                }
                            }
                        }
                        // A device can be counted under more than one label, for example offline
                        // and alerted.
                        return result;
                    }else if ("bokaiwulian".equals(serverType)){
                        // Devices in the "bokaiwulian" format report status as "online" or
                        // "offline" inside a nested status object. If that nested object is null,
                        // the call chain throws and the method returns 0 through the catch.
                        List<DeviceCreatDataInfo> list = JSON.parseArray(GlobalContants.deviceJSON, DeviceCreatDataInfo.class);
                        int result = 0;
                        if (list.size() == 0) {
                            return result;
                        }

                        if ("在线设备".equals(status)) {
                            for (int i = 0; i < list.size(); i++) {
                                // A device without a status object has a null status: it is
                                // counted as neither online nor offline, but as abnormal.
                                if ("online".equals(list.get(i).getDeviceStatus().getStatus()) ) {
                                    result++;
                                }
                            }
                        } else if ("离线设备".equals(status)) {
                            for (int i = 0; i < list.size(); i++) {
                                if ("offline".equals(list.get(i).getDeviceStatus().getStatus())) {
                                    result++;
                                }
                            }
                        } else if ("异常设备".equals(status)) {
                            for (int i = 0; i < list.size(); i++) {
                                // Abnormal means the alarm status is "1" or the nested status is
                                // null. For devices A ("online", alarm "0"), B ("offline", alarm
                                // "1") and C (null status), the counts are online 1, offline 1 and
                                // abnormal 2.
                                if ("1".equals(list.get(i).getDeviceAlarmStatus())
                                        || list.get(i).getDeviceStatus().getStatus() == null) {
                                    result++;
                                }
                            }
                        }
                        return result;
                    }

                }
            } catch (Exception e) {
                // Every failure, such as malformed JSON or a null field in the chain, is reported
                // as a count of 0, the same value as "no devices".
                return 0;
            }
        }
        // Also reached when the server type is neither known value.
        return 0;
    }

    /**
     * @param status 获取状态
     * @param text   查询
     */
    public static int getDeviceNumByStatus(Context context, String status, String text) {
        // Unlike the two-argument version, this one has no try/catch, so a parse error or a null
        // field throws to the caller.
        if (status != null && !"".equals(status)) {
            if (!"".equals(GlobalContants.deviceJSON) && GlobalContants.deviceJSON != null) {
                String serverType = PrefUtils.getString(context, "server_type", "bokaiyun");
                if ("bokaiyun".equals(serverType)){
                    List<QueryDeviceInfo> list = JSON.parseArray(GlobalContants.deviceJSON, QueryDeviceInfo.class);

                    int result = 0;
                    // A null search text becomes empty. String.indexOf("") returns 0, so an empty
                    // text matches every field it is tested against.
                    if (text == null || "".equals(text)) {
                        text = "";
                    }

                    List<QueryDeviceInfo> listNew = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {

                        // The name is tested first, case-insensitively through both upper-case and
                        // lower-case comparisons. Only when it does not contain the text are the
                        // asset type, serial number and model number tried, in that order. Each
                        // device is added at most once. For example, name "XABY" with text "ab"
                        // compares "XABY" with "AB", finds index 1, and keeps the device. A null
                        // name throws.
                        if (list.get(i).getName().toUpperCase().indexOf(text.toUpperCase()) == -1 &&
                                list.get(i).getName().toLowerCase().indexOf(text.toLowerCase()) == -1) {
                            // Each fallback field is skipped when StringUtil.isEmpty reports it
                            // empty, so a missing asset type, serial or model number does not
                            // throw.
                            if (!StringUtil.isEmpty(list.get(i).getAssetType()) &&
                                    (list.get(i).getAssetType().toUpperCase().indexOf(text.toUpperCase()) != -1||
                                            list.get(i).getAssetType().toLowerCase().indexOf(text.toLowerCase()) != -1)){
                                //判断设备的类型
                                listNew.add(list.get(i));
                            }else if (!StringUtil.isEmpty(list.get(i).getSerialNumber()) &&
                                    (list.get(i).getSerialNumber().toUpperCase().indexOf(text.toUpperCase()) != -1 ||
                                            list.get(i).getSerialNumber().toLowerCase().indexOf(text.toLowerCase()) != -1)) {
                                //判断设备的序列号
                                listNew.add(list.get(i));
                            } else if (!StringUtil.isEmpty(list.get(i).getModelNumber()) &&
                                    (list.get(i).getModelNumber().toUpperCase().indexOf(text.toUpperCase()) != -1||
                                            list.get(i).getModelNumber().toLowerCase().indexOf(text.toLowerCase()) != -1)) {
                                //判断设备的型号
                                listNew.add(list.get(i));
                            }
                            continue;
                        } else {
                            listNew.add(list.get(i));
                        }
                    }
                    // When no device matches the text, control falls through to the final return
                    // 0.
                    if (listNew.size() > 0) {

                        if ("在线设备".equals(status)) {
                            for (int i = 0; i < listNew.size(); i++) {
                                if ("true".equals(listNew.get(i).getIsConnected())) {
                                    result++;
                                }
                            }
                        } else if ("离线设备".equals(status)) {
                            for (int i = 0; i < listNew.size(); i++) {
                                if ("false".equals(listNew.get(i).getIsConnected())) {
                                    result++;
                                }
                            }
                        } else if ("异常设备".equals(status)) {
                            for (int i = 0; i < listNew.size(); i++) {
                                if ("true".equals(listNew.get(i).getIsAlerted())) {
                                    result++;
                                }
                            }
                        }
                        return result;
                    }
                }else if ("bokaiwulian".equals(serverType)){
                    // For "bokaiwulian" there is no name-first branch. Description, name, type,
                    // serial number and model number are tried in that order. Each one is compared
                    // unchanged, upper-cased and lower-cased.
                    List<DeviceCreatDataInfo> list = JSON.parseArray(GlobalContants.deviceJSON, DeviceCreatDataInfo.class);

                    int result = 0;
                    if (text == null || "".equals(text)) {
                        text = "";
                    }
                    List<DeviceCreatDataInfo> listNew = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        // Every field is guarded by StringUtil.isEmpty, so a device whose five
                        // fields are all empty is left out even when the text is empty.
                        if (!StringUtil.isEmpty(list.get(i).getDeviceDesc())&&
                                (list.get(i).getDeviceDesc().indexOf(text) != -1||
                                        list.get(i).getDeviceDesc().toUpperCase().indexOf(text.toUpperCase()) != -1||
                                        list.get(i).getDeviceDesc().toLowerCase().indexOf(text.toLowerCase()) != -1)){
                            //如果设备的描述不为空就可以进行搜索
                            listNew.add(list.get(i));
                        }else if (!StringUtil.isEmpty(list.get(i).getDeviceName()) &&
                                (list.get(i).getDeviceName().indexOf(text) != -1||
                                        list.get(i).getDeviceName().toUpperCase().indexOf(text.toUpperCase()) != -1||
                                        list.get(i).getDeviceName().toLowerCase().indexOf(text.toLowerCase()) != -1)) {
                            //判断设备的名称
                            listNew.add(list.get(i));
                        }else if (!StringUtil.isEmpty(list.get(i).getDeviceType()) &&
                                (list.get(i).getDeviceType().indexOf(text) != -1||
                                        list.get(i).getDeviceType().toUpperCase().indexOf(text.toUpperCase()) != -1||
                                        list.get(i).getDeviceType().toLowerCase().indexOf(text.toLowerCase()) != -1)) {
                            //判断设备的类型
                            listNew.add(list.get(i));
                        }else if (!StringUtil.isEmpty(list.get(i).getDeviceSerialNumber()) &&
                                (list.get(i).getDeviceSerialNumber().indexOf(text) != -1||
                                        list.get(i).getDeviceSerialNumber().toUpperCase().indexOf(text.toUpperCase()) != -1||
                                        list.get(i).getDeviceSerialNumber().toLowerCase().indexOf(text.toLowerCase()) != -1)) {
                            //判断设备的序列号
                            listNew.add(list.get(i));
                        }else if (!StringUtil.isEmpty(list.get(i).getDeviceModelNumber()) &&
                                (list.get(i).getDeviceModelNumber().indexOf(text) != -1||
                                        list.get(i).getDeviceModelNumber().toUpperCase().indexOf(text.toUpperCase()) != -1||
                                        list.get(i).getDeviceModelNumber().toLowerCase().indexOf(text.toLowerCase()) != -1)) {
                            //判断设备的型号
                            listNew.add(list.get(i));
                        }
                    }
                    // After filtering, counting uses the same rules as the "bokaiwulian" branch of
                    // the two-argument version. Here a null nested status object throws to the
                    // caller.
                    if (listNew.size() > 0) {

                        if ("在线设备".equals(status)) {
                            for (int i = 0; i < listNew.size(); i++) {
                                if ("online".equals(listNew.get(i).getDeviceStatus().getStatus())) {
                                    result++;
                                }
                            }
                        } else if ("离线设备".equals(status)) {
                            for (int i = 0; i < listNew.size(); i++) {
                                if ("offline".equals(listNew.get(i).getDeviceStatus().getStatus())) {
                                    result++;
                                }
                            }
                        } else if ("异常设备".equals(status)) {
                            for (int i = 0; i < listNew.size(); i++) {
                                // A filtered device with alarm status "1" is counted here even if
                                // it was also counted as online or offline.
                                if ("1".equals(listNew.get(i).getDeviceAlarmStatus())
                                        || listNew.get(i).getDeviceStatus().getStatus() == null) {
                                    result++;
                                }
                            }
                        }
                        return result;
                    }
                }



            }
        }
        // Returned for a null or empty status, null or empty stored JSON, an unknown server type,
        // or no devices left after filtering.
        return 0;
    }
}
