/*
 * Process-wide holder for the currently chosen BleDevice. getInstance creates the single Dev
 * lazily, and the device stays null until setBleDevice is called.
 */
package com.dratara.dorbero.api;

import com.clj.fastble.data.BleDevice;

public class Dev {

    private Dev() {
    }

    private static Dev instance;

    public static synchronized Dev getInstance() {

        if (instance == null) {
            synchronized (Dev.class) {
                if (instance == null) {
                    instance = new Dev();
                }
            }
        }
        return instance;
    }

    /**
     * Read and written without locking.
     */
    private BleDevice mBleDevice;

    public BleDevice getBleDevice() {
        return mBleDevice;
    }

    public void setBleDevice(BleDevice bleDevice) {
        this.mBleDevice = bleDevice;
    }
}
