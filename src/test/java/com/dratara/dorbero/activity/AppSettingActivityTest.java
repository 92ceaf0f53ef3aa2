package com.dratara.dorbero.activity;


import com.dratara.dorbero.AppTest;
import com.dratara.dorbero.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AppSettingActivityTest extends AppTest {

    /** Opens Settings from Main, once the upgrade prompt is closed. */
    private void openSettings() {
        startConnected();
        closeUpgradePrompt();
        host.tap("llRight");
    }

    /** Job 9: the unit chosen in Settings shows on Main and stays chosen. */
    @Test
    public void unitsFollowTheChoice() {
        startConnected();
        closeUpgradePrompt();
        device.getStatus().speed = 10000;
        device.getStatus().distance = 10000;
        assertTrue(host.runUntil(() -> text("velocity_tv").equals("100.0km/h"), 10000));
        assertEquals("1000m", text("distance_tv"));

        host.tap("llRight");
        host.tap("unit_rl");
        host.tap("mile_rl");
        host.tap("llLeftGoBack");
        host.tap("llLeftGoBack");
        assertTrue(host.runUntil(() -> text("velocity_tv").equals("62.1mph"), 10000));
        assertEquals("3281ft", text("distance_tv"));

        host.tap("llRight");
        host.tap("unit_rl");
        assertTrue(host.shows("mile_choose_iv"));
        assertFalse(host.shows("km_choose_iv"));
    }

    /** Job 10: frame 0x08, a toast for the device's answer, and Main's read button off until a test runs. */
    @Test
    public void clearsTheDeviceRecords() {
        openSettings();
        device.getStatus().testing = 1; // the device refuses while a test runs
        host.tap("cleanCache_rl");
        host.tap("confirm");
        assertTrue(host.runUntil(() -> toasted(R.string.clean_cache_error), 10000));
        device.getStatus().testing = 0;
        host.tap("cleanCache_rl");
        host.tap("confirm");
        assertTrue(host.runUntil(() -> toasted(R.string.clean_cache_success), 10000));
        assertEquals(0x08, device.getLastFrame()[2]);
        assertTrue(device.getRecords().isEmpty());

        device.getStatus().battery = 79; // a mark of the first status read after the return
        host.tap("llLeftGoBack");
        assertTrue(host.runUntil(() -> text("electricity_num_tv").equals("79%"), 10000));
        assertFalse(host.find("read_data_rl", 0).isEnabled());
        device.getStatus().testing = 1;
        assertTrue(host.runUntil(() -> text("start_btn_tv").equals(host.front().getString(R.string.end)), 10000));
        device.getStatus().testing = 0;
        assertTrue(host.runUntil(() -> host.find("read_data_rl", 0).isEnabled(), 10000));
    }

    /** Job 11: the rename dialog's clear, cancel and confirm, the new name in Settings and Main, offline refused. */
    @Test
    public void renamesTheDevice() {
        openSettings();
        host.tap("name_rl");
        host.tap("clean_iv");
        assertEquals("", text("name_edit"));
        host.tap("quxiao_tv");
        assertNull(host.dialog());
        assertEquals("GPSspeed", device.getName());

        host.tap("name_rl");
        host.type("name_edit", "Bolt");
        host.tap("queren_tv");
        assertTrue(host.runUntil(() -> "Bolt".equals(device.getName()), 10000));
        assertNull(host.dialog());
        assertEquals("Bolt", text("name_tv"));
        host.tap("llLeftGoBack");
        assertEquals("Bolt", text("tvCenterTitle"));

        host.tap("llRight");
        device.switchOff();
        host.run(500);
        host.tap("name_rl");
        assertNull(host.dialog());
        assertTrue(toasted(R.string.device_offline));
    }
}
