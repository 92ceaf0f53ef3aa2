/*
 * Runs MainActivity through the shared host against a GpsSpeedDevice that keeps the last frame
 * written and exposes its status, records and link. connect() is the usual start: it connects,
 * dismisses the upgrade prompt and waits for the first status poll. Each test then changes the
 * device status and waits for Main to show it, or taps a control and reads the frame that went
 * out. The helpers read texts, visibility and drawable resources from Main, the command byte of
 * the last frame, and which prompt is showing, so a test can check both the screen and what was
 * sent.
 */
package com.dratara.dorbero.activity;

import android.bluetooth.BluetoothAdapter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratara.dorbero.AppTest;
import com.dratara.dorbero.Host;
import com.dratara.dorbero.R;
import com.dratara.dorbero.tool.CustomDialog;
import com.dratara.dorbero.tool.PromptDialog;
import com.dratara.dorbero.tool.SharedPreferencesUtils;
import com.dratara.dorbero.tool.ShowNameDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import gpsspeed.GpsSpeedDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 2, 3, 4 and 13 on MainActivity against the device stand-in, then the rules they rest on.
 */
public class MainActivityTest extends AppTest {
    /**
     * Set by connect() or by a test that starts its own host; the helpers read views from it.
     */
    private MainActivity main;

