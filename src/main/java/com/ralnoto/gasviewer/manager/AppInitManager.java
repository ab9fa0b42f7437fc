/*
 * Captures the device's Bluetooth, GPS and ringer state with changeSetting so that recoverySetting
 * can later turn Bluetooth off if it had been off and restore the ringer mode. The two calls share
 * state through static fields, so changeSetting has to run first.
 */
package com.ralnoto.gasviewer.manager;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.media.AudioManager;

public class AppInitManager {
    private static LocationManager mLocationManager = null;
    /**
     * Only ever set to true, so once Bluetooth is seen enabled, later changeSetting calls cannot
     * clear it.
     */
    private static boolean isBuletooth = false;
    private static boolean isGps = false;
    private static AudioManager mAudio = null;
    private static int defaultringerMode;

    public static void changeSetting(Context context) {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            if (btAdapter.isEnabled()) {
                isBuletooth = true;
            }
        }
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (mLocationManager != null) {
            if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == true) {
                isGps = true;
            }
        }
        mAudio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (mAudio != null) {
            defaultringerMode = mAudio.getRingerMode();
        }
    }

    public static void recoverySetting() {
        // Also true if changeSetting never ran, in which case Bluetooth is disabled here even
        // though no state was captured.
        if (isBuletooth == false) {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null) {
                btAdapter.disable();
            }
        }

        // mAudio is cleared after restoring, so a second recoverySetting call leaves the ringer
        // mode alone until changeSetting runs again.
        if (mAudio != null) {
            mAudio.setRingerMode(defaultringerMode);
            mAudio = null;
        }
    }
}
