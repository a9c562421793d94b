/*
 * Decides whether English resources apply by reading the app_current_language string resource.
 * "EN" gives true, and every other value gives false.
 */
package net.evmebex.bokaiyun.internationalUtils;

import android.content.Context;

import net.evmebex.bokaiyun.R;

public class ResourceUtils {
    private static final String TAG = "ResourceUtils";
    /**
     * 获取国际化语种，选取相应资源
     * @return 英文返回 true,其他语种返回 false
     */
    public static boolean needToGetEnRes(Context context){


        String appLanguage = context.getResources().getString(R.string.app_current_language);
        if("CN".equals(appLanguage)){
            return  false;
        } else if("EN".equals(appLanguage)){
            return true;
        }
        // An unrecognised language value falls back to the non-English result.
        return false;
    }

}
