/*
 * Static wrappers over android.util.Log; the one-argument forms log under the fixed tag from TAG,
 * and e also accepts a caller's own tag.
 */
package com.dratara.dorbero.tool.logger;

import android.util.Log;

/**
 * 日志输出，默认 TAG 为 ILogger
 */
public class ILogger {
    private static final String TAG = "ILogger";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
