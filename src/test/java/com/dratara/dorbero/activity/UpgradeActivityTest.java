/*
 * Robolectric checks of the firmware upgrade, from the prompt after connecting through
 * AppSettingActivity to UpgradeActivity writing the image and reporting the device's new version.
 * Tests use the shared server or start their own VersionServer over a temporary folder, set
 * through the gpsspeed.version.url property; @After stops it. upgrade taps yes and records each
 * percentage the first UpgradeActivity shows. The tests then compare that list, the status string,
 * the device's version and the last frame sent.
 */
package com.dratara.dorbero.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.dratara.dorbero.AppTest;
import com.dratara.dorbero.R;
import com.dratara.dorbero.api.Dev;
import com.clj.fastble.data.BleDevice;
import com.dratara.dorbero.bean.DeviceInfo;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import gpsspeed.VersionServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the firmware upgrade, from the version server's answer to the device's new version. */
public class UpgradeActivityTest extends AppTest {
    /**
     * Relative path, resolved against the working directory of the test run. The file is read for
     * its bytes and its name.
     */
    private static final File FIRMWARE = new File("stubs/gpsspeed/firmware/GPSspeed_1.06.bin");
    private VersionServer own;
    private File dir;

    @After
    public void stopOwn() {
        if (own != null) {
            own.stop();
        }
    }

    /** A version server of this test's own over a folder holding these files (name, content). */
    private void ownServer(Object... files) throws Exception {
        dir = Files.createTempDirectory("firmware").toFile();
        // Arguments come in name, content pairs. An empty file named force goes with the forced
        // prompt in the forced-upgrade test.
        for (int i = 0; i < files.length; i += 2) {
            Files.write(new File(dir, (String) files[i]).toPath(), (byte[]) files[i + 1]);
        }
        own = VersionServer.start(dir);
        // Points the app's version requests at own instead of the shared server.
        System.setProperty("gpsspeed.version.url", own.url());
    }

