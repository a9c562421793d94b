package net.evmebex.bokaiyun.base;

public final class BuildConfig extends BaseActivity {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "org.xutils.sample";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final String DEFAULT_SERVER_IP = "http://m.iot-cloud.example:8080";
    public static String APP_SERVER = "https://appserver.iot-cloud.example/bokaiyun-api";
    public static String BOKAIWULIAN_APP_SERVER = "https://appserver.iot-cloud.example/gateway";
    public static final String APP_APPKEY = "YOUR_APP_KEY";
    public static final String BOKAIWULIAN_APP_APPKEY = "YOUR_SECOND_APP_KEY";

    public static final String APP_QUERY_DEVICE = "/api/app/queryDevice";
    public static final String BOKAIWULIAN_APP_QUERY_DEVICE = "/api/v1/app/queryDevice";


    public static final String APP_USER_INFO = "/api/app/userInfo";
    public static final String BOKAIWULIAN_APP_USER_INFO = "/api/v1/app/userInfo";

    public static final String APP_LOGIN_API = "/api/app/login";
    public static final String BOKAIWULIAN_APP_LOGIN_API = "/api/v1/app/login";

    public static final String APP_CLOSE_ACCOUNT = "/api/v1/app/closeAccount";
    public static final String APP_GET_ADD_FUN = "/api/app/addFun";
    public static final String BOKAIWULIAN_APP_GET_ADD_FUN = "/api/v1/app/addFun";
    public static final String APP_VERSION = "/api/app/version";
    public static final String APP_RETRIEVE_PASSWORD = "/api/app/retrievePassword";
    public static final String BOKAIWULIAN_APP_RETRIEVE_PASSWORD = "/api/v1/app/retrievePassword";
    public static final String APP_REGISTER = "/api/app/register";
    public static final String BOKAIWULIAN_APP_REGISTER = "/api/v1/app/register";
    public static final String APP_TRYOUT = "/api/app/tryout";
    public static final String BOKAIWULIAN_APP_TRYOUT = "/api/v1/app/tryout";
    public static final String BOKAIWULIAN_APP_GET_ACCOUNT = "/api/v1/app/getProbationaryAccount";
    public static final String APP_GET_CAPTCHA = "/api/app/captcha";
    public static final String BOKAIWULIAN_APP_CAPTCHA_LOGIN_API = "/api/v1/app/loginByCaptcha";
    public static final String BOKAIWULIAN_APP_ADD_CAPTCH = "/api/v1/app/addCaptcha";
    public static final String BOKAIWULIAN_APPAPP_SPLASH = "/api/v1/app/splash";

    public static final String PAGE_DISPLAY_REALTIME_INFO = "/page/app/realTimeInfo";
    public static final String PAGE_DISPLAY_ALART = "/page/app/alarm";
    public static final String PAGE_DISPLAY_HISTORY = "/page/app/history";
    public static final String PAGE_DISPLAY_CONTROL = "/page/app/control";

    public static final String BOKAIWULIAN_PAGE_DISPLAY_REALTIME_INFO = "/page/v1/app/realTimeInfo";
    public static final String BOKAIWULIAN_PAGE_DISPLAY_ALART = "/page/v1/app/alarm";
    public static final String BOKAIWULIAN_PAGE_DISPLAY_HISTORY = "/page/v1/app/history";
    public static final String BOKAIWULIAN_PAGE_DISPLAY_CONTROL = "/page/v1/app/control";


    public static final String USER_PREF_NAME = "bokaiyun";
    public static final String USER_NAME = "userBokaiyun";
    public static final String USER_MOBILE = "user_mobile";
    public static final String USER_PASSWORD = "user_password";
    public static final String USER_SERVER = "user_server";
    public static final String SERVER_TYPE = "server_type";

    public static final String DEFAULT_TOCKEN = "YOUR_DEFAULT_TOKEN";

    /**
     * SharedPreferences的名称
     */
    public static final String TOCKEN_SP = "bokaiyun_tocken";

    /**
     * token时间的参数名
     */
    public static final String TOCKEN_EXPIRETIME = "bokaiyun_expireTime";

    /**
     * token参数名称
     */
    public static final String TOCKEN_NAME = "tockenNmae";
    /**
     * 服务器地址参数名称
     */
    public static final String SERVER_IP_NAME = "serverIP";

    /**
     * 服务器地址参数名称
     */
    public static final String SERVER_STORAGE_ADDRESS = "serverStorageAddress";
    /**
     * 服务器地址参数名称
     */
    public static final String THINGWORX_IP_NAME = "thingWorxIP";

    /**
     * 已经登录的用户数
     */
    public static final int USER_COUNT = 3;


}
