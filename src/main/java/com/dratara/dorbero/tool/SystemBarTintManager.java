package com.dratara.dorbero.tool;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏着色
 */
public class SystemBarTintManager {
    private Window mWindow;

    public SystemBarTintManager(Activity activity) {
        mWindow = activity.getWindow();
    }

    /**
     * Colours the status bar from API 21. A translucent status bar ignores the colour, so that
     * flag is cleared first. Older versions keep their bar.
     */
    public void setStatusBarTintColor(int color) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        mWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        mWindow.setStatusBarColor(color);
    }
}
