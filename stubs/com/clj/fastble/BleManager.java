package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import gpsspeed.GpsSpeedDevice;

/**
 * Small working replacement of the FastBle library's BleManager, which no registry serves, with
 * only the calls the app makes. There is no radio here: it scans, connects to, reads, writes and
 * listens to the GPSspeed devices that the stand-in gpsspeed.GpsSpeedDevice has switched on, each
 * reached by its MAC. Every callback arrives on the main looper, and a packet carries at most 20
 * bytes both ways, as over a BLE link.
 */
public class BleManager {
    private static final int PACKET = 20;
    private static BleManager instance;
    private Application context;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private boolean log;
    private int reConnectCount;
    private long reConnectInterval;
    private long connectOverTime = 10000;

    public static BleManager getInstance() {
        if (instance == null) {
            synchronized (BleManager.class) {
                if (instance == null) {
                    instance = new BleManager();
                }
            }
        }
        return instance;
    }

    private BleManager() {
    }

    public void init(Application app) {
        context = app;
    }

    public Context getContext() {
        return context;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public BleManager enableLog(boolean enable) {
        log = enable;
        return this;
    }

    /**
     * A connect that finds no device tries count more times, interval ms after each time-out.
     */
    public BleManager setReConnectCount(int count, long interval) {
        reConnectCount = count;
        reConnectInterval = interval;
        return this;
    }

    /**
     * How long a connect waits for a device that doesn't answer before it gives up.
     */
    public BleManager setConnectOverTime(long time) {
        connectOverTime = time;
        return this;
    }

    /**
     * A connected device answers every read, write and notify at once, so no operation waits long
     * enough here to time out.
     */
    public BleManager setOperateTimeout(int timeout) {
        return this;
    }

    public boolean isSupportBle() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Finds the devices that are on and whose advertised name the scan rule takes, once each, in
     * the order found, and finishes after the rule's time-out. With Bluetooth off it fails at once.
     */
    public void scan(final BleScanCallback callback) {
        final BleScanRuleConfig rule = scanRule;
        final boolean enabled = isBlueEnable();
        final List<BleDevice> found = new ArrayList<>();
        post(() -> {
            callback.onScanStarted(enabled);
            if (!enabled) {
                callback.onScanFinished(found);
                return;
            }
            for (GpsSpeedDevice device : GpsSpeedDevice.devices()) {
                if (matches(rule, device.getAdvertisedName())) {
                    BleDevice bleDevice = new BleDevice(device.getMac(), device.getAdvertisedName());
                    found.add(bleDevice);
                    callback.onScanning(bleDevice);
                }
            }
        }, 0);
        if (enabled) {
            post(() -> callback.onScanFinished(found), rule.getScanTimeOut());
        }
    }

    private static boolean matches(BleScanRuleConfig rule, String name) {
        if (rule.getDeviceNames() == null || rule.getDeviceNames().length == 0) {
            return true;
        }
        for (String wanted : rule.getDeviceNames()) {
            if (name != null && (rule.isFuzzy() ? name.contains(wanted) : name.equals(wanted))) {
                return true;
            }
        }
        return false;
    }

    public void connect(final BleDevice bleDevice, final BleGattCallback callback) {
        post(() -> {
            callback.onStartConnect();
            attempt(bleDevice, callback, reConnectCount);
        }, 0);
    }

    public void connect(String mac, BleGattCallback callback) {
        GpsSpeedDevice device = GpsSpeedDevice.find(mac);
        connect(new BleDevice(mac, device == null ? null : device.getAdvertisedName()), callback);
    }

    /**
     * A device that is on connects at once. Otherwise the attempt times out after the connect
     * time-out, and after the last retry the connect fails with code 100.
     */
    private void attempt(final BleDevice bleDevice, final BleGattCallback callback, final int retries) {
        GpsSpeedDevice device = GpsSpeedDevice.find(bleDevice.getMac());
        if (device != null) {
            log("connected " + bleDevice.getMac());
            device.connect(new Connection(device, bleDevice, callback));
            callback.onConnectSuccess(bleDevice, null, BluetoothGatt.GATT_SUCCESS);
        } else if (retries > 0) {
            post(() -> attempt(bleDevice, callback, retries - 1), connectOverTime + reConnectInterval);
        } else {
            post(() -> callback.onConnectFail(bleDevice, unreachable()), connectOverTime);
        }
    }

    public boolean isConnected(BleDevice bleDevice) {
        return connectionOf(bleDevice) != null;
    }

    public int getConnectState(BleDevice bleDevice) {
        return isConnected(bleDevice) ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
    }

    public void notify(final BleDevice bleDevice, final String uuidService, final String uuidNotify,
                       final BleNotifyCallback callback) {
        post(() -> {
            Connection connection = connectionOf(bleDevice);
            if (connection == null) {
                callback.onNotifyFailure(unreachable());
            } else if (!connection.device.canNotify(uuidService, uuidNotify)) {
                callback.onNotifyFailure(noCharacteristic(uuidNotify));
            } else {
                connection.notifies.put(uuidNotify.toLowerCase(Locale.US), callback);
                callback.onNotifySuccess();
            }
        }, 0);
    }

    public boolean stopNotify(BleDevice bleDevice, String uuidService, String uuidNotify) {
        Connection connection = connectionOf(bleDevice);
        return connection != null && connection.notifies.remove(uuidNotify.toLowerCase(Locale.US)) != null;
    }

    public void read(final BleDevice bleDevice, final String uuidService, final String uuidRead,
                     final BleReadCallback callback) {
        post(() -> {
            Connection connection = connectionOf(bleDevice);
            byte[] data = connection == null ? null : connection.device.read(uuidService, uuidRead);
            if (connection == null) {
                callback.onReadFailure(unreachable());
            } else if (data == null) {
                callback.onReadFailure(noCharacteristic(uuidRead));
            } else {
                callback.onReadSuccess(data);
            }
        }, 0);
    }

    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data,
                      BleWriteCallback callback) {
        write(bleDevice, uuidService, uuidWrite, data, true, true, 0, callback);
    }

