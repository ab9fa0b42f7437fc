/*
 * Runs the main screen end to end against a simulated detector. connect bonds the detector, sets
 * the first reading and walks to the main activity; reading changes the reading and advances the
 * clock past several polls. The assertions read the drawn surfaces through MainScreen, the alarm
 * tone through SoundManager's private static fields, and stored data from the single folder
 * created under the data root. The storing tests follow the dialogs raised by the storage button
 * and by a lost link, and the last test swaps the detector for the demo feed.
 */
package com.ralnoto.gasviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.ralnoto.gasviewer.host.Host;
import com.ralnoto.gasviewer.host.LMmDetector;
import com.ralnoto.gasviewer.manager.SoundManager;
import com.ralnoto.lmmlib.manager.MeasDataManager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/** Jobs 4, 5 and 18: the main screen's readings, alarms and status bar, storing, the demo feed. */
public class MainScreenTest extends AppTest {
    private LMmDetector detector;
    private ActivityController<? extends Activity> screen;
    private Activity main;

    private void connect(float value, float intensity1f, int status) {
        detector = Host.bondDetector();
        detector.setReading(value, intensity1f, status);
        screen = Host.walkToMain((s, what) -> { });
        main = screen.get();
        // Gives the negotiation and the first polls time to finish before the screen is read.
        Host.pump(1500);
    }

    private void reading(float value, float intensity1f, int status) {
        detector.setReading(value, intensity1f, status);
        // 1200 ms covers more than two half-second polls, so the new reading has been drawn.
        Host.pump(1200);
    }

    /** The alarm tone looping now: 0 for alarm0_1 up to 5 for alarm5_6, -1 for none. */
    private static int alarmTone() throws ReflectiveOperationException {
        // Both fields are private and static and are read by reflection, so renaming either breaks
        // this helper.
        Field index = SoundManager.class.getDeclaredField("index");
        index.setAccessible(true);
        int i = (Integer) index.get(null);
        if (i >= 0) {
            Field sounds = SoundManager.class.getDeclaredField("alarm_sound");
            sounds.setAccessible(true);
            MediaPlayer player = ((MediaPlayer[]) sounds.get(null))[i];
            assertTrue(player.isPlaying());
            assertTrue(player.isLooping());
        }
        return i;
    }

    private static File storedCsv() {
        // Storing creates exactly one folder, and the CSV inside it carries the folder's name.
        File[] folders = dataRoot().listFiles();
        assertEquals(1, folders.length);
        return new File(folders[0], folders[0].getName() + ".csv");
    }

