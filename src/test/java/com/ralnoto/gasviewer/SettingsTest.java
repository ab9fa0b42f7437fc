/*
 * Exercises the settings list and the dialog behind each row, checking what each writes through
 * SettingDataManager and into the string preferences. Before every test CheckSettingData writes
 * the defaults and the screen is launched. open clicks a row by its position and returns the
 * dialog then showing, so the row constants must match the list's order. The pickers share one
 * numeric input, timepicker_input, with increment and decrement buttons, and values are stored
 * only when the positive button is pressed.
 */
package com.ralnoto.gasviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralnoto.gasviewer.host.Host;
import com.ralnoto.gasviewer.manager.SettingDataManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import java.io.File;

/** Job 6: the settings screen and its pickers. */
public class SettingsTest extends AppTest {
    /**
     * List positions of the rows; open depends on these matching the order the screen shows.
     */
    private static final int VIBRATE = 0;
    private static final int ALARM_LEVEL = 1;
    private static final int STORAGE = 2;
    private static final int UNIT = 3;

    private ActivityController<SettingActivity> settings;

    @Before
    public void openSettings() {
        // Writes the defaults that the tests below take as their starting values, such as alarm
        // level 1000, storage range 2 with cycle 5 and unit ppm-m.
        SettingDataManager.CheckSettingData(Host.app());
        settings = Host.launch(SettingActivity.class, new Intent(Host.app(), SettingActivity.class));
    }

    private AlertDialog open(int position) {
        ListView list = (ListView) settings.get().findViewById(android.R.id.list);
        shadowOf(list).performItemClick(position);
        // idle lets the click handler run and show its dialog before Host.dialog() reads it.
        Host.idle();
        return Host.dialog();
    }

    private static EditText input(AlertDialog dialog) {
        return (EditText) dialog.findViewById(R.id.timepicker_input);
    }

