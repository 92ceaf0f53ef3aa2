/*
 * Wraps the FastBle BleManager singleton as one process-wide helper. Builder.create() copies the
 * service, notify and write UUIDs plus the protocol and version configs into the single BleUtil
 * instance, and initializes BleManager, NetUtil and the scan rule. A successful connect always
 * leads into notifyDevice, which subscribes to the notify characteristic. When a
 * ReadProtocolConfig is set, notifyDevice also rebuilds notification packets into frames using the
 * shared fields proCmd, lastPos and dataLength, then hands the command byte and body to the
 * listener. Writes, reads and chip upgrades use the same configured service, while version queries
 * and downloads go to NetUtil.
 */
package com.dorbero.ble;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.dorbero.ble.enable.BleEnableActivity;
import com.dorbero.ble.enable.EnbleUtil;
import com.dorbero.ble.listener.BleDeviceListener;
import com.dorbero.ble.listener.BleEnableListener;
import com.dorbero.ble.listener.BleScanListener;
import com.dorbero.ble.listener.UpgradeListener;
import com.dorbero.ble.listener.VersionListener;
import com.dorbero.ble.protocol.ReadProtocolConfig;
import com.dorbero.ble.tool.BleScan;
import com.dorbero.ble.version.NetUtil;
import com.dorbero.ble.version.VersionConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BleUtil {
    /**
     * Sole instance, created on the first getInstance call.
     */
    private static BleUtil instance;
    /**
     * Characteristic UUID strings, set only by Builder.create(); they stay null until then, and
     * every subscribe, write and default read here uses them.
     */
    private String service, notify, write;
    /**
     * When null, notifyDevice passes raw packets to onNotify and does no frame decoding.
     */
    private ReadProtocolConfig protocolConfig;
    private BleDevice upgradeDevice;
    private byte[][] upgradeDatas;
    /**
     * Counts onNotifyFailure callbacks across all devices subscribed through notifyDevice.
     */
    int notifyFailCount = 0;
    private UpgradeListener upgradeListener;
    private int curPage;
    /**
     * Buffer for the frame being rebuilt, sized from the length byte of its head packet.
     */
    private byte[] proCmd;
    /**
     * Bytes copied into proCmd so far; zero means no frame is in progress and continuation packets
     * are dropped.
     */
    private int lastPos;
    private int allCount;
    /**
     * Expected total frame length; reset to zero when a frame completes or is dropped.
     */
    private int dataLength;
    /**
     * Supplies the upgrade characteristic UUID for the three-argument upgrade.
     */
    private VersionConfig versionConfig;

    /**
     * Double-checked locking: the outer null test skips the lock once the instance exists, and the
     * inner test stops two racing threads from each creating one.
     */
    public static BleUtil getInstance() {
        if (instance == null) {
            synchronized (BleUtil.class) {
                if (instance == null) {
                    instance = new BleUtil();
                }
            }
        }
        return instance;
    }

    /**
     * Only returns a Builder; the singleton's fields change when create() is called.
     */
    public Builder init(Application context) {
        return new Builder(context);
    }

    public static BleManager getBleManager() {
        return BleManager.getInstance();
    }

    private BleUtil() {
    }

    /**
     * 开启蓝牙或检测是否支持蓝牙
     *
     * @param bleEnableListener
     */
    public void enableBle(BleEnableListener bleEnableListener) {
        // With no BLE support, fail() is called and nothing else happens.
        if (!getBleManager().isSupportBle()) {
            if (bleEnableListener != null) {
                bleEnableListener.fail();
            }
            return;
        }
        // Bluetooth already on reports success right away, without starting any activity.
        if (getBleManager().isBlueEnable()) {            //如果蓝牙打开
            if (bleEnableListener != null) {
                bleEnableListener.success();
            }
        } else {                                       //蓝牙未开启
            // The listener is kept in EnbleUtil so that BleEnableActivity can report the user's
            // answer to it later.
            EnbleUtil.setEnableListener(bleEnableListener);
            Context context = BleManager.getInstance().getContext();
            Intent intent = new Intent(context, BleEnableActivity.class);
            // The context comes from BleManager (the Application passed to init), not an Activity,
            // and Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from such a
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * 蓝牙扫描 默认不连接
     *
     * @param bleScanListener
     */
    public void scan(BleScanListener bleScanListener) {
        // Same as scan(listener, false): scan only, without connecting.
        BleScan.getInstance().scan(bleScanListener, false);
    }

    /**
     * 蓝牙扫描
     *
     * @param bleScanListener
     * @param isConnectFirst  ：默认为false，只扫描 为true直接连接
     */
    public void scan(BleScanListener bleScanListener, boolean isConnectFirst) {
        BleScan.getInstance().scan(bleScanListener, isConnectFirst);
    }

    /**
     * 连接蓝牙
     *
     * @param bleDevice
     */
    public void connect(final BleDevice bleDevice, final BleDeviceListener bleDeviceListener) {
        // An already connected device skips the GATT connect and only re-subscribes, so the
        // listener gets no onConnectSuccess in that case.
        if (getBleManager().isConnected(bleDevice)) {
            notifyDevice(bleDevice, bleDeviceListener);
        } else {
            BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
                @Override
                public void onStartConnect() {

                }

                @Override
                public void onConnectFail(BleDevice bleDevice, BleException exception) {
                    if (bleDeviceListener != null) {
                        bleDeviceListener.onConnectFail(bleDevice, exception);
                    }
                }

                @Override
                public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                    if (bleDeviceListener != null) {
                        bleDeviceListener.onConnectSuccess(bleDevice, gatt, status);
                    }
                    // Subscription follows every successful connect, so decoded frames start
                    // arriving without a further call.
                    notifyDevice(bleDevice, bleDeviceListener);
                }

                @Override
                public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                    if (bleDeviceListener != null) {
                        bleDeviceListener.onDisConnected(isActiveDisConnected, device, gatt, status);
                    }
                }
            });
        }
    }

    /**
     * 通过MAC地址连接设备
     *
     * @param macAddress
     * @param bleDeviceListener
     */
    public void connect(String macAddress, final BleDeviceListener bleDeviceListener) {
        // Unlike the BleDevice overload, this one never checks whether the device is already
        // connected.
        BleManager.getInstance().connect(macAddress, new BleGattCallback() {
            @Override
            public void onStartConnect() {

            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                if (bleDeviceListener != null) {
                    bleDeviceListener.onConnectFail(bleDevice, exception);
                }
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                if (bleDeviceListener != null) {
                    bleDeviceListener.onConnectSuccess(bleDevice, gatt, status);
                }
                notifyDevice(bleDevice, bleDeviceListener);

            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                if (bleDeviceListener != null) {
                    bleDeviceListener.onDisConnected(isActiveDisConnected, device, gatt, status);
                }
            }
        });
    }

    public void notifyDevice(final BleDevice bleDevice, final BleDeviceListener bleDeviceListener) {

        // Stopping any existing subscription first lets a repeated call, such as one from connect
        // on an already connected device, subscribe afresh with the new listener.
        getBleManager().stopNotify(bleDevice, service, notify);
        getBleManager().notify(bleDevice, service, notify, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                //已订阅notify
                if (bleDeviceListener != null) {
                    bleDeviceListener.onNotifySuccess();
                }

            }

            @Override
            public void onNotifyFailure(BleException exception) {
                //订阅notify失败
                if (bleDeviceListener != null) {
                    bleDeviceListener.onNotifyFailure(exception);
                }
                notifyFailCount++;
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                try {
                    if (bleDeviceListener != null) {
                        // Every packet reaches onNotify raw, before and whether or not frame
                        // decoding accepts it.
                        bleDeviceListener.onNotify(data);
                        if (protocolConfig != null) {
                            if (data == null) {
                                return;
                            }
                            // A packet whose first byte equals the configured head byte starts a
                            // frame, unless a frame is already in progress.
                            if (data[0] == protocolConfig.getHead()) {  //起始位
                                if (lastPos == 0) {
                                    // The length byte is masked with 0xff to read it as 0..255,
                                    // then lengthSub is added; for example, length byte 16 with
                                    // lengthSub 4 gives a 20-byte frame, so a 20-byte packet
                                    // completes it at once and a 12-byte packet leaves 8 bytes for
                                    // the next.
                                    dataLength = (0xff & data[protocolConfig.getLengthLocation()]) + protocolConfig.getLengthSub();  //总长度

                                    proCmd = new byte[dataLength];
                                    // A first packet longer than its frame is dropped.
                                    if (data.length > proCmd.length) {
                                        dataLength = 0;
                                        proCmd = new byte[0];
                                        return;
                                    }
                                    System.arraycopy(data, 0, proCmd, 0, data.length);
                                } else {
                                    // A head byte seen mid-frame is either skipped, when the byte
                                    // at cmdLocation is in ignoreCmd, leaving the partial frame as
                                    // it was, or appended as ordinary continuation data.
                                    boolean isIgnore = false;
                                    if (protocolConfig.getIgnoreCmd() != null) {
                                        byte[] ignoreCmd = protocolConfig.getIgnoreCmd();
                                        for (int i = 0; i < ignoreCmd.length; i++) {
                                            if (ignoreCmd[i] == data[protocolConfig.getCmdLocation()]) {
                                                isIgnore = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (isIgnore) {
                                        return;
                                    }
                                    if (!appendToFrame(data)) {
                                        return;
                                    }
                                }
                            } else {     //非起始位
                                // A continuation packet with no frame in progress is discarded.
                                if (lastPos == 0) {
                                    return;
                                }
                                if (!appendToFrame(data)) {
                                    return;
                                }
                            }
                            // Advanced only after a successful copy, because every rejected packet
                            // returns above.
                            lastPos += data.length;

                            // Continuing the 20-byte example, packets of 12 and 8 bytes bring
                            // lastPos to 12 and then 20, which equals dataLength and triggers
                            // decoding.
                            if (dataLength != 0 && dataLength == lastPos) {//传送完毕
                                lastPos = 0;
                                dataLength = 0;
                                // The body drops headLength bytes at the front and tailLength at
                                // the end; a 20-byte frame with head 4 and tail 2 gives a 14-byte
                                // body copied from offset 4.
                                byte[] body = new byte[proCmd.length - protocolConfig.getHeadLength() - protocolConfig.getTailLength()];
                                System.arraycopy(proCmd, protocolConfig.getHeadLength(), body, 0, body.length);
                                // The command byte is read from the full frame at cmdLocation, not
                                // from the body.
                                bleDeviceListener.onNotifyDecode(proCmd[protocolConfig.getCmdLocation()], body);
                                // With lastPos and dataLength already zero, the next head packet
                                // starts a new frame.
                                proCmd = null;
                            }
                        }

                    }
                } catch (Exception e) {
                    // Any exception while decoding, including one thrown by the listener, is
                    // printed and the packet is lost; frame fields keep whatever values they had
                    // reached.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Appends a packet at lastPos. A packet longer than the frame's rest (长度错误) drops the frame
     * and returns false.
     */
    private boolean appendToFrame(byte[] data) {
        // The room left is proCmd.length - lastPos; for the 20-byte frame after a 12-byte packet,
        // a packet of more than 8 bytes drops the frame.
        if (data.length > proCmd.length - lastPos) {
            dataLength = 0;
            lastPos = 0;
            proCmd = new byte[0];
            return false;
        }
        System.arraycopy(data, 0, proCmd, lastPos, data.length);
        return true;
    }

    public void disconnect(BleDevice bleDevice) {
        getBleManager().disconnect(bleDevice);
    }

    public void stopNotify(BleDevice bleDevice) {
        // Uses the configured service and notify UUIDs, so it only stops subscriptions made
        // through notifyDevice.
        getBleManager().stopNotify(bleDevice, service, notify);
    }

    public void disconnectAll() {
        // Disconnects every device BleManager holds, not only those connected through this class.
        getBleManager().disconnectAllDevice();
    }

    public void write(BleDevice bleDevice, final byte[] datas) {
        // Sends with no caller callback, so the write result is discarded.
        write(bleDevice, datas, null);
    }

    public void write(BleDevice bleDevice, final byte[] datas, BleWriteCallback bleWriteCallback) {
        // A null callback is replaced by a no-op one; the data goes to the configured write
        // characteristic.
        getBleManager().write(bleDevice, service, write, datas, bleWriteCallback == null ? new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
            }

            @Override
            public void onWriteFailure(BleException exception) {
            }
        } : bleWriteCallback);
    }

    public void read(BleDevice bleDevice, String uuid_read, BleReadCallback bleReadCallback) {

        // Uses the configured service with a caller-chosen characteristic; a null callback becomes
        // a no-op one, so the value read is discarded.
        getBleManager().read(bleDevice, service, uuid_read, bleReadCallback == null ? new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
            }

            @Override
            public void onReadFailure(BleException exception) {
            }
        } : bleReadCallback);
    }

    public void read(BleDevice bleDevice, String service_uuid, String uuid_read, BleReadCallback bleReadCallback) {
        // Like the read above, but the caller also picks the service UUID.
        getBleManager().read(bleDevice, service_uuid, uuid_read, bleReadCallback == null ? new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
            }

            @Override
            public void onReadFailure(BleException exception) {
            }
        } : bleReadCallback);
    }

    public void questVersion(String url, VersionListener versionListener) {
        // Delegated to NetUtil, which create() gives the same VersionConfig.
        NetUtil.getInstance().questVersion(url, versionListener);
    }

    /**
     * 芯片升级
     *
     * @param bleDevice
     * @param datas
     * @param upgradeListener
     */
    public void upgrade(BleDevice bleDevice, byte[] datas, UpgradeListener upgradeListener) {
        // FastBle's split write: the data is cut into packets and each is sent only after the last
        // succeeds, 1 ms apart; each packet's callback reports progress until current equals
        // total, which counts as success.
        getBleManager().write(bleDevice, service, versionConfig.getUpgrade(), datas, true, true, 1, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if (current != total) {
                    upgradeListener.upgrading(current, total);
                } else {
                    upgradeListener.success();
                }
            }

            @Override
            public void onWriteFailure(BleException exception) {
                upgradeListener.fail();
            }
        });
    }

    /**
     * 芯片升级
     *
     * @param bleDevice
     * @param datas
     * @param upgradeListener
     */
    public void upgrade(BleDevice bleDevice, byte[] datas, String upgrade, UpgradeListener upgradeListener) {
        // Same split write as the other upgrade, but to a characteristic UUID the caller passes
        // instead of the one from VersionConfig.
        getBleManager().write(bleDevice, service, upgrade, datas, true, true, 1, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if (current != total) {
                    upgradeListener.upgrading(current, total);
                } else {
                    upgradeListener.success();
                }
            }

            @Override
            public void onWriteFailure(BleException exception) {
                upgradeListener.fail();
            }
        });
    }

    public void download(String url, NetUtil.OnDownloadListener onDownloadListener) {
        // Delegated to NetUtil; the result arrives through the listener.
        NetUtil.getInstance().download(url, onDownloadListener);
    }

    public void decodeAssets(Context context, final String url, final NetUtil.OnDownloadListener onDownloadListener) {

        // Reading runs on a new thread, so onDownloadSuccess and onDownloadFailed are called on
        // that worker thread, not the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Resources resources = context.getResources();
                    AssetManager am = resources.getAssets();
                    // The url is a path relative to the app's assets folder.
                    InputStream is = am.open(url);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    while ((len = is.read(buffer)) != -1) {
                        baos.write(buffer, 0, len);
                    }
                    is.close();
                    baos.close();
                    // The whole asset is held in memory and handed over as one array.
                    onDownloadListener.onDownloadSuccess(baos.toByteArray());
                } catch (IOException e) {
                    e.printStackTrace();
                    // Any IOException, such as a missing asset, reports failure with no data.
                    onDownloadListener.onDownloadFailed();
                }

            }
        }).start();


    }

    /**
     * 按20字节分包
     *
     * @param data
     * @return
     */
    private byte[][] splitUpgradeDatas(byte[] data) {
        // Page count is the length divided by 20, rounded up; 45 bytes give 2 full pages plus 1
        // for the remainder, so 3.
        int page = data.length / 20;
        if (data.length % 20 != 0) {
            page++;
        }
        byte[][] datas = new byte[page][];
        for (int i = 0; i < datas.length; i++) {
            // More than 19 bytes left means a full 20-byte page; otherwise the last page takes
            // what remains, e.g. 5 bytes of the 45.
            if (data.length - i * 20 > 19) {
                datas[i] = new byte[20];
            } else {
                datas[i] = new byte[data.length - i * 20];
            }
            System.arraycopy(data, i * 20, datas[i], 0, datas[i].length);
        }
        return datas;
    }


    /**
     * Collects settings; none take effect until create() copies them into the singleton.
     */
    public static class Builder {
        private String service, notify, write;
        private ReadProtocolConfig protocolConfig;
        private VersionConfig versionConfig;
        private BleScanRuleConfig scanRuleConfig;
        private Application context;

        public Builder(Application context) {
            this.context = context;
        }

        public Builder setService(String service) {
            this.service = service;
            return this;
        }

        public Builder setWrite(String write) {
            this.write = write;
            return this;
        }

        public Builder setNotify(String notify) {
            this.notify = notify;
            return this;
        }

        public Builder setScanConfig(BleScanRuleConfig scanConfig) {
            this.scanRuleConfig = scanConfig;
            return this;
        }

        public Builder setProtocolConfig(ReadProtocolConfig protocolConfig) {
            this.protocolConfig = protocolConfig;
            return this;
        }

        public Builder setVersionConfig(VersionConfig versionConfig) {
            this.versionConfig = versionConfig;
            return this;
        }

        public BleUtil create() {
            // BleManager is initialized first because enableBle takes its context from it and
            // every other call goes through it.
            BleManager.getInstance().init(context);    //初始化蓝牙
            // create() writes into the shared singleton, so calling it again replaces the
            // configuration for all callers.
            BleUtil bleUtil = BleUtil.getInstance();
            bleUtil.service = service;
            bleUtil.notify = notify;
            bleUtil.write = write;
            bleUtil.protocolConfig = protocolConfig;
            bleUtil.versionConfig = versionConfig;
            NetUtil netUtil = NetUtil.getInstance();
            // NetUtil receives the same VersionConfig as this class.
            netUtil.setConfig(versionConfig);
            BleManager.getInstance().initScanRule(scanRuleConfig);  //扫描配置
            return bleUtil;
        }
    }
}
