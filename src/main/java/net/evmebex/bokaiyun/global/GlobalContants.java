/*
 * Holds app-wide static settings and session state: request URLs, server addresses, login fields,
 * the current user and the last device list JSON. Most fields are mutable statics that any class
 * may read or overwrite.
 */
package net.evmebex.bokaiyun.global;

import net.evmebex.bokaiyun.thingWorxClass.User;

public class GlobalContants {

    public static final String PHOTOS_URL = "http://192.168.0.47/photos/photos_1.json";
    public  static final  String CATEGORIES_URL = "http://192.168.0.47/categories.json";

    public static final String SERVER_f = "";
    public static  String SERVER_URL = "http://192.168.0.47";
    public static  String SHARE_PHOTO_URL = "http://192.168.0.51:8080/photo/t1.png";

    /**
     * Shared user; QueryDeviceUtil copies the name and password into it only when a device query
     * returns rows.
     */
    public static User user =new User();
    public static  String ThingWorxSever = "";
    public static  String tocken="";
    public static  String ServerIP="";
    public static  String userName="试用账号";

    /**
     * Set by QueryDeviceUtil to the rows JSON of a non-empty device query.
     */
    public static String deviceJSON = "";
    public static String token;
    /**
     * 服务器URL
     */
    public static String serverurl = "https://api.devicehub.example";

    /**正式服务器*/
    public static String formalServerUrl = "https://api.devicehub.example";
    /**试用服务器*/
    public static String tryOutServerUrl = "http://iot2.devicehub.example:8089";

    public static String companyAppkey = "测试";
    public static  String companyName = "";
    public static  String mobile="";

    public static boolean isTryUse = false;

}