    private static void click(AlertDialog dialog, int id) {
        dialog.findViewById(id).performClick();
        Host.idle();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void settingsOpenFromAScreensMenuAndVibrateIsToggled() {
        // Reaches the settings from another screen's menu, as a user would, replacing the
        // controller opened before the test.
        ActivityController<ListActivity> list = Host.launch(ListActivity.class, new Intent(Host.app(), ListActivity.class));
        shadowOf(list.get()).clickMenuItem(R.id.menu_setting);
        settings = (ActivityController<SettingActivity>) Host.follow(list);
        assertTrue(SettingDataManager.isVibrate(Host.app()));
        // Vibrate has no dialog: a click flips the stored flag, which is true by default.
        open(VIBRATE);
        assertFalse(SettingDataManager.isVibrate(Host.app()));
    }

    @Test
    public void alarmLevelPickerStepsByTenAndOkSaves() {
        AlertDialog dialog = open(ALARM_LEVEL);
        assertEquals("1000", input(dialog).getText().toString());
        // The alarm level moves in steps of 10: 1000 plus one step is 1010, two steps down give
        // 990, and OK stores it.
        click(dialog, R.id.increment);
        assertEquals("1010", input(dialog).getText().toString());
        click(dialog, R.id.decrement);
        click(dialog, R.id.decrement);
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(990, SettingDataManager.getAlarmLevel(Host.app()));
    }

    @Test
    public void storagePickerSetsRangeCycleAndAverage() {
        AlertDialog dialog = open(STORAGE);
        // The default storage choice is range 2 with cycle 5, and the min and max labels follow
        // the chosen range.
        assertTrue(((RadioButton) dialog.findViewById(R.id.radio_range2)).isChecked());
        assertEquals("5", input(dialog).getText().toString());
        assertEquals(s(R.string.max_range2), ((TextView) dialog.findViewById(R.id.maxValue)).getText().toString());

        // Choosing range 3 resets the input to that range's own starting value, 600; one increment
        // then makes it 1200, which OK stores together with the average flag.
        click(dialog, R.id.radio_range3);
        assertEquals("600", input(dialog).getText().toString());
        assertEquals(s(R.string.min_range3), ((TextView) dialog.findViewById(R.id.minValue)).getText().toString());
        click(dialog, R.id.increment);
        ((CheckBox) dialog.findViewById(R.id.checkBox_average)).setChecked(true);
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(SettingDataManager.RANGE_3, SettingDataManager.getStorageRange(Host.app()));
        assertEquals(1200, SettingDataManager.getStorageCycle(Host.app()));
        assertTrue(SettingDataManager.isAverage(Host.app()));

        dialog = open(STORAGE);
        // Range 1 disables the input and its buttons and stores a cycle of 1.
        click(dialog, R.id.radio_range1);
        assertFalse(input(dialog).isEnabled());
        assertFalse(dialog.findViewById(R.id.increment).isEnabled());
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(SettingDataManager.RANGE_1, SettingDataManager.getStorageRange(Host.app()));
        assertEquals(1, SettingDataManager.getStorageCycle(Host.app()));
    }

    @Test
    public void unitPickerSetsPpmWithItsDistance() {
        AlertDialog dialog = open(UNIT);
        // The default unit ppm-m shows the stored distance, "1", times 1000 as 1000, and the input
        // is disabled because ppm-m does not use it.
        assertTrue(((RadioButton) dialog.findViewById(R.id.radio_ppm_m)).isChecked());
        assertEquals("1000", input(dialog).getText().toString());
        assertFalse(input(dialog).isEnabled());

        click(dialog, R.id.radio_ppm);
        assertTrue(input(dialog).isEnabled());
        // Under ppm the typed 2500 is divided by 1000 and stored as a distance of 2.5.
        input(dialog).setText("2500");
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(SettingDataManager.UNIT_PPM, SettingDataManager.getUnit(Host.app()));
        assertEquals(2.5f, SettingDataManager.getDistance(Host.app()), 0);
    }

    @Test
    public void aTypedValueOutOfRangeOrOffTheStepIsBroughtWithinIt() {
        AlertDialog dialog = open(ALARM_LEVEL);
        // 12345 is above the alarm range and is clamped to 9990 when saved.
        input(dialog).setText("12345");
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(9990, SettingDataManager.getAlarmLevel(Host.app()));

        dialog = open(ALARM_LEVEL);
        // An increment from an off-step 1234 gives 1240, the next multiple of 10, not 1244.
        input(dialog).setText("1234");
        click(dialog, R.id.increment);
        assertEquals("1240", input(dialog).getText().toString());

        dialog = open(STORAGE);
        // A typed cycle of 2 under range 2 is raised to 5 on save.
        input(dialog).setText("2");
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(5, SettingDataManager.getStorageCycle(Host.app()));
    }

    @Test
    public void cancelWritesNothing() {
        AlertDialog dialog = open(ALARM_LEVEL);
        input(dialog).setText("3000");
        Host.press(DialogInterface.BUTTON_NEGATIVE);
        // Negative leaves the raw preference strings as they were, both for a typed value and for
        // a radio choice.
        assertEquals("1000", prefs().getString("alarm_level", null));

        dialog = open(UNIT);
        click(dialog, R.id.radio_ppm);
        Host.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("0", prefs().getString("unit", null));
    }

    @Test
    public void ppmMLeavesTheStoredDistanceAsItWas() {
        // Stores unit ppm ("1") with distance 2.5, so the input shows 2500; switching to ppm-m
        // changes the unit but must keep ppm_distance at "2.5".
        prefs().edit().putString("unit", "1").putString("ppm_distance", "2.5").commit();
        AlertDialog dialog = open(UNIT);
        assertEquals("2500", input(dialog).getText().toString());
        click(dialog, R.id.radio_ppm_m);
        Host.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(SettingDataManager.UNIT_PPM_M, SettingDataManager.getUnit(Host.app()));
        assertEquals("2.5", prefs().getString("ppm_distance", null));
    }

    @Test
    public void theScreensMenuOpensCameraListAndInfo() {
        RoboMenu menu = new RoboMenu(settings.get());
        settings.get().onCreateOptionsMenu(menu);
        settings.get().onPrepareOptionsMenu(menu);
        // Items 0, 3 and 5 of this screen's menu are disabled here.
        assertFalse(menu.getItem(0).isEnabled());
        assertFalse(menu.getItem(3).isEnabled());
        assertFalse(menu.getItem(5).isEnabled());

        shadowOf(settings.get()).clickMenuItem(R.id.menu_camera);
        // Camera sends an image capture intent, Info opens WebViewActivity, and List opens
        // ListActivity and finishes the settings screen.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(settings.get()).getNextStartedActivity().getAction());
        shadowOf(settings.get()).clickMenuItem(R.id.menu_info);
        assertEquals(WebViewActivity.class.getName(), nextStarted(settings.get()));
        shadowOf(settings.get()).clickMenuItem(R.id.menu_list);
        assertEquals(ListActivity.class.getName(), nextStarted(settings.get()));
        assertTrue(settings.get().isFinishing());
    }

    @Test
    @Config(qualifiers = "+large")
    public void theCameraOnATabletRegistersItsPictureAlsoWhenTheScreenIsRecreated() {
        shadowOf(settings.get()).clickMenuItem(R.id.menu_camera);
        File picture = Host.answerCamera(settings);
        try (Cursor c = Host.app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(picture.getPath(), c.getString(0));
        }
    }
}
