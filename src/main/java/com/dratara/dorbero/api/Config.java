/*
 * Holds app-wide constants: the upgrade address and its query pattern, device name strings, the
 * UUIDs of one service and its characteristics, a scan duration and a set of string keys.
 */
package com.dratara.dorbero.api;

public class Config {

    public static final String URL = "https://upgrade.vendor.example";

    /**
     * Format pattern whose single %s takes the value sent as SN.
     */
    public static final String UPGRADE_FIRMWARE = URL + "/?SN=%s&test=0";

    public static final String BLE_DEVICE_NAME = "GPSspeed";

    public static final String CHARGER_LINK_NAME = "BLECharger";

    /**
     * Prefix of the name shown for a device that has no name yet (ShowNameAdapter, settings).
     */
    public static final String BLE_FIRST_CONNECT = "GNSS";

    /**
     * All seven use the Bluetooth base UUID form and differ only in the 16-bit part: fff0 for the
     * service and fff1 to fff6 for the others.
     */
    public static final String UUID_VERSION_UPGRADE = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String UUID_READ_HDOP = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static final String UUID_WRITE = "0000fff3-0000-1000-8000-00805f9b34fb";
    public static final String UUID_NOTIFY = "0000fff4-0000-1000-8000-00805f9b34fb";
    public static final String UUID_TEST = "0000fff5-0000-1000-8000-00805f9b34fb";
    public static final String UUID_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String UUID_READ_NAME = "0000fff6-0000-1000-8000-00805f9b34fb";

    public static final long BLE_SCAN_TIME = 5000;

    public static final String DEFAULT_PASSWORD = "5793";

    public static final String DEVICE_SCAN = "device_scan";

    public static final String DEVICE_INFO = "device";

    public static final String BLE_SEND_BLEDEVICE = "bleDevice";

    public static final String DEVICE_LIST = "device_list";

    public static final String HISTORY_SINGLE_DATA = "history_data";
}
