// Stand-in for the Alibaba Cloud SDK's StringUtil: empty and blank checks.
package com.alibaba.sdk.android.ams.common.util;

public class StringUtil {

    /** null or "". */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** null, "" or whitespace only. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }
}
