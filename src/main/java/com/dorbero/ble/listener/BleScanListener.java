package com.dorbero.ble.listener;

import com.clj.fastble.data.BleDevice;

import java.util.List;

/**
 * Scan events. With "connect first" the first device found is connected and the connection's
 * events arrive through the BleDeviceListener methods.
 */
public interface BleScanListener extends BleDeviceListener {
    void onScanStarted(boolean success);

    void onScanning(BleDevice bleDevice);

    void onScanFinished(List<BleDevice> scanResultList);
}
