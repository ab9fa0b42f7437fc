/*
 * Seeds and reads the app's stored preferences. CheckSettingData writes resource defaults for any
 * setting not yet stored. The getters turn stored strings and booleans into numbers and flags, and
 * setSettingData copies their results into the shared SettingData holder. Every method shares
 * static scratch fields for the preferences object, key and value, so concurrent calls can
 * overwrite each other's key or value. getStorageCycle also relies on getStorageRange having just
 * loaded mPref.
 */
package com.ralnoto.gasviewer.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralnoto.gasviewer.R;
import com.ralnoto.lmmlib.data.SettingData;
import com.ralnoto.lmmlib.manager.ExternalFileManager;

public class SettingDataManager {
    public static final int MIN_ALARM_LEVEL = 0;
    public static final int MAX_ALARM_LEVEL = 9999;
    public static final int STEP_ALARM_LEVEL = 10;

    /**
     * Storage ranges returned by getStorageRange, matched against the stored strings "2" and "3";
     * any other stored value maps to RANGE_1.
     */
    public static final int RANGE_1 = 1;
    public static final int RANGE_2 = 2;
    public static final int RANGE_3 = 3;

    public static final int UNIT_PPM_M = 0;
    public static final int UNIT_PPM = 1;

    public static final int MIN_PPM_DISTANCE = 500;
    public static final int MAX_PPM_DISTANCE = 999999;
    public static final int STEP_PPM_DISTANCE = 10;

    public static final int MIN_RANGE2_VALUE = 5;
    public static final int MAX_RANGE2_VALUE = 600;
    public static final int STEP_RANGE2_VALUE = 5;

    public static final int MIN_RANGE3_VALUE = 600;
    public static final int MAX_RANGE3_VALUE = 36000;
    public static final int STEP_RANGE3_VALUE = 600;

    /**
     * Scratch fields overwritten by each getter; the only value carried between calls and actually
     * read is mPref, which getStorageCycle reads after getStorageRange loads it.
     */
    private static SharedPreferences mPref = null;
    private static String pref_value;
    private static String key;
    private static boolean pref_bvalue;
    private static String default_val;

    /**
     * Seeds defaults for alarm level, storage, storage cycle, unit and distance, then creates the
     * external root folder; the vibrate and average flags get no stored default here, so their
     * getters fall back to true.
     */
    public static void CheckSettingData(Context context) {
        mPref = PreferenceManager.getDefaultSharedPreferences(context);
        //vibrate
        key = context.getString(R.string.key_vibrate);
        //alarm level
        key = context.getString(R.string.key_alarm_level);
        default_val = context.getString(R.string.default_alarm_level);
        prefDefaultSave(mPref, key, default_val);
        //storage
        key = context.getString(R.string.key_storage);
        default_val = context.getString(R.string.default_storage);
        prefDefaultSave(mPref, key, default_val);
        //storage cycle
        key = context.getString(R.string.key_storage_cycle);
        default_val = context.getString(R.string.default_storage_cycle);
        prefDefaultSave(mPref, key, default_val);
        //unit
        key = context.getString(R.string.key_unit);
        default_val = context.getString(R.string.default_unit);
        prefDefaultSave(mPref, key, default_val);
        //ppm*m distance
        key = context.getString(R.string.key_ppm_distance);
        default_val = context.getString(R.string.default_ppm_distance);
        prefDefaultSave(mPref, key, default_val);

        ExternalFileManager.createRootFolder(context);
    }

    /**
     * Writes the default only when the stored string is missing or empty, so a non-empty user
     * choice is kept; commit writes synchronously before returning.
     */
    private static void prefDefaultSave(SharedPreferences pref, String key, String val) {

        if ("".equals(pref.getString(key, ""))) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(key, val);
            editor.commit();
        }
    }

    public static boolean isVibrate(Context context) {
        mPref = PreferenceManager.getDefaultSharedPreferences(context);
        key = context.getResources().getString(R.string.key_vibrate);
        pref_bvalue = mPref.getBoolean(key, true);
        return pref_bvalue;
    }

    public static int getAlarmLevel(Context context) {
        int iRet = MIN_ALARM_LEVEL;
        mPref = PreferenceManager.getDefaultSharedPreferences(context);
        key = context.getResources().getString(R.string.key_alarm_level);
        pref_value = mPref.getString(key, "");
        // A missing or empty value yields MIN_ALARM_LEVEL (0); a non-numeric string makes
        // Integer.parseInt throw NumberFormatException.
        if (pref_value != null && !pref_value.isEmpty()) {
            iRet = Integer.parseInt(pref_value);
        }
        return iRet;
    }

    public static int getStorageRange(Context context) {
        int iRet = RANGE_1;

        mPref = PreferenceManager.getDefaultSharedPreferences(context);
        key = context.getString(R.string.key_storage);
        pref_value = mPref.getString(key, "");
        if ("2".equals(pref_value)) {
            iRet = RANGE_2;
        } else if ("3".equals(pref_value)) {
            iRet = RANGE_3;
        }
        return iRet;
    }

    public static int getStorageCycle(Context context) {
        int iRet = 1;
        // With RANGE_1 the cycle is forced to 1 whatever is stored: storage "2" with cycle "60"
        // returns 60, while storage "1" with cycle "60" returns 1.
        if (getStorageRange(context) == RANGE_1) {
            iRet = 1;
        } else {
            key = context.getString(R.string.key_storage_cycle);
            // Uses mPref as left by the getStorageRange call just above, so this branch needs no
            // fresh preferences lookup.
            pref_value = mPref.getString(key, "");
            if (pref_value != null && !pref_value.isEmpty()) {
                iRet = Integer.parseInt(pref_value);
            }
        }
        return iRet;
    }

    public static boolean isAverage(Context context) {
        mPref = PreferenceManager.getDefaultSharedPreferences(context);
        key = context.getResources().getString(R.string.key_average);
        pref_bvalue = mPref.getBoolean(key, true);
        return pref_bvalue;
    }

    public static int getUnit(Context context) {
        int iRet = UNIT_PPM_M;
        mPref = PreferenceManager.getDefaultSharedPreferences(context);
        key = context.getResources().getString(R.string.key_unit);
        pref_value = mPref.getString(key, "");
        // Only "1" selects UNIT_PPM; a missing, empty or any other value gives UNIT_PPM_M.
        if (pref_value != null && "1".equals(pref_value)) {
            iRet = UNIT_PPM;
        }
        return iRet;
    }

    public static float getDistance(Context context) {
        float fRet = 0.0f;
        mPref = PreferenceManager.getDefaultSharedPreferences(context);
        key = context.getResources().getString(R.string.key_ppm_distance);
        pref_value = mPref.getString(key, "");
        // A missing or empty value gives 0.0f; otherwise the string is parsed as a float, so "500"
        // gives 500.0f and a non-numeric string throws NumberFormatException.
        if (pref_value != null && !pref_value.isEmpty()) {
            fRet = Float.parseFloat(pref_value);
        }
        return fRet;
    }

    /**
     * The storage range is not copied on its own; it reaches SettingData only through the cycle,
     * which is 1 for RANGE_1.
     */
    public static void setSettingData(Context context) {
        SettingData.setAlarmLevel(SettingDataManager.getAlarmLevel(context));
        SettingData.setStorageCycle(SettingDataManager.getStorageCycle(context));
        SettingData.setAverage(SettingDataManager.isAverage(context));
        SettingData.setUnit(SettingDataManager.getUnit(context));
        SettingData.setDistance(SettingDataManager.getDistance(context));
    }
}
