/*
 * Checks the BleUtil library through its public calls, configured by Builder with the device's
 * service, write and notify characteristics, a 1000 ms name-filtered scan, a frame protocol and a
 * version server. Recorder implements all four listener interfaces and the download listener,
 * turning each callback into a text line in the shared events list. Tests clear events before each
 * step and compare the lines in order. One test walks every call in turn: enable, scan, connect,
 * write, read, upgrade, stopNotify, disconnect, reconnect, version query, download and asset
 * decoding. The other feeds notification packets directly into the device link to check how frames
 * are put back together.
 */
package com.dratara.dorbero.ble;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.HexUtil;
import com.dorbero.ble.BleUtil;
import com.dorbero.ble.enable.BleEnableActivity;
import com.dorbero.ble.listener.BleEnableListener;
import com.dorbero.ble.listener.BleScanListener;
import com.dorbero.ble.listener.UpgradeListener;
import com.dorbero.ble.listener.VersionListener;
import com.dorbero.ble.protocol.ReadProtocolConfig;
import com.dorbero.ble.version.NetUtil;
import com.dorbero.ble.version.VersionBean;
import com.dorbero.ble.version.VersionConfig;
import com.dratara.dorbero.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 14: BleUtil's public calls as a plain caller makes them, against the device and server stand-ins. */
public class BleUtilTest extends AppTest {
    private static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    private static final String NOTIFY = "0000fff4-0000-1000-8000-00805f9b34fb";
    private static final String MAC = "D4:36:39:8A:51:C2";
    /**
     * Recorder is an inner class, so every Recorder in a test writes into this one list.
     */
    private final List<String> events = new ArrayList<>();
    private Application app;
    private BleUtil ble;

    /** Every event of the calls, in order, as text. */
    private class Recorder implements BleScanListener, BleEnableListener, UpgradeListener, VersionListener, NetUtil.OnDownloadListener {
        byte[] downloaded;
        /**
         * Counted down by download success or failure, so await returns after the first of the
         * two.
         */
        final CountDownLatch done = new CountDownLatch(1);

        public void onScanStarted(boolean success) {
            events.add("scan " + success);
        }

        public void onScanning(BleDevice bleDevice) {
            events.add("found " + bleDevice.getMac());
        }

