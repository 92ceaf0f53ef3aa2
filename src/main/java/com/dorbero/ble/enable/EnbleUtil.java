package com.dorbero.ble.enable;

import com.dorbero.ble.listener.BleEnableListener;

/**
 * Holds the listener BleUtil.enableBle parks until BleEnableActivity has the user's answer.
 */
public class EnbleUtil {
    private static BleEnableListener enableListener;

    public static void setEnableListener(BleEnableListener bleEnableListener) {
        enableListener = bleEnableListener;
    }

    public static BleEnableListener getEnableListener() {
        return enableListener;
    }
}
