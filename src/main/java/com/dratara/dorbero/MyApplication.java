/*
 * Sets up the app-wide Bluetooth layer when the process starts. It builds a scan filter that keeps
 * only one device name and stops after a timeout, plus a version-check configuration. It then
 * registers the service, write and notify UUIDs with BleUtil and sets connection timings on the
 * shared BLE manager.
 */
package com.dratara.dorbero;

import com.clj.fastble.scan.BleScanRuleConfig;
import com.dratara.dorbero.api.Config;
import com.dratara.dorbero.tool.logger.ILogger;
import com.dorbero.ble.BleUtil;
import com.dorbero.ble.version.VersionConfig;

import org.litepal.LitePalApplication;

public class MyApplication extends LitePalApplication {
    @Override
    public void onCreate() {
        // super.onCreate runs first so the LitePal database is initialised before the BLE setup
        // below.
        super.onCreate();
        BleScanRuleConfig bleScanRuleConfig = new BleScanRuleConfig.Builder().
                setDeviceName(true, Config.BLE_DEVICE_NAME).//只扫描设备名称为GPSspeed的设备
                setScanTimeOut(Config.BLE_SCAN_TIME).//扫描超时时间
                build();
        VersionConfig config = new VersionConfig.Builder()
                .setUrl(System.getProperty("gpsspeed.version.url", "https://upgrade.example"))// 设置获取版本的服务器地址
                .setUpgrade(Config.UUID_VERSION_UPGRADE)// 设置升级特征码
                .build();
        new BleUtil.Builder(this)
                //设置标致和读写特征码
                        .setService(Config.UUID_SERVICE)
                        .setWrite(Config.UUID_WRITE)
                        .setNotify(Config.UUID_NOTIFY)
                .setScanConfig(bleScanRuleConfig)
                .setVersionConfig(config)
                .create();
        BleUtil.getBleManager()
                .enableLog(false);
        // Of the chained enableLog calls the last one wins, so logging ends disabled. Reconnects
        // are tried once with a 5000 ms interval, connects time out after 15000 ms and operations
        // after 5000 ms.
        BleUtil.getBleManager()
                .enableLog(true)
                .enableLog(false)
                .setReConnectCount(1, 5000)
                .setConnectOverTime(15000)
                .setOperateTimeout(5000);
    }

    @Override
    public void onTrimMemory(int level) {
        ILogger.e("onTrimMemory");
        super.onTrimMemory(level);
    }
}