        public void onScanFinished(List<BleDevice> list) {
            events.add("finished " + list.size());
        }

        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            events.add("connected " + bleDevice.getMac());
        }

        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            events.add("connect failed");
        }

        public void onDisConnected(boolean isActive, BleDevice device, BluetoothGatt gatt, int status) {
            events.add("disconnected " + isActive);
        }

        public void onNotifySuccess() {
            events.add("notify on");
        }

        public void onNotifyFailure(BleException exception) {
            events.add("notify failed");
        }

        public void onNotify(byte[] data) {
            events.add("packet " + data.length);
        }

        public void onNotifyDecode(byte cmd, byte[] body) {
            events.add("frame " + HexUtil.formatHexString(new byte[]{cmd}) + " " + HexUtil.formatHexString(body));
        }

        public void success() {
            events.add("success");
        }

        public void fail() {
            events.add("fail");
        }

        public void upgrading(int current, int total) {
            events.add("upgrading " + current + "/" + total);
        }

        public void success(VersionBean versionBean) {
            events.add("version " + versionBean.getVersion() + " force " + versionBean.getForce());
        }

        public void onDownloadSuccess(byte[] data) {
            downloaded = data;
            done.countDown();
        }

        public void onDownloading(int progress) {
            events.add("progress " + progress);
        }

        public void onDownloadFailed() {
            events.add("download failed");
            done.countDown();
        }
    }

    @Before
    public void create() {
        app = RuntimeEnvironment.getApplication();
        // Declares BLE support on the package manager so a BLE support check in the library
        // passes.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ble = new BleUtil.Builder(app)
                .setService(SERVICE)
                .setWrite("0000fff3-0000-1000-8000-00805f9b34fb")
                .setNotify(NOTIFY)
                .setScanConfig(new BleScanRuleConfig.Builder().setDeviceName(true, "GPSspeed").setScanTimeOut(1000).build())
                .setProtocolConfig(new ReadProtocolConfig.Builder().setHead((byte) 0x0F).setLengthLocation(1).setLengthSub(4)
                        .setCmdLocation(2).setHeadLength(4).setTailLength(3).setIgnoreCmd((byte) 0x0B).build())
                .setVersionConfig(new VersionConfig.Builder().setUrl(server.url())
                        .setUpgrade("0000fff1-0000-1000-8000-00805f9b34fb").build())
                .create();
    }

    private void idle(long ms) {
        // Advances the main looper clock by ms, running posted and delayed tasks that fall due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** enableBle with Bluetooth off: BleEnableActivity asks, the user answers, it reports and closes. */
    private void enable(Recorder recorder, boolean allow) {
        ble.enableBle(recorder);
        // enableBle starts BleEnableActivity, so the test builds that activity from the recorded
        // intent.
        Intent started = shadowOf(app).getNextStartedActivity();
        ActivityController<BleEnableActivity> controller = Robolectric.buildActivity(BleEnableActivity.class, started).setup();
        ShadowActivity.IntentForResult prompt = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());
        // The adapter state is set before the result arrives so it matches the answer the activity
        // receives.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(allow);
        shadowOf(controller.get()).receiveResult(prompt.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aCallerUsesEveryCall() throws Exception {
        Recorder recorder = new Recorder();
        enable(recorder, false);
        enable(recorder, true);
        assertEquals(Arrays.asList("fail", "success"), events);

        events.clear();
        ble.scan(recorder);
        // 1500 ms exceeds the 1000 ms scan timeout, so the scan finishes and reports its list.
        idle(1500);
        // With true, the scan also connects to the found device and turns on notify, hence the two
        // extra events.
        ble.scan(recorder, true);
        idle(1500);
        assertEquals(Arrays.asList("scan true", "found " + MAC, "finished 1",
                "scan true", "found " + MAC, "finished 1", "connected " + MAC, "notify on"), events);

        // The latest speed result: 35 bytes, in packets of 20 and 15, one frame whose body leaves
        // out 4 head and 3 tail bytes.
        events.clear();
        BleDevice device = new BleDevice(MAC, "GPSspeed");
        // The read request from TestDetailActivityTest. The reply frame of 35 bytes has a body of
        // 35 - 4 - 3 = 28 bytes, 56 hex digits.
        ble.write(device, new byte[]{0x0F, 4, 0x02, 0, 0, 3, (byte) 0xFF, (byte) 0xFF});
        idle(100);
        assertEquals(Arrays.asList("packet 20", "packet 15",
                "frame 02 0000003c000414000910171c2125292c2f313335363738393a3b3b3c"), events);

        events.clear();
        ble.read(device, "0000fff2-0000-1000-8000-00805f9b34fb", new BleReadCallback() {
            public void onReadSuccess(byte[] data) {
                events.add("battery " + data[2]);
            }

            public void onReadFailure(BleException exception) {
                events.add("read failed");
            }
        });
        // 45 bytes in 20-byte packets is 3 packets (20, 20, 5). The listener reports 1/3 and 2/3,
        // then success.
        ble.upgrade(device, new byte[45], recorder);
        idle(100);
        // After stopNotify, the write's reply produces no packet or frame events, as the expected
        // list shows.
        ble.stopNotify(device);
        ble.write(device, new byte[]{0x0F, 4, 0x02, 0, 0, 3, (byte) 0xFF, (byte) 0xFF});
        idle(100);
        // A disconnect asked for by the caller reports isActive true. Connecting again by MAC
        // turns notify back on.
        ble.disconnect(device);
        idle(100);
        ble.connect(MAC, recorder);
        idle(100);
        assertEquals(Arrays.asList("battery 80", "upgrading 1/3", "upgrading 2/3", "success", "disconnected true",
                "connected " + MAC, "notify on"), events);

        events.clear();
        // Both run at once. The test waits only on the download, then takes the version line to be
        // the first event and progress 100 to be the last.
        ble.questVersion("475053010203d4363951c20105", recorder);
        ble.download(server.url() + "/firmware/GPSspeed_1.06.bin", recorder);
        assertTrue(recorder.done.await(10, TimeUnit.SECONDS));
        assertArrayEquals(Files.readAllBytes(new File("stubs/gpsspeed/firmware/GPSspeed_1.06.bin").toPath()), recorder.downloaded);
        assertEquals("version 1.06 force 0", events.get(0));
        assertEquals("progress 100", events.get(events.size() - 1));

        Recorder asset = new Recorder();
        // Reads an app asset through the same download listener and compares it byte for byte with
        // the source file.
        ble.decodeAssets(app, "fonnts/ENTSANI.TTF", asset);
        assertTrue(asset.done.await(10, TimeUnit.SECONDS));
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/fonnts/ENTSANI.TTF").toPath()), asset.downloaded);
    }

    private static byte[] frame(int cmd, int length) {
        byte[] frame = new byte[length];
        // Body bytes sit at indices 4 to length - 4. frame(0x0A, 9) has byte 1 = 5 and a body of
        // 0x44, 0x45. Byte length - 3 stays 0 and the last two bytes are 0xFF.
        for (int i = 4; i < length - 3; i++) {
            frame[i] = (byte) (0x40 + i);
        }
        frame[0] = 0x0F;
        frame[1] = (byte) (length - 4);
        frame[2] = (byte) cmd;
        frame[length - 2] = frame[length - 1] = (byte) 0xFF;
        return frame;
    }

    @Test
    public void notifyPutsFramesBackTogether() {
        Recorder recorder = new Recorder();
        // Connecting turns on notify, so packets given to the link reach the Recorder.
        ble.connect(MAC, recorder);
        idle(100);
        byte[] a = frame(0x06, 26);
        a[20] = 0x0F; // its second packet starts with the head byte: a continuation all the same
        byte[] b = frame(0x08, 26);
        byte[] c = frame(0x0A, 9);
        byte[] d = frame(0x04, 26);
        byte[][] packets = {
                {0x01, 0x02, 0x03},                                   // continuation with no frame open: dropped
                Arrays.copyOf(a, 20),
                frame(0x0B, 7),                                       // ignored command mid-frame: dropped
                Arrays.copyOfRange(a, 20, 26),
                Arrays.copyOf(b, 20),
                frame(0x05, 20),                                      // longer than the frame's rest: frame dropped
                Arrays.copyOfRange(b, 20, 26),                        // nothing open any more: dropped
                c,
                Arrays.copyOf(frame(0x03, 9), 12),                    // longer than its own frame: dropped
                c,
                Arrays.copyOf(d, 20),
                Arrays.copyOfRange(d, 16, 26),                        // longer than the frame's rest: frame dropped
                c};
        events.clear();
        for (byte[] packet : packets) {
            // Packets go straight into the device link's notify path for the notify
            // characteristic, with no write asking for them.
            device.getLink().onNotify(NOTIFY, packet);
        }
        idle(100);
        // Every packet is reported as it arrives, but frames only when complete: a's 19-byte body,
        // then c's two-byte body three times.
        assertEquals(Arrays.asList("packet 3", "packet 20", "packet 7", "packet 6",
                "frame 06 " + HexUtil.formatHexString(Arrays.copyOfRange(a, 4, 23)),
                "packet 20", "packet 20", "packet 6", "packet 9",
                "frame 0a " + HexUtil.formatHexString(Arrays.copyOfRange(c, 4, 6)),
                "packet 12", "packet 9", "frame 0a " + HexUtil.formatHexString(Arrays.copyOfRange(c, 4, 6)),
                "packet 20", "packet 10", "packet 9", "frame 0a " + HexUtil.formatHexString(Arrays.copyOfRange(c, 4, 6))), events);
    }
}
