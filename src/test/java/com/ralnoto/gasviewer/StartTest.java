/*
 * Covers the app start, the info page and quitting. The splash screen writes the default
 * preferences without overwriting stored ones, creates the data root, ignores Back and starts
 * pairing start after two seconds. The info menu shows a page shipped in the app's assets. A
 * confirmed quit from the main screen unlinks the detector, switches Bluetooth off, puts back the
 * earlier ringer mode and kills the process.
 */
package com.ralnoto.gasviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ralnoto.gasviewer.host.Host;
import com.ralnoto.gasviewer.host.LMmDetector;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Jobs 1, 15 and 16: the start, the info page, quitting. */
public class StartTest extends AppTest {

    @Test
    public void splashWritesDefaultsMakesTheDataRootAndOpensPairingStartAfterTwoSeconds() {
        ActivityController<? extends Activity> opening = Host.startApp();
        assertTrue(opening.get() instanceof OpeningActivity);

        // The defaults are stored as strings, which is why they are read with getString.
        assertEquals("1000", prefs().getString("alarm_level", null));
        assertEquals("2", prefs().getString("storage", null));
        assertEquals("5", prefs().getString("storage_cycle", null));
        assertEquals("0", prefs().getString("unit", null));
        assertEquals("1", prefs().getString("ppm_distance", null));
        assertTrue(dataRoot().isDirectory());

        // Back is consumed, so the key returns true and the splash keeps running.
        assertTrue(opening.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(opening.get().isFinishing());

        // 1900 ms and then 200 more bracket the two-second delay before pairing start opens.
        Host.pump(1900);
        assertNull(nextStarted(opening.get()));
        Host.pump(200);
        assertEquals(PairingStartActivity.class.getName(), nextStarted(opening.get()));
    }

    @Test
    public void splashKeepsSettingsTheUserSaved() {
        // A stored "500" is kept, while an empty unit counts as missing and is replaced by the
        // default "0".
        prefs().edit().putString("alarm_level", "500").putString("unit", "").commit();
        Host.startApp();
        assertEquals("500", prefs().getString("alarm_level", null));
        assertEquals("0", prefs().getString("unit", null));
    }

    @Test
    public void infoOpensThePageShippedWithTheApp() throws Exception {
        ActivityController<ListActivity> list = Host.launch(ListActivity.class, new Intent(Host.app(), ListActivity.class));
        shadowOf(list.get()).clickMenuItem(R.id.menu_info);
        Activity web = Host.follow(list).get();
        assertTrue(web instanceof WebViewActivity);

        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        // The WebView loads the bundled info.html asset, whose text must name the app and carry
        // "Version " followed by the package's versionName.
        assertEquals("file:///android_asset/info.html", shadowOf(view).getLastLoadedUrl());
        try (InputStream page = Host.app().getAssets().open("info.html")) {
            String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
            String version = Host.app().getPackageManager().getPackageInfo(Host.app().getPackageName(), 0).versionName;
            assertTrue(html.contains(s(R.string.app_name)));
            assertTrue(html.contains("Version " + version));
        }
    }

    @Test
    public void quitYesStopsBluetoothRestoresTheStoredStateAndEndsTheProcess() {
        AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
        // The ringer is normal before connecting and is made silent afterwards; after quitting it
        // must be normal again, so quitting puts back the mode from before the connection rather
        // than leaving the current one.
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        LMmDetector detector = Host.bondDetector();
        // Walks from the start to the main screen with a callback that does nothing, linking the
        // bonded detector on the way.
        ActivityController<? extends Activity> main = Host.walkToMain((screen, what) -> { });
        assertTrue(detector.isLinked());
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);

        shadowOf(main.get()).clickMenuItem(R.id.menu_exit);
        assertEquals(s(R.string.quit_msg), dialogText().split("\n")[0]);
        // Negative keeps the main screen open.
        Host.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.get().isFinishing());

        shadowOf(main.get()).clickMenuItem(R.id.menu_exit);
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.get().isFinishing());
        // Destroy completes the lifecycle, and the checks below expect the process kill, the
        // unlinking and the Bluetooth shutdown to follow it; unlinking is asynchronous, hence
        // pumpUntil.
        main.pause().stop().destroy();

        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(Host.pumpUntil(3000, () -> !detector.isLinked()));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }
}
