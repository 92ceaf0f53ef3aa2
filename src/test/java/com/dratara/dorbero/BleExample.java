/*
 * Runs the helper's calls in the order a caller would, from one JUnit test: enable, scan and
 * connect, a 0x07 request, a read of fff1, a version query, a firmware download, the 0xFF upgrade
 * handshake, a reconnect by MAC and an asset decode. The class is its own scan listener, so its
 * callbacks set the flags and fields that run() polls with Host.runUntil between steps. The
 * upgrade advances in onNotifyDecode, one write for each 0xFF reply.
 */
package com.dratara.dorbero;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;

import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.HexUtil;
import com.dorbero.ble.BleUtil;
import com.dorbero.ble.listener.BleEnableListener;
import com.dorbero.ble.listener.BleScanListener;
import com.dorbero.ble.listener.UpgradeListener;
import com.dorbero.ble.listener.VersionListener;
import com.dorbero.ble.protocol.ReadProtocolConfig;
import com.dorbero.ble.version.NetUtil;
import com.dorbero.ble.version.VersionBean;
import com.dorbero.ble.version.VersionConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import gpsspeed.GpsSpeedDevice;
import gpsspeed.VersionServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * One short example of the BLE helper library com.dorbero.ble, run as its users run it, with
 * Robolectric as the host (README: mvn -q test -Dtest=BleExample). It does a caller's part against
 * the GPSspeed device stand-in (-Ddevice=file, default stubs/gpsspeed/device.json) and the version
 * server stand-in, and prints each result as it arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class BleExample implements BleScanListener {
    private static final String SERVICE = uuid(0);
    /**
     * A bare Host, so no launcher activity runs; only the activity that the helper starts from the
     * application is brought up.
     */
    private final Host host = new Host();
    private BleUtil ble;
    private BleDevice device;
    private boolean enabled, notifying, answered, upgraded;
    /**
     * Volatile so that values stored by callbacks on other threads are seen by the polling loop;
     * null means the result has not arrived yet.
     */
    private volatile byte[] block, firmware, asset;
    private VersionBean version;

    @Test
    public void run() throws Exception {
        GpsSpeedDevice.switchOn(new File(System.getProperty("device", "stubs/gpsspeed/device.json")));
        VersionServer server = VersionServer.start(new File("stubs/gpsspeed/firmware"));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        // Set up as MyApplication does, with the device's frame layout for notifyDevice.
        ble = new BleUtil.Builder(app).setService(SERVICE).setWrite(uuid(3)).setNotify(uuid(4))
                .setProtocolConfig(new ReadProtocolConfig.Builder().setHead((byte) 0x0F).setLengthLocation(1)
                        .setLengthSub(4).setCmdLocation(2).setHeadLength(4).setTailLength(3).build())
                .setScanConfig(new BleScanRuleConfig.Builder().setDeviceName(true, "GPSspeed").setScanTimeOut(5000).build())
                .setVersionConfig(new VersionConfig.Builder().setUrl(server.url()).setUpgrade(uuid(1)).build())
                .create();
        ble.enableBle(new BleEnableListener() {
            @Override
            public void success() {
                print("enableBle: success");
                enabled = true;
            }

            @Override
            public void fail() {
                print("enableBle: fail");
            }
        });
        // enableBle starts an activity from the application; Host brings it up and answers the
        // Bluetooth prompt by allowing it, and success then sets enabled.
        host.startFromApplication();
        host.runUntil(() -> enabled, 5000);

        ble.scan(this, true);
        // The wait ends on onNotifySuccess; onConnectSuccess in this same listener sets the device
        // that the later writes use.
        host.runUntil(() -> notifying, 10000);

        // 0x07: the stored record with id 1, a reply that spans several packets.
        ble.write(device, frame(0x07, 1, 0));
        // frame(0x07, 1, 0) is 0F 05 07 00 01 00 09 FF FF; answered turns true on the first
        // decoded frame of any command.
        host.runUntil(() -> answered, 5000);

        ble.read(device, uuid(1), new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                // Bytes 11 and 12 print as major.minor with the minor in two digits, so 1 and 5
                // give 1.05; the value needs at least 13 bytes.
                print("read fff1: " + HexUtil.formatHexString(data) + " (version " + data[11] + "." + String.format("%02d", data[12]) + ")");
                block = data;
            }

            @Override
            public void onReadFailure(BleException exception) {
                print("read fff1 failed: " + exception);
            }
        });
        host.runUntil(() -> block != null, 5000);
        // The read block goes to the server as a hex string; the VersionBean stored here supplies
        // the download URL and the checksum for step 2.
        ble.questVersion(HexUtil.formatHexString(block), new VersionListener() {
            @Override
            public void success(VersionBean versionBean) {
                print("questVersion: version " + versionBean.getVersion() + ", force " + versionBean.getForce()
                        + ", download_url " + versionBean.getDownloadUrl() + ", checksum " + versionBean.getChecksum());
                version = versionBean;
            }

            @Override
            public void fail() {
                print("questVersion: fail");
            }
        });

        ble.download(version.getDownloadUrl(), new Downloaded() {
            @Override
            public void onDownloadSuccess(byte[] data) {
                print("download: " + data.length + " bytes");
                firmware = data;
            }
        });
        host.runUntil(() -> firmware != null, 10000);
        // The device's 0xFF handshake: step 0 (ready), step 1 (send data), then step 2 with the checksum.
        ble.write(device, frame(0xFF, 0, 0, 0));
        // frame(0xFF, 0, 0, 0) is 0F 06 FF 00 00 00 00 00 FF FF, because the sum 1 + 255 = 256
        // wraps to 00; upgraded is set on the last reply or on a failed transfer.
        host.runUntil(() -> upgraded, 20000);

        ble.stopNotify(device);
        print("stopNotify");
        ble.disconnect(device);
        // Lets the disconnect callbacks run before the next connect.
        host.run(500);
        // Cleared so that the wait below sees the notify of the new connection, not the one left
        // over from the scan.
        notifying = false;
        ble.connect(device.getMac(), this);
        host.runUntil(() -> notifying, 5000);
        ble.disconnect(device);
        host.run(500);

        ble.decodeAssets(app, "fonnts/ENTSANI.TTF", new Downloaded() {
            @Override
            public void onDownloadSuccess(byte[] data) {
                print("decodeAssets fonnts/ENTSANI.TTF: " + data.length + " bytes");
                asset = data;
            }
        });
        host.runUntil(() -> asset != null, 5000);
        server.stop();
    }

    @Override
    public void onScanStarted(boolean success) {
        print("scan started: " + success);
    }

    @Override
    public void onScanning(BleDevice bleDevice) {
        print("scan found " + bleDevice.getMac() + " " + bleDevice.getName());
    }

    @Override
    public void onScanFinished(List<BleDevice> scanResultList) {
        print("scan finished: " + scanResultList.size() + " device(s)");
    }

    @Override
    public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
        print("connected " + bleDevice.getMac());
        device = bleDevice;
    }

    @Override
    public void onConnectFail(BleDevice bleDevice, BleException exception) {
        print("connect failed: " + exception);
    }

    @Override
    public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
        print("disconnected " + device.getMac() + (isActiveDisConnected ? " (asked for)" : " (dropped)"));
    }

    @Override
    public void onNotifySuccess() {
        print("notifying");
        notifying = true;
    }

    @Override
    public void onNotifyFailure(BleException exception) {
        print("notify failed: " + exception);
    }

    @Override
    public void onNotify(byte[] data) {
        // Receives each raw packet; onNotifyDecode gets the command and body of each decoded
        // frame.
        print("packet: " + HexUtil.formatHexString(data, true));
    }

    @Override
    public void onNotifyDecode(byte cmd, byte[] body) {
        print("frame " + HexUtil.formatHexString(new byte[]{cmd}) + ": " + HexUtil.formatHexString(body, true));
        answered = true;
        // cmd is a signed byte, so 0xFF arrives as -1; masking it gives 255 to compare with the
        // int literal.
        if ((cmd & 0xff) != 0xFF) {
            return;
        }
        // body[0] is the device's step: 0 asks for step 1, 1 starts the transfer, and any other
        // value ends the wait, with 2 meaning success.
        if (body[0] == 0) {
            ble.write(device, frame(0xFF, 1, 0, 0));
        } else if (body[0] == 1) {
            ble.upgrade(device, firmware, new UpgradeListener() {
                @Override
                public void upgrading(int current, int total) {
                    print("upgrade: " + current + "/" + total);
                }

                @Override
                public void success() {
                    print("upgrade: sent");
                    // With checksum 1000 the payload is 1000 / 256 = 3 and 1001 % 256 = 233.
                    int checksum = version.getChecksum();
                    ble.write(device, frame(0xFF, 2, checksum / 256, (checksum + 1) % 256));
                }

                @Override
                public void fail() {
                    print("upgrade: fail");
                    // Setting upgraded on failure ends run()'s wait at once rather than after 20
                    // s.
                    upgraded = true;
                }
            });
        } else {
            print(body[0] == 2 ? "device: upgraded" : "device: upgrade failed");
            upgraded = true;
        }
    }

    /** A command frame: 0x0F, L, command, 0, payload, checksum, 0xFF, 0xFF. */
    private static byte[] frame(int cmd, int... payload) {
        // Four head bytes, then the payload, then three tail bytes; L is the payload length + 3,
        // so the frame is L + 4 bytes long, and the head and tail sizes match those given to
        // ReadProtocolConfig in run().
        byte[] frame = new byte[payload.length + 7];
        frame[0] = 0x0F;
        frame[1] = (byte) (payload.length + 3);
        frame[2] = (byte) cmd;
        // The checksum is 1 + cmd + each payload value, cut to its low byte by the cast below.
        int sum = 1 + cmd;
        for (int i = 0; i < payload.length; i++) {
            frame[4 + i] = (byte) payload[i];
            sum += payload[i];
        }
        frame[frame.length - 3] = (byte) sum;
        frame[frame.length - 2] = (byte) 0xFF;
        frame[frame.length - 1] = (byte) 0xFF;
        return frame;
    }

    private static String uuid(int n) {
        // n must be one digit: 0 gives fff0, the service, and 1, 3 and 4 give the read, write and
        // notify characteristics.
        return "0000fff" + n + "-0000-1000-8000-00805f9b34fb";
    }

    private static void print(String line) {
        System.out.println(line);
    }

    /**
     * Base for the download and decodeAssets listeners: it prints progress and failure and leaves
     * onDownloadSuccess to each use.
     */
    private abstract static class Downloaded implements NetUtil.OnDownloadListener {
        @Override
        public void onDownloading(int progress) {
            print("downloading: " + progress + "%");
        }

        @Override
        public void onDownloadFailed() {
            print("download failed");
        }
    }
}
