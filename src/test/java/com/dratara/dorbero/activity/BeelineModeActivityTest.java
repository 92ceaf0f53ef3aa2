/*
 * Drives the beeline setup screen in two ways: through the shared host, starting from a connected
 * Main and reading the frame the device receives, and by building BeelineModeActivity alone with
 * Robolectric from an intent that carries a satellite count and a battery percent. The host path
 * checks the sent setup and that reopening the screen restores it. The direct path checks the
 * input caps, the rules that enable the start button and the checks made before anything is sent.
 * Each helper finds a group layout and then its child R.id.edit field, so every group holds one
 * such field.
 */
package com.dratara.dorbero.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dratara.dorbero.AppTest;
import com.dratara.dorbero.R;
import com.dratara.dorbero.api.Dev;
import com.dratara.dorbero.tool.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BeelineModeActivityTest extends AppTest {

    /** The upgrade prompt shows once the version server has answered (real time): wait for it, then "Not now". */
    /** Job 5: an imperial distance setup goes out as frame 0x01, the screen returns and the setup comes back. */
    @Test
    public void sendsTheSetupAndRestoresIt() {
        MainActivity main = startConnected();
        closeUpgradePrompt();
        // device_unit 1 chooses imperial units before the screen opens, so the distance typed
        // below is taken in feet.
        SharedPreferencesUtils.setParam(main, "device_unit", 1);
        host.tap("beeline_mode_iv");
        host.typeIn("distance_test_end", "edit", "150");
        assertTrue(host.find("btn", 0).isEnabled());
        host.tap("btn");

        // A successful send closes the setup screen and brings Main back within 3 s, with no
        // dialog left open.
        assertTrue(host.runUntil(() -> host.front() == main, 3000));
        assertNull(host.dialog());
        // 150 ft with bit 15 set: 0x8096; checksum 1 + 1 + 1 + 0x80 + 0x96 = 0x119.
        assertArrayEquals(new byte[]{0x0F, 8, 1, 0, 1, 0, (byte) 0x80, (byte) 0x96, 0, 0x19, -1, -1}, device.getLastFrame());
        // The device takes the frame as the start of a test in mode 1, and its status now reports
        // both.
        assertEquals(1, device.getStatus().testing);
        assertEquals(1, device.getStatus().mode);

        // Ending the test on the device side lets a later status poll enable the beeline entry on
        // Main again.
        device.getStatus().testing = 0;
        assertTrue(host.runUntil(() -> host.find("beeline_mode_iv", 0).isEnabled(), 10000));
        host.tap("beeline_mode_iv");
        // Reopened, the screen fills the distance field with the last value sent and enables the
        // button at once.
        assertEquals("150", field("distance_test_end"));
        assertTrue(host.find("btn", 0).isEnabled());
        // Focusing the speed group clears the distance.
        host.typeIn("speed_test_start", "edit", "10");
        assertEquals("", field("distance_test_end"));
        assertFalse(host.find("btn", 0).isEnabled());
    }

    private String field(String group) {
        return ((EditText) host.find(group, 0).findViewById(R.id.edit)).getText().toString();
    }

    /**
     * Builds the screen with no Main and no host, passing in the battery percent and satellite
     * count that it checks before sending.
     */
    private BeelineModeActivity open(int battery, int satellites) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BeelineModeActivity.class)
                .putExtra("satellites_num", satellites).putExtra("mVoltagePercent", battery);
        return Robolectric.buildActivity(BeelineModeActivity.class, intent).setup().get();
    }

    private static EditText edit(BeelineModeActivity activity, int group) {
        return activity.findViewById(group).findViewById(R.id.edit);
    }

    @Test
    public void fieldRules() {
        BeelineModeActivity metric = open(80, 9);
        EditText start = edit(metric, R.id.speed_test_start), end = edit(metric, R.id.speed_test_end);
        EditText distance = edit(metric, R.id.distance_test_end);
        Button btn = metric.findViewById(R.id.btn);
        // The starting speed caps at 255, so 300 is rewritten to 255 as it is typed.
        start.setText("300");
        assertEquals("255", start.getText().toString());
        // The end must be above the start: 255 to 255 stays disabled, 256 enables, and 30 to 20
        // disables again.
        end.setText("255");
        assertFalse(btn.isEnabled());
        end.setText("256");
        assertTrue(btn.isEnabled());
        start.setText("30");
        end.setText("20");
        assertFalse(btn.isEnabled());
        // Choosing a group again does not enable an invalid range.
        metric.findViewById(R.id.speed_ll).performClick();
        assertFalse(btn.isEnabled());
        // A distance of 0 is refused even after the distance group is chosen, while 7 is accepted.
        distance.setText("0");
        metric.findViewById(R.id.distance_ll).performClick();
        assertFalse(btn.isEnabled());
        distance.setText("7");
        assertTrue(btn.isEnabled());
        // A field emptied again disables the button.
        distance.setText("");
        assertFalse(btn.isEnabled());

        // The unit is read when a screen is built, so a second screen is opened after device_unit
        // is set to 1; its speed cap falls to 158, which is 255 km/h in mph rounded down.
        SharedPreferencesUtils.setParam(metric, "device_unit", 1);
        EditText mph = edit(open(80, 9), R.id.speed_test_start);
        mph.setText("200");
        assertEquals("158", mph.getText().toString());
    }

    /** A battery at 5 % or a satellite count under 4 gives a prompt and sends nothing. */
    @Test
    public void startChecks() {
        String[] prompts = {RuntimeEnvironment.getApplication().getString(R.string.battery_signal_weak),
                RuntimeEnvironment.getApplication().getString(R.string.satellite_signal_weak)};
        // Each case matches the prompt at the same index: battery 5 trips the battery check, and
        // battery 6 with 3 satellites trips the satellite check.
        int[][] cases = {{5, 9}, {6, 3}};
        for (int i = 0; i < cases.length; i++) {
            BeelineModeActivity activity = open(cases[i][0], cases[i][1]);
            edit(activity, R.id.distance_test_end).setText("100");
            activity.findViewById(R.id.btn).performClick();
            Dialog prompt = ShadowDialog.getLatestDialog();
            assertEquals(prompts[i], ((TextView) prompt.findViewById(R.id.hint)).getText().toString());
            prompt.dismiss();
        }
        // Neither prompt lets a frame through, so the device still has no last frame.
        assertNull(device.getLastFrame());

        // No device: the loading dialog closes and the send is given up.
        Dev.getInstance().setBleDevice(null);
        BeelineModeActivity activity = open(80, 9);
        edit(activity, R.id.distance_test_end).setText("100");
        activity.findViewById(R.id.btn).performClick();
        // 300 ms of looper time lets the send find no device and close its loading dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The static MainActivity.isSendRun flag is cleared once the send is given up.
        assertFalse(MainActivity.isSendRun);
    }
}
