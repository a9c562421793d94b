/*
 * Reads and writes single strings and booleans in private SharedPreferences files and saves each
 * change with apply.
 */
package net.evmebex.bokaiyun.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 工具; 不带文件名的方法都使用 "bokaiyun" 文件
 */
public class PrefUtils {

    private static final String PREF_NAME = "bokaiyun";

    public static String getString(Context ctx, String key, String defValue) {
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void setString(Context ctx, String key, String value) {
        setString(ctx, PREF_NAME, key, value);
    }

    /**
     * The only method that takes a file name; all the others use PREF_NAME. apply updates the
     * in-memory values at once and writes to disk later, so an immediate read sees the new value.
     */
    public static void setString(Context ctx, String prefName, String key, String value) {
        ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context ctx, String key, boolean defValue) {
        return ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    public static void setBoolean(Context ctx, String key, boolean value) {
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
