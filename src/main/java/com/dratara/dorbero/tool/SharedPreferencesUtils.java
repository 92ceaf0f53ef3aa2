/*
 * Static helpers that store, read and remove single values in one private preferences file named
 * share_date. The runtime class of the value, or of the default, picks the typed accessor by its
 * simple name, so only String, Integer, Boolean, Float and Long are handled. Writes use apply, so
 * they are visible in memory at once and written to disk in the background. PreKey gathers the key
 * names used with these helpers.
 */
package com.dratara.dorbero.tool;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharePreference 工具类
 */

public class SharedPreferencesUtils {
    private static final String FILE_NAME = "share_date";

    /**
     * 存入存储的数据
     */
    public static void setParam(Context context, String key, Object object) {
        // A null object throws here from getClass. A type outside the five branches, such as
        // Double, falls through, and apply then commits an editor with no changes.
        String type = object.getClass().getSimpleName();
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if ("String".equals(type)) {
            editor.putString(key, (String) object);
        } else if ("Integer".equals(type)) {
            editor.putInt(key, (Integer) object);
        } else if ("Boolean".equals(type)) {
            editor.putBoolean(key, (Boolean) object);
        } else if ("Float".equals(type)) {
            editor.putFloat(key, (Float) object);
        } else if ("Long".equals(type)) {
            editor.putLong(key, (Long) object);
        }
        editor.apply();
    }

    /**
     * 删除存储数据
     */
    public static void removeParam(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * 获取存储的数据
     */
    public static Object getParam(Context context, String key, Object defaultObject) {
        // The default fixes the return type: getParam(ctx, PreKey.LAST_DEVICE_MAC, "") yields a
        // String. The default must match the stored type, because Android's typed getters throw
        // ClassCastException on a mismatch. An unsupported default type returns null.
        String type = defaultObject.getClass().getSimpleName();
        SharedPreferences sharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if ("String".equals(type)) {
            return sharedPreferences.getString(key, (String) defaultObject);
        } else if ("Integer".equals(type)) {
            return sharedPreferences.getInt(key, (Integer) defaultObject);
        } else if ("Boolean".equals(type)) {
            return sharedPreferences.getBoolean(key, (Boolean) defaultObject);
        } else if ("Float".equals(type)) {
            return sharedPreferences.getFloat(key, (Float) defaultObject);
        } else if ("Long".equals(type)) {
            return sharedPreferences.getLong(key, (Long) defaultObject);
        }
        return null;
    }

    /**
     * Key names shared by the callers of setParam and getParam.
     */
    public static final class PreKey {
        // 上一次记录的连接的mac地址
        public static final String LAST_DEVICE_MAC_UNIT = "device_unit";
        public static final String LAST_DEVICE_MAC = "lastDeviceMac";
        public static final String GET_SUCCESS_DATA_TOTAL_TIMESTAMP = "data_total_timestamp";

        public static final String BEELINE_MODE_WRITE_DATA_BEFORE = "data_beeline_mode_before";
    }
}
