package com.dratara.dorbero;

import android.widget.TextView;

import com.dratara.dorbero.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;

import static org.junit.Assert.assertTrue;

import gpsspeed.GpsSpeedDevice;
import gpsspeed.VersionServer;

/**
 * Base of the tests that run the app: the device stand-in from its data file and the version
 * server stand-in are on before the application is created (so no test may touch the application
 * in a field initializer).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTest {
    protected static VersionServer server;
    protected GpsSpeedDevice device;
    protected Host host;

    @Before
    public void switchOn() throws Exception {
        GpsSpeedDevice.switchOffAll();
        MainActivity.isSendRun = false;
        MainActivity.isClearCache = false;
        device = GpsSpeedDevice.switchOn(new File("stubs/gpsspeed/device.json"));
        if (server == null) {
            server = VersionServer.start(new File("stubs/gpsspeed/firmware"));
        }
        System.setProperty("gpsspeed.version.url", server.url());
    }

    /** Closes the app, so that no activity of this test stays subscribed to the next one's events. */
    @After
    public void switchOff() {
        if (host != null) {
            for (int i = host.stack.size() - 1; i >= 0; i--) {
                host.stack.get(i).get().finish();
            }
            host.pump();
        }
        GpsSpeedDevice.switchOffAll();
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Whether the latest toast shows this string. */
    protected static boolean toasted(int id) {
        return string(id).equals(ShadowToast.getTextOfLatestToast());
    }

    /** The text of the first view with this id name on the front screen. */
    protected String text(String idName) {
        return ((TextView) host.find(idName, 0)).getText().toString();
    }

    /** Waits for Main's firmware prompt (the server has a newer version) and answers "not now". */
    protected void closeUpgradePrompt() {
        assertTrue(host.runUntil(() -> host.dialog() != null && host.shows("cancel_btn"), 30000));
        host.tap("cancel_btn");
    }

    /** Starts the app and picks the device from the chooser, as a user does on a first start. */
    protected MainActivity startConnected() {
        host = Host.start();
        host.runUntil(() -> host.front() instanceof MainActivity && host.shows("item_rl"), 12000);
        host.tap("item_rl");
        host.runUntil(() -> device.getLink() != null, 5000);
        host.run(3000);
        return host.front(MainActivity.class);
    }
}
