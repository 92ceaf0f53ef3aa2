package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/**
 * Notification events of BleManager.notify, on the main looper. Each onCharacteristicChanged
 * carries one packet of at most 20 bytes.
 */
public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
