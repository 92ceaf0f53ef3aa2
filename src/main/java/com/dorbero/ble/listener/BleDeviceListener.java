package com.dorbero.ble.listener;

import android.bluetooth.BluetoothGatt;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

/**
 * Connection and notify events of one device. onNotify gets every raw packet, onNotifyDecode each
 * whole frame put back together by the ReadProtocolConfig given to BleUtil.
 */
public interface BleDeviceListener {
    void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    void onConnectFail(BleDevice bleDevice, BleException exception);

    void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);

    void onNotifySuccess();

    void onNotifyFailure(BleException exception);

    void onNotify(byte[] data);

    void onNotifyDecode(byte cmd, byte[] body);
}
