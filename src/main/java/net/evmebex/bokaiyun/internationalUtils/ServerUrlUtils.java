/*
 * Derives a language-specific server URL from the app_current_language string resource. English
 * appends "En" to the given URL, and any other language returns the URL unchanged.
 */
package net.evmebex.bokaiyun.internationalUtils;

import android.content.Context;

import net.evmebex.bokaiyun.R;

/**
 * 自动生成国际化服务器url
 *
 */

public class ServerUrlUtils {
    private static final String TAG = "ServerUrlUtils";

    public static String internationalServerUrl(Context context,String serverUrl) {

        String newServerUrl = serverUrl;
        // 根据应用语言选取服务器
        // 获取当前应用的语言，通过中间资源中定义 app_current_language 的值来确定
        String appLanguage = context.getResources().getString(R.string.app_current_language);
        if("CN".equals(appLanguage)){
            newServerUrl = serverUrl;
        } else if("EN".equals(appLanguage)){
            // This is a plain suffix with no separator, e.g. ".../getUser" becomes
            // ".../getUserEn".
            newServerUrl = serverUrl+"En";
        }
        return newServerUrl;
    }

}
