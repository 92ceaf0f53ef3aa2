/*
 * BleEnableActivity calls one of these once the user answers the prompt.
 */
package com.dorbero.ble.listener;

/**
 * 蓝牙开启结果
 */
public interface BleEnableListener {
    void success();

    void fail();
}
