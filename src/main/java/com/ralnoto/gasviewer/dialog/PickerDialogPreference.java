/*
 * A dialog preference whose key selects one of three NumberPicker editors: alarm level, storage
 * range with cycle and average flag, or unit with ppm distance. The constructor maps the key to an
 * input type. onCreateDialogView builds a new picker and loads the current settings from
 * SettingDataManager into it. When the dialog closes with OK, update reads the picker back and
 * commits the values to SharedPreferences, most of them as strings.
 */
package com.ralnoto.gasviewer.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;

import com.ralnoto.gasviewer.R;
import com.ralnoto.gasviewer.manager.SettingDataManager;
import com.ralnoto.gasviewer.numberPicker.NumberPicker;

public class PickerDialogPreference extends DialogPreference {

    /** Logical of input type */
    public static final int RANGE_1 = 1;
    public static final int RANGE_2 = 2;
    public static final int RANGE_3 = 3;
    private static final int INPUT_TYPE_1 = 1;
    private static final int INPUT_TYPE_2 = 2;
    private static final int INPUT_TYPE_3 = 3;

    /** Logical of Unit */
    public static final int UNIT_PPM_M = 0;
    public static final int UNIT_PPM = 1;

    /** Range of Alarm Level */
    private static final int MAX_ALARM_LEVEL = 9999;
    private static final int MIN_ALARM_LEVEL = 0;
    private static final int STEP_ALARM_LEVEL = 10;

    /** Range of PPM_M Distance */
    private static final int MAX_PPM_DISTANCE = 999999;
    private static final int MIN_PPM_DISTANCE = 500;
    private static final int STEP_PPM_DISTANCE = 10;

    /** Range of means storage time */
    private static final int MAX_RANGE2_VALUE = 600; // 10min
    private static final int MIN_RANGE2_VALUE = 5; // 5sec
    private static final int STEP_RANGE2_VALUE = 5;
    private static final int MAX_RANGE3_VALUE = 36000; // 10h
    private static final int MIN_RANGE3_VALUE = 600; // 10min
    private static final int STEP_RANGE3_VALUE = 600;

    /** Table of input cycle */
    private static final int[] CYCLE_ITEMS_TABLE = { RANGE_1, RANGE_2, RANGE_3 };
    /**
     * Index 0 holds the RANGE_2 bounds (5 to 600, step 5) and index 1 the RANGE_3 bounds (600 to
     * 36000, step 600), in the same order as the label arrays filled in settingParams.
     */
    private static final int[] MIN_CYCLE_TABLE = { MIN_RANGE2_VALUE, MIN_RANGE3_VALUE };
    private static final int[] MAX_CYCLE_TABLE = { MAX_RANGE2_VALUE, MAX_RANGE3_VALUE };
    private static final int[] STEP_CYCLE_TABLE = { STEP_RANGE2_VALUE, STEP_RANGE3_VALUE };

    /** Table of input unit */
    private static final int[] UNIT_ITEMS_TABLE = { UNIT_PPM_M, UNIT_PPM };

    private String mKey = null;
    /**
     * Replaced each time the dialog view is created; update reads from the latest one.
     */
    private NumberPicker mNpicker = null;
    /**
     * Two labels each, filled only for the storage input type.
     */
    private String[] mMaxItems = new String[2]; // Max value items
    private String[] mMinItems = new String[2]; // Min value items
    /**
     * Set once in the constructor from the key; settingParams and update both branch on it.
     */
    private int miInputType;

    private int miAlarmLevel;

    private int miStorage;
    private int miStorageCycle;
    private boolean mIsAverage;

    private int miUnit;
    private int miDistance;
    /**
     * Stored distance as a float. The picker holds it in thousandths, so 1.5 becomes 1500.
     */
    private float mfDistance;

    /** Preference keys: alarm level, storage range, storage cycle, average, unit, ppm m distance */
    private final String keyAlarmLevel;
    private final String keyStorage;
    private final String keyStorageCycle;
    private final String keyAverage;
    private final String keyUnit;
    private final String keyPpmDistance;

    public PickerDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        Context cnt = context.getApplicationContext();
        setPositiveButtonText(R.string.button_ok);
        setNegativeButtonText(R.string.button_cancel);

        keyAlarmLevel = cnt.getString(R.string.key_alarm_level);
        keyStorage = cnt.getString(R.string.key_storage);
        keyStorageCycle = cnt.getString(R.string.key_storage_cycle);
        keyAverage = cnt.getString(R.string.key_average);
        keyUnit = cnt.getString(R.string.key_unit);
        keyPpmDistance = cnt.getString(R.string.key_ppm_distance);

