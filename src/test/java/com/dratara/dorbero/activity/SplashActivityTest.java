package com.dratara.dorbero.activity;

import android.bluetooth.BluetoothAdapter;

import com.dratara.dorbero.AppTest;
import com.dratara.dorbero.Host;
import com.dratara.dorbero.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1: the start, from the launcher activity to MainActivity.
 */
public class SplashActivityTest extends AppTest {

    @Test
    public void bluetoothAndLocationLeadToMain() {
        // Bluetooth off, the user declines to turn it on: the splash stays with a toast.
        Host declined = Host.start();
        declined.allow = false;
        declined.run(500);
        assertEquals(string(R.string.open_ble), ShadowToast.getTextOfLatestToast());
        assertTrue(declined.front() instanceof SplashActivity);

        // Bluetooth on; location denied for good.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Host never = Host.start();
        never.allow = false;
        never.run(500);
        assertEquals(string(R.string.permission_never_ask_again), ShadowToast.getTextOfLatestToast());

        // Asked before: the rationale, then a plain denial.
        for (String permission : new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        Host denied = Host.start();
        assertEquals(string(R.string.permission_rationale), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        denied.allow = false;
        denied.run(500);
        assertEquals(string(R.string.permission_rationale), ShadowToast.getTextOfLatestToast());
        assertTrue(denied.front() instanceof SplashActivity);

        // Granted: MainActivity after 3 s, and the splash closes.
        Host granted = Host.start();
        SplashActivity splash = granted.front(SplashActivity.class);
        granted.run(2800);
        assertTrue(granted.front() instanceof SplashActivity);
        granted.run(400);
        assertTrue(granted.front() instanceof MainActivity);
        assertTrue(splash.isFinishing());
        assertFalse(granted.stack.stream().anyMatch(c -> c.get() == splash));

        // No Bluetooth on the phone: the same toast, and the splash stays.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Host none = Host.start();
        none.run(500);
        assertEquals(string(R.string.open_ble), ShadowToast.getTextOfLatestToast());
        assertTrue(none.front() instanceof SplashActivity);
    }
}
