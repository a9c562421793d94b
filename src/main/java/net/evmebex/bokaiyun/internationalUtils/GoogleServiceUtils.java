/*
 * Reports whether Google Play services are usable on this device. It asks GoogleApiAvailability
 * using the application's base context, and only ConnectionResult.SUCCESS counts as supported.
 */
package net.evmebex.bokaiyun.internationalUtils;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import net.evmebex.bokaiyun.base.MyApplication;

public class GoogleServiceUtils {

    /**
     * Read once when the class loads, so the MyApplication instance must already exist before the
     * first call here.
     */
    private static Context mContext = MyApplication.getIntance().getBaseContext();
    /**
     * mobile中支持Google Service业务
     */
    public static boolean isSupportGoogleService(){
        GoogleApiAvailability mGoogleApiAvailability = GoogleApiAvailability.getInstance();
        int result = mGoogleApiAvailability.isGooglePlayServicesAvailable(mContext);
        if (result == ConnectionResult.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }
}
