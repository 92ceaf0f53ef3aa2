package com.dratara.dorbero;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import gpsspeed.GpsSpeedDevice;
import gpsspeed.VersionServer;

/**
 * The app's start (README): switches on the GPSspeed device stand-ins (-Ddevice=file,file,...,
 * default stubs/gpsspeed/device.json) and the version server stand-in, starts the app through Host
 * (-Dallow=false: the user declines the Bluetooth prompt and the permissions), then follows the
 * steps given as -Dsteps (default "tap:item_rl": pick the first device in the chooser), separated
 * by ';': "tap:id", "tap:id#n" (the n-th of that id), "type:id=text", "type:group/id=text",
 * "back", "wait:ms", and "device-off", "device-on", "device-drop" ("#n": the n-th device file).
 * After the start and after each step it prints the front screen's texts and saves
 * target/screens/NN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class Launch {
    @Test
    public void start() throws Exception {
        List<GpsSpeedDevice> devices = new ArrayList<>();
        for (String file : System.getProperty("device", "stubs/gpsspeed/device.json").split(",")) {
            devices.add(GpsSpeedDevice.switchOn(new File(file.trim())));
        }
        VersionServer server = VersionServer.start(new File("stubs/gpsspeed/firmware"));
        System.setProperty("gpsspeed.version.url", server.url());
        Host host = Host.start();
        host.allow = Boolean.parseBoolean(System.getProperty("allow", "true"));
        host.run(Long.getLong("settle", 15000));
        show(host, 0, "start");
        String[] steps = System.getProperty("steps", host.allow ? "tap:item_rl" : "").split(";");
        for (int i = 0; i < steps.length; i++) {
            String step = steps[i].trim();
            if (step.isEmpty()) {
                continue;
            }
            String[] part = step.split(":", 2);
            String[] named = part[0].split("#");
            GpsSpeedDevice device = devices.get(named.length > 1 ? Integer.parseInt(named[1]) : 0);
            switch (named[0]) {
                case "tap":
                    String[] id = part[1].split("#");
                    host.tap(id[0], id.length > 1 ? Integer.parseInt(id[1]) : 0);
                    break;
                case "type":
                    String[] field = part[1].split("=", 2);
                    String[] path = field[0].split("/");
                    if (path.length > 1) {
                        host.typeIn(path[0], path[1], field[1]);
                    } else {
                        host.type(field[0], field[1]);
                    }
                    break;
                case "back":
                    host.back();
                    break;
                case "device-off":
                    device.switchOff();
                    break;
                case "device-on":
                    device.switchOn();
                    break;
                case "device-drop":
                    device.dropLink();
                    break;
                case "wait":
                    host.run(Long.parseLong(part[1]));
                    break;
                default:
                    throw new IllegalArgumentException("unknown step " + step);
            }
            host.run(Long.getLong("pause", 1000));
            show(host, i + 1, step);
        }
        server.stop();
    }

    private static void show(Host host, int n, String step) throws Exception {
        File png = new File(String.format("target/screens/%02d.png", n));
        host.screenshot(png);
        System.out.println("=== " + n + " " + step + " -> " + host.screenName() + " (" + png + ")");
        System.out.print(host.texts());
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static int toasts;
}
