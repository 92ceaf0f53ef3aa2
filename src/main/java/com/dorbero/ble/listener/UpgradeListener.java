/*
 * Chip upgrade callbacks: progress as current of total, and the outcome.
 */
package com.dorbero.ble.listener;

/**
 * 芯片升级进度与结果
 */
public interface UpgradeListener {
    void upgrading(int current, int total);

    void success();

    void fail();
}