    /** Connects, closes the upgrade prompt and waits for the first status poll. */
    private void connect() {
        main = startConnected();
        // The upgrade prompt is a CustomDialog that shows only after the version check, so it is
        // awaited before cancel_btn is tapped.
        assertTrue(host.runUntil(() -> host.dialog() instanceof CustomDialog, 20000));
        host.tap("cancel_btn");
        // The battery text gains its % sign only from a status reply, which marks the first poll.
        assertTrue(host.runUntil(() -> text(R.id.electricity_num_tv).endsWith("%"), 20000));
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int image(int id) {
        // The resource id the image's drawable was created from, so icons are compared by id.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int lastCommand() {
        // Byte 2 of a frame is its command; -1 means nothing has been written yet.
        return device.getLastFrame() == null ? -1 : device.getLastFrame()[2];
    }

    private boolean prompt(int text) {
        // True only for a PromptDialog whose hint text is the given string.
        return host.dialog() instanceof PromptDialog
                && ((TextView) host.dialog().findViewById(R.id.hint)).getText().toString().equals(string(text));
    }

    @Test
    public void findsAndConnectsTheDevice() {
        // Uses a fresh host rather than connect(), so the chooser dialog with the scanned device's
        // name can be seen.
        host = Host.start();
        assertTrue(host.runUntil(() -> host.dialog() instanceof ShowNameDialog, 20000));
        assertEquals("GNSS51C2", ((TextView) host.find("name_tv", 0)).getText().toString());
        main = host.front(MainActivity.class);
        host.tap("item_rl");
        // Notify on, then the clock frame; the name, the version and the server check follow.
        assertTrue(host.runUntil(() -> lastCommand() == 0x0B, 20000));
        assertTrue(host.runUntil(() -> host.dialog() instanceof CustomDialog, 20000));
        host.tap("cancel_btn");
        assertTrue(host.runUntil(() -> text(R.id.dhop_tv).equals("9"), 20000));
        // The title shows the name read from the device.
        assertEquals("GPSspeed", text(R.id.tvCenterTitle));

        // The Bluetooth icon scans again, and the last device reconnects without the chooser.
        Object link = device.getLink();
        // The 9 s run covers the rescan and the reconnect; a new link object shows that a fresh
        // connection was made.
        host.tap("bluetooth_iv");
        host.run(9000);
        assertFalse(host.dialog() instanceof ShowNameDialog);
        assertNotNull(device.getLink());
        assertNotSame(link, device.getLink());

        // Bluetooth off: a toast instead of a scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        main.findViewById(R.id.bluetooth_iv).performClick();
        host.run(100);
        assertEquals(string(R.string.open_ble), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTheLiveStatus() {
        // Set before connecting, so Main shows miles and feet from the first poll on.
        SharedPreferencesUtils.setParam(RuntimeEnvironment.getApplication(), "device_unit", 1);
        connect();
        GpsSpeedDevice.Status status = device.getStatus();
        status.satellites = 120;
        status.hdop = 40;
        status.battery = 50;
        // Speed 1234 is 12.34 km/h, shown as 7.7 mph; distance 1234 is 123.4 m, shown as 405 ft.
        status.speed = 1234;
        status.distance = 1234;
        status.testing = 1;
        // Mode 3 with testing on shows the flight label and hides the road label.
        status.mode = 3;
        status.newRecord = 1;
        assertTrue(host.runUntil(() -> text(R.id.electricity_num_tv).equals("50%"), 20000));
        assertEquals("0", text(R.id.dhop_tv));
        assertEquals(R.mipmap.img_ble_circle2, image(R.id.dhop_point_iv));
        assertEquals(R.mipmap.img_electricity_50, image(R.id.electricity_iv));
        assertEquals("7.7mph", text(R.id.velocity_tv));
        assertEquals("405ft", text(R.id.distance_tv));
        assertTrue(visible(R.id.fly_mode_ing_tv));
        assertFalse(visible(R.id.track_mode_ing_tv));
        assertEquals(string(R.string.end), text(R.id.start_btn_tv));
        assertTrue(visible(R.id.red_point_new_msg_iv));

        // 5 % or less: the low-battery prompt, which closes by itself after 8 s.
        status.battery = 5;
        status.testing = 0;
        assertTrue(host.runUntil(() -> prompt(R.string.battery_signal_weak), 20000));
        assertEquals(R.mipmap.img_electricity_low, image(R.id.electricity_iv));
        // 8.1 s of host time passes the prompt's 8 s auto-close.
        host.run(8100);
        assertFalse(prompt(R.string.battery_signal_weak));
    }

    @Test
    public void runsRoadAndFlightTests() {
        connect();
        // Road selected, then cleared: Start sends nothing.
        host.tap("track_mode_iv");
        // The second tap clears the road choice, so Start has no mode and the last command stays
        // the 0x0B sent while connecting.
        host.tap("track_mode_iv");
        host.tap("start_btn_ll");
        host.run(500);
        assertEquals(0x0B, lastCommand());

        host.tap("fly_mode_iv");
        // Clearing the mode disabled Start; the next status poll enables it again.
        assertTrue(host.runUntil(() -> main.findViewById(R.id.start_btn_ll).isEnabled(), 2000));
        host.tap("start_btn_ll");
        host.run(500);
        assertEquals(0x03, lastCommand());
        // Byte 4 carries the mode: 3 for flight here, and 2 for road.
        assertEquals(3, device.getLastFrame()[4]);
        assertEquals(1, device.getStatus().testing);
        assertTrue(host.runUntil(() -> text(R.id.start_btn_tv).equals(string(R.string.end)), 20000));

        host.tap("start_btn_ll");
        host.run(500);
        // During a test, Start ends it with 0x09 and the same mode byte.
        assertEquals(0x09, lastCommand());
        assertEquals(3, device.getLastFrame()[4]);
        assertEquals(0, device.getStatus().testing);
        assertTrue(host.runUntil(() -> text(R.id.start_btn_tv).equals(string(R.string.start)), 20000));

        // A link that is gone without notice: 12 writes, then the send_error toast.
        device.disconnect();
        // The count is taken before the tap because the earlier starts logged too.
        long before = startWrites();
        host.tap("start_btn_ll");
        assertTrue(host.runUntil(() -> toasted(R.string.send_error), 10000));
        host.run(1000);
        // The writes stop at 12, and the extra second shows that none follow the toast.
        assertEquals(12, startWrites() - before);
    }

    /** startBtn logs each write of the start frame. */
    private static long startWrites() {
        return ShadowLog.getLogsForTag("MainActivity").stream().filter(log -> log.msg.startsWith("startBtn")).count();
    }

    @Test
    public void turnsTheGpsOffAndQuits() {
        connect();
        // The power switch asks for confirmation first, and cancelling sends nothing.
        host.tap("device_switch_iv");
        assertEquals(string(R.string.more_quit_app), ((TextView) host.find("dialog_message", 0)).getText().toString());
        host.tap("cancel_btn");
        assertEquals(0x0B, lastCommand());

        // Back asks too; confirming sends 0x0A, and its reply disconnects and closes.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.run(100);
        assertEquals(string(R.string.quit_app), ((TextView) host.find("dialog_message", 0)).getText().toString());
        host.tap("confirm_btn");
        host.run(500);
        assertEquals(0x0A, lastCommand());
        // The device switched its GPS off and the link is gone by the time Main finishes.
        assertEquals(0, device.getStatus().gps);
        assertNull(device.getLink());
        assertTrue(main.isFinishing());

        // Started again, the last device reconnects by itself; out of reach, the app closes at once.
        host = Host.start();
        assertTrue(host.runUntil(() -> host.dialog() instanceof CustomDialog, 20000));
        host.tap("cancel_btn");
        main = host.front(MainActivity.class);
        // With the device out of reach, confirming closes the app without any reply.
        device.switchOff();
        host.run(100);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.run(100);
        host.tap("confirm_btn");
        assertTrue(main.isFinishing());
    }

    @Test
    public void reassemblesLongFramesFromPackets() {
        // Puts 300 samples on record 5, the record read_data_rl opens; their values run from 0 to
        // 199 and then start again at 0.
        List<Integer> samples = device.getRecords().get(4).samples;
        samples.clear();
        for (int i = 0; i < 300; i++) {
            samples.add(i % 200);
        }
        connect();
        // A stray packet, with no frame pending and no head byte, changes nothing.
        device.getLink().onNotify("0000fff4-0000-1000-8000-00805f9b34fb", new byte[]{1, 2, 3});
        // The chart's second data set holds one entry per sample, so all 300 must arrive after
        // reassembly.
        host.tap("read_data_rl");
        assertTrue(host.runUntil(() -> host.front() instanceof TestDetailActivity, 10000));
        TestDetailActivity detail = host.front(TestDetailActivity.class);
        assertTrue(host.runUntil(() -> detail.mChart.getData() != null, 10000));
        assertEquals(300, detail.mChart.getData().getDataSets().get(1).getEntries().size());
    }

    @Test
    public void startNeedsBatteryAndSatellites() {
        connect();
        // Road is chosen first, so only the battery and satellite checks can stop Start.
        host.tap("track_mode_iv");
        device.getStatus().battery = 5;
        assertTrue(host.runUntil(() -> text(R.id.electricity_num_tv).equals("5%"), 20000));
        // Waits out the auto-closing low-battery prompt so that Start is tapped with no dialog
        // open.
        host.run(8100);
        host.tap("start_btn_ll");
        host.run(500);
        assertTrue(prompt(R.string.battery_signal_weak));
        host.tap("confirm");
        assertEquals(0x0B, lastCommand());

        // Battery 6 passes, while 3 satellites trips the satellite check.
        device.getStatus().battery = 6;
        device.getStatus().satellites = 3;
        assertTrue(host.runUntil(() -> text(R.id.dhop_tv).equals("3"), 20000));
        host.tap("start_btn_ll");
        host.run(500);
        assertTrue(prompt(R.string.satellite_signal_weak));
        host.tap("confirm");
        assertEquals(0x0B, lastCommand());

        // 4 satellites pass, so the road test starts and byte 4 is 2.
        device.getStatus().satellites = 4;
        assertTrue(host.runUntil(() -> text(R.id.dhop_tv).equals("4"), 20000));
        host.tap("start_btn_ll");
        host.run(500);
        assertEquals(0x03, lastCommand());
        assertEquals(2, device.getLastFrame()[4]);
    }

    @Test
    public void reconnectsAfterAnUnexpectedDrop() throws Exception {
        connect();
        device.dropLink();
        // After the unexpected drop, stepping one looper task at a time, up to 20, catches Main
        // hiding the battery before the automatic reconnect shows it again.
        for (int i = 0; i < 20 && visible(R.id.electricity_num_tv); i++) {
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        }
        assertFalse(visible(R.id.electricity_num_tv));
        assertEquals(R.mipmap.img_bluetooth_offline, image(R.id.bluetooth_iv));
        // 42 marks a status read made after the reconnect.
        device.getStatus().battery = 42;
        assertTrue(host.runUntil(() -> text(R.id.electricity_num_tv).equals("42%") && visible(R.id.electricity_num_tv), 20000));

        // Out of reach: the connect fails after 35 s and is tried again 2 s later.
        device.switchOff();
        // 36 s passes the 35 s connect timeout, so the battery is hidden again.
        host.run(36000);
        assertFalse(visible(R.id.electricity_num_tv));
        // A new device, read from the same file, comes back within reach.
        device = GpsSpeedDevice.switchOn(new File("stubs/gpsspeed/device.json"));
        host.run(500);
        // 500 ms in, the retry set for 2 s has not fired yet, so there is no link until it does.
        assertNull(device.getLink());
        assertTrue(host.runUntil(() -> device.getLink() != null, 2000));
        assertTrue(host.runUntil(() -> visible(R.id.electricity_num_tv), 20000));
    }
}
