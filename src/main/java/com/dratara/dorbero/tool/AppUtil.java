package com.dratara.dorbero.tool;

import android.arch.lifecycle.Lifecycle;
import android.support.v4.app.FragmentActivity;

public class AppUtil {

    /**
     * True from the activity's onResume until its onPause, that is while it is in front. A
     * dialog over it does not change that.
     */
    public static boolean isForeground(FragmentActivity activity) {
        return activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
    }
}
