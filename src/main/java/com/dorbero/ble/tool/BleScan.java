/*
 * Passes the events of a BleManager scan on to a BleScanListener, through one shared instance that
 * is made on first use. With connect first, when the scan finishes the first device in the result
 * list goes to BleUtil.connect with the same listener, so one listener follows a device from
 * discovery through connection and notify events.
 */
package com.dorbero.ble.tool;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.dorbero.ble.BleUtil;
import com.dorbero.ble.listener.BleScanListener;

import java.util.List;

/**
 * 蓝牙扫描，按BleManager的扫描规则
 */
public class BleScan {
    private static BleScan instance;

    public static BleScan getInstance() {
        if (instance == null) {
            synchronized (BleScan.class) {
                if (instance == null) {
                    instance = new BleScan();
                }
            }
        }
        return instance;
    }

    private BleScan() {
    }

    /**
     * @param isConnectFirst true: when the scan ends, the first device found is connected through
     *                       BleUtil.connect, which reports to the same listener
     */
    public void scan(final BleScanListener bleScanListener, final boolean isConnectFirst) {
        // Each BleManager callback is forwarded unchanged, on the thread BleManager calls it from.
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                bleScanListener.onScanStarted(success);
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                bleScanListener.onScanning(bleDevice);
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                bleScanListener.onScanFinished(scanResultList);
                // The listener sees the full result list before any connect starts; an empty
                // result connects nothing.
                if (isConnectFirst && !scanResultList.isEmpty()) {
                    BleUtil.getInstance().connect(scanResultList.get(0), bleScanListener);
                }
            }
        });
    }
}
