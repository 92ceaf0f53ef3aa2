/*
 * Sends error-level messages to logcat, under the fixed tag or one the caller gives.
 */
package com.dratara.dorbero.tool;

import android.util.Log;

/**
 * 错误日志
 */
public class LogUtil {
    private static final String TAG = "LogUtil";

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