    /**
     * With split, data longer than 20 bytes goes as 20-byte packets, interval ms apart, each
     * reported by onWriteSuccess. Every packet here either succeeds or finds the link gone, so
     * waiting for the last success before the next packet changes nothing.
     */
    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, boolean split,
                      boolean sendNextWhenLastSuccess, long intervalBetweenTwoPackage, BleWriteCallback callback) {
        byte[][] packets = split ? packets(data) : new byte[][]{data};
        send(bleDevice, uuidService, uuidWrite, packets, 0, intervalBetweenTwoPackage, callback);
    }

    private void send(final BleDevice bleDevice, final String uuidService, final String uuidWrite,
                      final byte[][] packets, final int index, final long interval, final BleWriteCallback callback) {
        post(() -> {
            Connection connection = connectionOf(bleDevice);
            if (connection == null) {
                callback.onWriteFailure(unreachable());
                return;
            }
            if (!connection.device.write(uuidService, uuidWrite, packets[index])) {
                callback.onWriteFailure(noCharacteristic(uuidWrite));
                return;
            }
            callback.onWriteSuccess(index + 1, packets.length, packets[index]);
            if (index + 1 < packets.length) {
                send(bleDevice, uuidService, uuidWrite, packets, index + 1, interval, callback);
            }
        }, index == 0 ? 0 : interval);
    }

    public void disconnect(BleDevice bleDevice) {
        final Connection connection = connectionOf(bleDevice);
        if (connection == null) {
            return;
        }
        log("disconnect " + bleDevice.getMac());
        connection.device.disconnect();
        post(() -> connection.callback.onDisConnected(true, connection.bleDevice, null, BluetoothGatt.GATT_SUCCESS), 0);
    }

    public void disconnectAllDevice() {
        for (GpsSpeedDevice device : GpsSpeedDevice.devices()) {
            if (device.getLink() instanceof Connection) {
                disconnect(((Connection) device.getLink()).bleDevice);
            }
        }
    }

    private Connection connectionOf(BleDevice bleDevice) {
        GpsSpeedDevice device = bleDevice == null ? null : GpsSpeedDevice.find(bleDevice.getMac());
        return device != null && device.getLink() instanceof Connection ? (Connection) device.getLink() : null;
    }

    private static byte[][] packets(byte[] data) {
        byte[][] packets = new byte[Math.max(1, (data.length + PACKET - 1) / PACKET)][];
        for (int i = 0; i < packets.length; i++) {
            packets[i] = Arrays.copyOfRange(data, i * PACKET, Math.min(data.length, (i + 1) * PACKET));
        }
        return packets;
    }

    private static BleException unreachable() {
        return new BleException(BleException.UNREACHABLE, "device not reachable");
    }

    private static BleException noCharacteristic(String uuid) {
        return new BleException(BleException.OTHER, "no such characteristic: " + uuid);
    }

    private void log(String msg) {
        if (log) {
            Log.d("BleManager", msg);
        }
    }

    private static void post(Runnable runnable, long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);
    }

    /**
     * One link to a device: the connect callback, and the notify callback of each characteristic.
     * The device's replies come in whole and leave here as packets of at most 20 bytes.
     */
    private static class Connection implements GpsSpeedDevice.Link {
        final GpsSpeedDevice device;
        final BleDevice bleDevice;
        final BleGattCallback callback;
        final Map<String, BleNotifyCallback> notifies = new HashMap<>();

        Connection(GpsSpeedDevice device, BleDevice bleDevice, BleGattCallback callback) {
            this.device = device;
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        @Override
        public void onNotify(String uuid, byte[] frame) {
            for (final byte[] packet : packets(frame)) {
                post(() -> {
                    BleNotifyCallback notify = notifies.get(uuid.toLowerCase(Locale.US));
                    if (device.getLink() == this && notify != null) {
                        notify.onCharacteristicChanged(packet);
                    }
                }, 0);
            }
        }

        /**
         * Status 8 is Android's GATT_CONN_TIMEOUT, what a link that drops by itself reports.
         */
        @Override
        public void onDropped() {
            post(() -> callback.onDisConnected(false, bleDevice, null, 8), 0);
        }
    }
}
