/*
 * The start: runs the app in Robolectric from its launcher screen, the way Android starts it, and
 * walks the start-up as a user would (opening, pairing start, Bluetooth settings, device list,
 * the stand-in detector, pairing, GPS, main screen), lets the detector send readings, and prints
 * each screen's title and texts, saving a PNG of each under target/screens.
 * With -Ddemo=true the demo feed (BaseActivity.isRandom) runs instead of the detector.
 */
package com.ralnoto.gasviewer.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HostLauncher {
    private final File screens = new File("target/screens");
    private int shot;

    @Test
    public void start() {
        Host.prepare();
        boolean demo = Boolean.getBoolean("demo");
        LMmDetector detector = Host.bondDetector();
        detector.setReading(1234, 900, 1);
        if (demo) {
            Host.demoFeed();
        }

        ActivityController<? extends Activity> screen = Host.walkToMain(this::show);
        Host.deliverLocation(35.681236, 139.767125, 8);
        Host.pump(3000);
        show(screen, "main");
        if (!demo) {
            detector.setReading(3400, 1200, 1);
            Host.pump(1500);
            show(screen, "main, reading over three times the alarm level");
            detector.setReading(0, 100, 5);
            Host.pump(1500);
            show(screen, "main, not enough reflection");
        }
        screen.pause().stop().destroy();
        Host.disconnect();
    }

    private void show(ActivityController<? extends Activity> screen, String what) {
        Activity activity = screen.get();
        System.out.println("-- " + what);
        System.out.print(Host.describe(activity));
        File png = new File(screens, String.format("%02d-%s.png", ++shot, what.replaceAll("[^a-z]+", "-")));
        Host.savePng(Host.screen(activity), png);
        System.out.println("   saved " + png);
    }
}