    private static List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath());
    }

    private void startStoring() {
        // A fix is delivered before the press so that the stored rows carry a location.
        Host.deliverLocation(35.681236, 139.767125, 8);
        main.findViewById(R.id.mainImageButton01).performClick();
        assertTrue(main.findViewById(R.id.mainImageButton01).isSelected());
    }

    @Test
    public void eachReadingIsDrawnAgainstTheAlarmLevelWithItsUnitMeterAndIntensity() {
        // With the default ppm-m and an alarm level of 1000, 2000 lights 27 meter steps and
        // intensity 650 lights about 216 of the bar's 400 px; the later 500 lights 17 while the
        // maximum holds at 2000.
        connect(2000, 650, 1);
        assertEquals("2000", MainScreen.measurement(main));
        assertEquals("2000", MainScreen.maximum(main));
        assertEquals("1000", MainScreen.alarmLevel(main));
        assertEquals(27, MainScreen.meterSteps(main));
        assertEquals(216, MainScreen.intensityWidth(main), 1);
        assertEquals(Color.WHITE, MainScreen.main(main).getPixel(535, 760));
        assertTrue(MainScreen.mainTexts(main).containsAll(List.of("ALARM LEVEL", "Maximum", "Measurement")));

        reading(500, 650, 1);
        assertEquals("500", MainScreen.measurement(main));
        assertEquals("2000", MainScreen.maximum(main));
        assertEquals(17, MainScreen.meterSteps(main));
    }

    @Test
    @Config(qualifiers = "w480dp-h854dp-mdpi")
    public void aScreenAtTheImagesOwnSizeDrawsThemUnscaled() {
        connect(2000, 650, 1);
        assertTrue(MainScreen.mainTexts(main).containsAll(List.of("ALARM LEVEL", "Maximum", "Measurement")));
    }

    @Test
    public void inPpmTheReadingIsDividedByTheDistance() {
        // Unit "1" selects ppm at 2 m, so 3000 is shown as 1500 in both the measurement and the
        // maximum.
        prefs().edit().putString("unit", "1").putString("ppm_distance", "2").commit();
        connect(3000, 650, 1);
        assertEquals("1500", MainScreen.measurement(main));
        assertEquals("1500", MainScreen.maximum(main));
        assertEquals(Color.rgb(170, 170, 255), MainScreen.main(main).getPixel(565, 760));
    }

    @Test
    public void statusesFiveSixAndSevenShowTheirTextsAndNineKeepsTheLastReading() {
        connect(1234, 650, 1);
        assertEquals("1234", MainScreen.measurement(main));
        // Each error status swaps the digits for its two text lines and paints the yellow point;
        // afterwards a status 9 reading leaves the last value, 1234, on screen.
        int[][] statuses = {
            {5, R.string.not_enough_reflection1, R.string.not_enough_reflection2},
            {6, R.string.high_density_gas1, R.string.high_density_gas2},
            {7, R.string.too_much_reflection1, R.string.too_much_reflection2}};
        for (int[] status : statuses) {
            reading(0, 650, status[0]);
            assertTrue(MainScreen.mainTexts(main).containsAll(List.of(s(status[1]), s(status[2]))));
            assertEquals(Color.rgb(255, 220, 0), MainScreen.main(main).getPixel(175, 680));
        }
        reading(1234, 650, 1);
        reading(0, 650, 9);
        assertEquals("1234", MainScreen.measurement(main));
    }

    @Test
    public void theMaximumStartsAgainAfterAStop() {
        connect(3000, 650, 1);
        reading(1000, 650, 1);
        assertEquals("3000", MainScreen.maximum(main));
        // The status 9 stop resets the maximum, so the next reading of 500 becomes the new
        // maximum.
        reading(0, 650, 9);
        reading(500, 650, 1);
        assertEquals("500", MainScreen.maximum(main));
    }

    @Test
    public void theAlarmToneFollowsMultiplesOfTheAlarmLevelAndVibratesWhenSet() throws Exception {
        // The tone index is the whole multiple of the alarm level of 1000: 500 gives 0, 3400 gives
        // 3 and 5200 gives 5. Vibration starts only at the 3400 reading, for 500 ms.
        connect(500, 650, 1);
        assertEquals(0, alarmTone());
        Vibrator vibrator = (Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE);
        assertFalse(shadowOf(vibrator).isVibrating());

        reading(3400, 650, 1);
        assertEquals(3, alarmTone());
        assertEquals(500, shadowOf(vibrator).getMilliseconds());

        // Once the preference is cleared and a second has passed, vibration stays off even while a
        // louder alarm plays.
        prefs().edit().putBoolean("vibrate", false).commit();
        Host.pump(1000);
        assertFalse(shadowOf(vibrator).isVibrating());
        reading(5200, 650, 1);
        assertEquals(5, alarmTone());
        assertFalse(shadowOf(vibrator).isVibrating());

        reading(0, 650, 5);
        // An error status stops every alarm tone.
        assertEquals(-1, alarmTone());
    }

    @Test
    public void theStatusBarShowsTheGpsLevelAndBlinksWhileReadingsCome() {
        connect(500, 650, 1);
        Host.deliverLocation(35.68, 139.76, 8);
        // Changing only the third argument of the fix, to 8, 15 and 25, switches the level mark
        // through green, amber and red.
        assertEquals(Color.rgb(0, 220, 0), MainScreen.topPixel(main, 630, 76));
        Host.deliverLocation(35.68, 139.76, 15);
        assertEquals(Color.rgb(230, 180, 0), MainScreen.topPixel(main, 630, 76));
        Host.deliverLocation(35.68, 139.76, 25);
        assertEquals(Color.rgb(200, 80, 80), MainScreen.topPixel(main, 630, 76));

        boolean on = false;
        boolean off = false;
        // Over 3 s in 100 ms steps, the indicator at (190, 30) must be seen both lit and blank.
        for (int i = 0; i < 30; i++) {
            Host.pump(100);
            int pixel = MainScreen.topPixel(main, 190, 30);
            on |= pixel == Color.GREEN;
            off |= pixel == 0;
        }
        assertTrue(on && off);
    }

    @Test
    public void aFlickShowsTheMapAtTheCurrentLocationAndBackLeavesIt() {
        connect(1234, 650, 1);
        Host.deliverLocation(35.681236, 139.767125, 8);
        ViewFlipper flipper = (ViewFlipper) main.findViewById(R.id.viewFlipper1);
        long t = SystemClock.uptimeMillis();
        // A 200 px drag to the right within 100 ms is the flick that brings up the map.
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 500, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300, 500, 0));
        Host.pump(600);
        assertEquals(1, flipper.getDisplayedChild());
        MapView map = (MapView) main.findViewById(R.id.viewmap);
        GeoPoint centre = map.getMapCenter();
        // The map is centred on the delivered fix, in millionths of a degree.
        assertEquals(35681236, centre.getLatitudeE6());
        assertEquals(139767125, centre.getLongitudeE6());
        assertEquals("1234", MainScreen.mapMeasurement(main));

        // Back returns to the main view without finishing the activity.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.pump(600);
        assertEquals(0, flipper.getDisplayedChild());
        assertFalse(main.isFinishing());
        assertEquals("1234", MainScreen.measurement(main));
    }

    @Test
    public void storingWritesTheHeaderAndOneLocatedRowAReadingThenSaveKeepsIt() throws Exception {
        connect(1200, 650, 1);
        assertTrue(main.findViewById(R.id.mainImageButton01).isEnabled());
        startStoring();
        Host.pump(2000);
        File csv = storedCsv();
        List<String> lines = lines(csv);
        assertEquals(List.of("Alarm Level :,1000", "Storage cycle [sec] :,0.5", "Average :,ON", "Unit :,ppm-m",
                "Distance [m] :,", "", "No,yyyy/mm/dd hh:mm:ss.s,Intensity,Measured Value,Error,Location"),
                lines.subList(0, 7));
        // Seven header lines plus at least three rows from two seconds at the 0.5 s cycle.
        assertTrue(lines.size() >= 10);
        // The first row carries intensity 650, value 1200, status 1 and the delivered location,
        // quoted because it contains a comma.
        assertTrue(lines.get(7), lines.get(7).matches(
                "1,\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d,650,1200,1,\"http://maps.google.com/maps\\?q=loc:35.681236,139.767125\""));

        // A second press asks to stop and then offers to save; once saved, the file no longer
        // grows.
        main.findViewById(R.id.mainImageButton01).performClick();
        assertEquals(s(R.string.storage_msg), dialogText().split("\n")[0]);
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialogText().startsWith(s(R.string.storage_save) + "\n" + csv.getName()));
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(main.findViewById(R.id.mainImageButton01).isSelected());
        int rows = lines(csv).size();
        Host.pump(1500);
        assertEquals(rows, lines(csv).size());
    }

    @Test
    public void discardDeletesTheStoredFolder() {
        connect(1200, 650, 1);
        startStoring();
        Host.pump(1000);
        File folder = storedCsv().getParentFile();
        main.findViewById(R.id.mainImageButton01).performClick();
        // Positive confirms the stop, and negative on the save question deletes the folder.
        Host.press(DialogInterface.BUTTON_POSITIVE);
        Host.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(folder.exists());
    }

    @Test
    public void measuringStoppingWhileStoringAsksThenOffersTheSaveChoice() {
        connect(1200, 650, 1);
        startStoring();
        reading(0, 650, 9);
        assertEquals(s(R.string.meas_stop_msg), dialogText().split("\n")[0]);
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialogText().startsWith(s(R.string.storage_save)));
    }

    @Test
    public void aLostLinkGivesItsDialogThenTheSaveChoiceThenPairingStart() {
        connect(1200, 650, 1);
        startStoring();
        // After the drop come the disconnected dialog, then the save choice, then a start of
        // PairingStartActivity as the main activity finishes.
        detector.dropLink();
        assertTrue(Host.pumpUntil(3000, () -> Host.dialog() != null
                && dialogText().startsWith(s(R.string.disconnected_msg))));
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialogText().startsWith(s(R.string.storage_save)));
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(PairingStartActivity.class.getName(), nextStarted(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void storingWithTheCardUnmountedSaysSoAndRecordsNothing() {
        connect(1200, 650, 1);
        // With the card unmounted the press only shows a toast, saving stays off, and no folder is
        // created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        main.findViewById(R.id.mainImageButton01).performClick();
        assertEquals("Unable to sdcard", lastToast());
        assertFalse(main.findViewById(R.id.mainImageButton01).isSelected());
        assertFalse(MeasDataManager.getSaved());
        Host.pump(1000);
        assertEquals(0, dataRoot().listFiles().length);
    }

    /** Whether the measurement shown changes within 3 s. */
    private boolean measurementChanges() {
        String shown = MainScreen.measurement(main);
        // The whole string is compared on each pump, so any change in the digits counts.
        return Host.pumpUntil(3000, () -> !MainScreen.measurement(main).equals(shown));
    }

    @Test
    public void theDemoFeedShowsRandomReadingsThatGoOnAfterTheDataListIsClosed() {
        // The demo feed replaces the detector before the walk to the main screen.
        Host.demoFeed();
        screen = Host.walkToMain((s, what) -> { });
        main = screen.get();
        assertTrue(main instanceof MainActivity);
        Host.pump(1500);
        assertFalse(MainScreen.measurement(main).isEmpty());
        assertTrue(measurementChanges());

        // The feed has to keep running after the data list opens and closes; restart and resume
        // replay the main activity's return to the front.
        shadowOf(main).clickMenuItem(R.id.menu_list);
        ActivityController<? extends Activity> list = Host.follow(screen);
        list.get().onBackPressed();
        Host.leave(list);
        screen.restart().resume();
        assertTrue(measurementChanges());
    }
}
