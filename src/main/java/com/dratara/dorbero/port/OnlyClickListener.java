/*
 * Receives the tapped row's DeviceInfo and its position in the list.
 */
package com.dratara.dorbero.port;

import com.dratara.dorbero.bean.DeviceInfo;

/**
 * 设备列表条目点击
 */
public interface OnlyClickListener {
    void onItemClick(DeviceInfo deviceInfo, int position);
}
