/*
 * NetUtil.questVersion calls one of these on the thread that called it.
 */
package com.dorbero.ble.listener;

import com.dorbero.ble.version.VersionBean;

/**
 * 服务器版本查询结果
 */
public interface VersionListener {
    void success(VersionBean versionBean);

    void fail();
}
