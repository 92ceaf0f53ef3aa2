package com.dratara.dorbero.tool;

import android.app.Activity;

/**
 * 页面切换动画
 */
public class LogoutUtils {

    /**
     * The new screen slides in from the left while the old one fades out.
     */
    public static void enterAnimation(Activity activity) {
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
    }

    /**
     * The closing screen slides out to the right while the one below fades in.
     */
    public static void exitAnimation(Activity activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right);
    }
}