        // Any key other than the storage or unit key, including the alarm level key, keeps
        // INPUT_TYPE_1.
        mKey = getKey();
        miInputType = INPUT_TYPE_1;
        // compareTo returning 0 here means the two key strings are equal.
        if (mKey.compareTo(keyStorage) == 0) {
            miInputType = INPUT_TYPE_2;
        } else if (mKey.compareTo(keyUnit) == 0) {
            miInputType = INPUT_TYPE_3;
        }
    }

    @Override
    protected View onCreateDialogView() {
        Context context = getContext().getApplicationContext();

        // A new picker is built for each opening, so it always starts from the stored settings
        // rather than from earlier edits.
        mNpicker = new NumberPicker(context, null, miInputType);
        settingParams(context, mNpicker);

        return mNpicker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Cancel or dismissal writes nothing, so the stored settings keep their values.
        if (positiveResult) {
            update(mNpicker);
        }
    }

    private void settingParams(Context context, NumberPicker Npicker) {

        if (miInputType == INPUT_TYPE_1) {
            miAlarmLevel = SettingDataManager.getAlarmLevel(context);
            // The alarm level is picked from 0 to 9999 in steps of 10.
            Npicker.setRange(MIN_ALARM_LEVEL, MAX_ALARM_LEVEL, STEP_ALARM_LEVEL);
            Npicker.setCurrent(miAlarmLevel);

        } else if (miInputType == INPUT_TYPE_2) {
            miStorage = SettingDataManager.getStorageRange(context);
            miStorageCycle = SettingDataManager.getStorageCycle(context);
            mIsAverage = SettingDataManager.isAverage(context);

            mMaxItems[0] = context.getString(R.string.max_range2);
            mMaxItems[1] = context.getString(R.string.max_range3);
            mMinItems[0] = context.getString(R.string.min_range2);
            mMinItems[1] = context.getString(R.string.min_range3);

            Npicker.setRange(MIN_CYCLE_TABLE, MAX_CYCLE_TABLE, STEP_CYCLE_TABLE, mMaxItems, mMinItems);
            // The stored storage range chooses the radio item from RANGE_1..RANGE_3, and the cycle
            // is shown against it.
            Npicker.setCurrentRadio(miStorage, CYCLE_ITEMS_TABLE);
            Npicker.setCurrentChecked(mIsAverage);
            Npicker.setCurrent(miStorage, miStorageCycle);

        } else if (miInputType == INPUT_TYPE_3) {
            miUnit = SettingDataManager.getUnit(context);
            mfDistance = SettingDataManager.getDistance(context);
            // The cast truncates: 0.5 becomes 500, which equals MIN_PPM_DISTANCE.
            miDistance = (int) (mfDistance * 1000);

            Npicker.setRange(MIN_PPM_DISTANCE, MAX_PPM_DISTANCE, STEP_PPM_DISTANCE);
            Npicker.setCurrentRadio(miUnit, UNIT_ITEMS_TABLE);
            Npicker.setCurrent(miDistance);
        }
        Npicker.setSpeed(1);
    }

    private void update(NumberPicker Npicker) {
        SharedPreferences.Editor editor = getEditor();
        // Runs before any getter below reads the picker.
        Npicker.onFocusChange();

        if (miInputType == INPUT_TYPE_1) {
            miAlarmLevel = Npicker.getCurrent();
            // Written as a decimal string, for example "120", not as an int preference.
            editor.putString(keyAlarmLevel, "" + miAlarmLevel);

        } else if (miInputType == INPUT_TYPE_2) {
            miStorage = Npicker.getCurrentRadio();
            editor.putString(keyStorage, "" + miStorage);

            miStorageCycle = Npicker.getCurrent();
            editor.putString(keyStorageCycle, "" + miStorageCycle);

            mIsAverage = Npicker.getCurrentChecked();
            // The average flag is the one value written as a boolean.
            editor.putBoolean(keyAverage, mIsAverage);
            
        } else if (miInputType == INPUT_TYPE_3) {
            miUnit = Npicker.getCurrentRadio();
            editor.putString(keyUnit, "" + miUnit);

            // The distance is written only for UNIT_PPM. With UNIT_PPM_M the stored distance is
            // left unchanged.
            if (miUnit == UNIT_PPM) {
                miDistance = mNpicker.getCurrent();
                mfDistance = miDistance;
                // Float division back to the stored unit: 1505 becomes 1.505 and is saved as
                // "1.505".
                mfDistance = mfDistance / 1000;
                editor.putString(keyPpmDistance, "" + mfDistance);
            }
        }

        // commit writes all the edits above together and synchronously.
        editor.commit();
    }
}