    /** Taps the upgrade dialog's yes; the percentages UpgradeActivity shows are kept from its start. */
    private List<String> upgrade() {
        List<String> shown = new ArrayList<>();
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        };
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityPostCreated(Activity activity, Bundle state) {
                // Runs after onCreate, so the percentage view exists. The isEmpty check means an
                // UpgradeActivity created after recording began gets no second watcher that would
                // double entries.
                if (activity instanceof UpgradeActivity && shown.isEmpty()) {
                    ((TextView) activity.findViewById(R.id.mPercentageTv)).addTextChangedListener(watcher);
                }
            }
            public void onActivityCreated(Activity activity, Bundle state) {}
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            public void onActivityDestroyed(Activity activity) {}
        });
        // The list is returned while empty and filled as the upgrade runs, so callers read it
        // after waiting for a status.
        host.tap("confirm_btn");
        return shown;
    }

    private boolean status(int id) {
        // True only when UpgradeActivity is in front and mStatusTv shows exactly the given string
        // resource.
        return host.front() instanceof UpgradeActivity && host.shows("mStatusTv") && text("mStatusTv").equals(string(id));
    }

    @Test
    public void upgradesFromSettings() {
        startConnected();
        assertEquals(string(R.string.upgradecontent), text("dialog_message"));
        host.tap("cancel_btn");
        host.tap("llRight");
        DeviceInfo sent = host.front(AppSettingActivity.class).getIntent().getParcelableExtra("deviceInfo");
        // The code sent to settings is the one BleUtilTest passes to questVersion.
        assertEquals("475053010203d4363951c20105", sent.getSixteenCode());
        assertTrue(host.runUntil(() -> text("version_tv").equals(string(R.string.discover_new_version)), 5000));
        host.tap("version_rl");
        List<String> shown = upgrade();
        assertTrue(host.runUntil(() -> status(R.string.firmware_upgraded_success), 10000));
        // 310 bytes: 16 packets of at most 20, each with its percentage, between 0 % and 100 %.
        assertEquals(Arrays.asList("0%", "6%", "12%", "18%", "24%", "30%", "37%", "43%", "49%", "55%", "61%", "68%",
                "74%", "80%", "86%", "92%", "99%", "100%"), shown);
        // The device reports the new version only after a full, accepted image; the failure test
        // below keeps 1.05.
        assertEquals("1.06", device.getVersion());
        host.tap("mBackTv");
        assertEquals("V1.06", text("version_tv"));
    }

    /**
     * Own server with a forced answer: low battery blocks the upgrade, a changed image is rejected
     * by the device, retry repeats it, and a vanished file stops the download.
     */
    @Test
    public void forcedUpgradeRefusesLowBatteryAndFailsOnTheDeviceAndOnDownload() throws Exception {
        byte[] firmware = Files.readAllBytes(FIRMWARE.toPath());
        ownServer(FIRMWARE.getName(), firmware, "force", new byte[0]);
        device.getStatus().battery = 15;
        startConnected();
        assertEquals(string(R.string.upgradecontent_force), text("dialog_message"));
        // A forced prompt offers no way to decline.
        assertFalse(host.shows("cancel_btn"));
        host.tap("confirm_btn");
        assertEquals(string(R.string.battery_signal_weak), text("hint"));
        host.tap("confirm");
        assertNull(host.front(UpgradeActivity.class));

        // The image changes after the server gave its checksum: the device finds it wrong.
        device.getStatus().battery = 80;
        // Waits until Main shows the new battery level, so the next yes is judged against 80 and
        // not 15.
        assertTrue(host.runUntil(() -> ((TextView) host.front().findViewById(R.id.electricity_num_tv)).getText().toString().equals("80%"), 5000));
        firmware[40]++;
        Files.write(new File(dir, FIRMWARE.getName()).toPath(), firmware);
        List<String> shown = upgrade();
        assertTrue(host.runUntil(() -> status(R.string.firmware_upgrade_failure), 10000));
        assertEquals("1.05", device.getVersion());
        // On failure the last entry is 99%; 100% appears only after the device accepts the image.
        assertEquals("99%", shown.get(shown.size() - 1));
        // Retry writes the whole image again.
        shown.clear();
        host.tap("mRetryTv");
        assertTrue(host.runUntil(() -> status(R.string.firmware_upgrade_failure) && shown.contains("99%"), 10000));
        // 17 entries, the full 0% to 99% run of the success case without 100%, so retry sends all
        // 16 packets again.
        assertEquals(18 - 1, shown.size());
        host.tap("llLeftGoBack");
        assertNotNull(host.front(MainActivity.class));
        // Byte 2 is the command and byte 4 the first body byte, the same positions BleUtilTest's
        // protocol config uses.
        assertEquals((byte) 0xFF, device.getLastFrame()[2]);
        assertEquals(0, device.getLastFrame()[4]);

        // The firmware is gone when it is fetched.
        host.tap("llRight");
        assertTrue(host.runUntil(() -> text("version_tv").equals(string(R.string.discover_new_version)), 5000));
        // Deleted after the version answer but before the tap, so only the download finds it
        // missing.
        assertTrue(new File(dir, FIRMWARE.getName()).delete());
        host.tap("version_rl");
        upgrade();
        // The loading dialog closes and no upgrade starts; Back leaves.
        assertTrue(host.runUntil(() -> host.dialog() == null, 5000));
        // Runs another second so that a late start of UpgradeActivity would show mPercentageTv.
        host.run(1000);
        assertFalse(host.shows("mPercentageTv"));
        host.tap("mBackTv");
        assertNotNull(host.front(AppSettingActivity.class));
    }

    /** Back while the link is gone without notice: the failed cancel is not sent again once the screen is gone. */
    @Test
    public void aFailingCancelStopsWithTheScreen() throws Exception {
        // The screen is built directly with a device set on Dev and an upgrade URL pointing at a
        // file the shared server does not hold.
        Dev.getInstance().setBleDevice(new BleDevice("D4:36:39:8A:51:C2", "GPSspeed"));
        DeviceInfo info = new DeviceInfo();
        info.setUpgradeUrl("{\"version\":\"1.06\",\"download_url\":\"" + server.url() + "/none.bin\",\"checksum\":\"0\"}");
        ActivityController<UpgradeActivity> screen = Robolectric.buildActivity(UpgradeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UpgradeActivity.class).putExtra("device", info)).setup();
        // Back asks to cancel the upgrade; the screen is then torn down at once.
        screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.pause().stop().destroy();
        long[] sent = new long[2];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 10; j++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Counts cancel sends logged so far. Equal counts after two further rounds of looper
            // runs mean no cancel was sent after destroy.
            sent[i] = ShadowLog.getLogsForTag("UpgradeActivity").stream().filter(log -> log.msg.startsWith("sendUpgradeCancelData")).count();
        }
        assertEquals(sent[0], sent[1]);
    }

    /**
     * The server holds only 1.05, the version the device reports, so no prompt appears and the
     * version row is disabled.
     */
    @Test
    public void noPromptWhenTheServerHasNoNewerVersion() throws Exception {
        ownServer("GPSspeed_1.05.bin", Files.readAllBytes(FIRMWARE.toPath()));
        startConnected();
        assertNull(host.dialog());
        host.tap("llRight");
        host.run(1000);
        assertEquals("V1.05", text("version_tv"));
        assertFalse(host.find("version_rl", 0).isEnabled());
    }
}
