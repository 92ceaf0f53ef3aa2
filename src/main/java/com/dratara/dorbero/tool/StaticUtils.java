package com.dratara.dorbero.tool;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class StaticUtils {

    /**
     * Parses the date text in the default time zone and gives whole seconds since the epoch as
     * text. The parse is lenient, so an hour past 23 or below 0 rolls into the next or previous
     * day. Text that does not parse gives "0".
     */
    public static String timesTamp(String date, String pattern) {
        try {
            return String.valueOf(new SimpleDateFormat(pattern).parse(date).getTime() / 1000);
        } catch (ParseException e) {
            e.printStackTrace();
            return "0";
        }
    }

    /**
     * Seconds since the epoch as text in the default time zone.
     */
    public static String timesDate(long seconds, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(seconds * 1000));
    }

    public static String stringFormat(String format, Object... args) {
        return String.format(format, args);
    }

    /**
     * Whether the top activity of the running task is the named class.
     */
    public static boolean isForeground(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (list == null || list.isEmpty()) {
            return false;
        }
        ComponentName cpn = list.get(0).topActivity;
        return cpn != null && className.equals(cpn.getClassName());
    }

    /**
     * 获取版本名
     */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
