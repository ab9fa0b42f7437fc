/*
 * Plays the app's cue and alarm sounds through lazily created static MediaPlayers and vibrates for
 * raised alarms. RingAlarm picks one of six looping alarm tones and tracks the playing one in
 * index. PairingOff and MeasStop swap any alarm for a looping pairing-off tone, and SoundRelease
 * frees every player so later calls create fresh ones.
 */
package com.ralnoto.gasviewer.manager;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.ralnoto.gasviewer.R;

public class SoundManager {
    /**
    *	Sound resources.<br>
    *	関連音源のResource ID情報
*/

    private static MediaPlayer bluetooth_on = null;
    private static MediaPlayer gps_on = null;
    private static MediaPlayer pairing_off = null;
	
    /**
     * Slot of the alarm_sound player currently looping, or -1 when none is; PairingOff,
     * AlarmSoundPause and SoundRelease reset it to -1.
     */
    private static int index = -1;

    /**
     * Indexed by the tier RingAlarm computes, 0 to 5, so both arrays need six entries.
     */
    private static final int[] alarm_res = {R.raw.alarm0_1, R.raw.alarm1_2, R.raw.alarm2_3, R.raw.alarm3_4, R.raw.alarm4_5, R.raw.alarm5_6};
    private static MediaPlayer[] alarm_sound = new MediaPlayer[6];

    private static final int VIBRATE_TIME = 500;
    private static Vibrator vibrator = null;

    public static void BluetoothOn(Context context) {
        if (bluetooth_on == null) {
            bluetooth_on = MediaPlayer.create(context, R.raw.bluetooth_on);
        }
        bluetooth_on.start();
    }

    public static void GpsOn(Context context) {

        if (gps_on == null) {
            gps_on = MediaPlayer.create(context, R.raw.gps_on);
        }
        gps_on.start();
    }

    /**
     * Pauses any playing alarm first so the pairing-off tone does not play over it; looping is set
     * only when the player is created and lasts until SoundRelease.
     */
    public static void PairingOff(Context context) {
        if (index != -1) {
            alarm_sound[index].pause();
            index = -1;
        }
        if (pairing_off == null) {
            pairing_off = MediaPlayer.create(context, R.raw.pairing_off);
            pairing_off.setLooping(true);
        }
        pairing_off.start();
    }

    public static void PairingOffPause(Context context) {
        if (pairing_off == null) {
            pairing_off = MediaPlayer.create(context, R.raw.pairing_off);
            pairing_off.setLooping(true);
        }
        pairing_off.pause();
    }

    public static void MeasStop(Context context) {
        PairingOff(context);
    }

    public static void MeasStopPause(Context context) {
        PairingOffPause(context);
    }

    // Picks the alarm tone by how many multiples of the alarm level the reading reaches (at most 5).
    public static void RingAlarm(Context context, int ialarmLevel, int imeas) {
        // With level 100, a reading of 50 stops at i=0, 250 stops at i=2 (250 < 300), and 500 or
        // more ends the loop with i=5; a level of 0 or less sends any non-negative reading to 5.
        int i = 0;
        for (i = 0; i < 5; i++) {
            if (imeas < ((i + 1) * ialarmLevel)) {
                break;
            }
        }

        // Same tier as before: the tone keeps looping without a restart, and tiers above 0 vibrate
        // again on each call.
        if (index == i) {
            if (i > 0) {
                vibrate(context);
            }
            return;
        }

        if (index != -1) {
            alarm_sound[index].setLooping(false);
            alarm_sound[index].pause();
        }

        if (alarm_sound[i] == null) {
            alarm_sound[i] = MediaPlayer.create(context, alarm_res[i]);
        }
        index = i;

        alarm_sound[index].setOnSeekCompleteListener(mSeekCompleteListener);
        // Restarts from the beginning because an earlier pause leaves the player at its old
        // position.
        alarm_sound[index].seekTo(0);
        alarm_sound[index].setLooping(true);
        alarm_sound[index].start();
        if (i > 0) {
            vibrate(context);
        }
    }

    /**
     * Reads the vibrate preference on every call, so turning it off takes effect at once; each
     * call vibrates for VIBRATE_TIME milliseconds.
     */
    private static void vibrate(Context context) {
        if (SettingDataManager.isVibrate(context) == true) {
            if (vibrator == null) {
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }
            vibrator.vibrate(VIBRATE_TIME);
        }
    }


    /*alarm_soundの停止*/
    public static void AlarmSoundPause() {
        if (index != -1 && alarm_sound[index] != null) {
            alarm_sound[index].pause();
            index = -1;
        }
    }

    public static void SoundRelease() {
        // Reset first so no later pause touches a released player.
        index = -1;

        if (bluetooth_on != null) {
            bluetooth_on.release();
            bluetooth_on = null;
        }

        if (gps_on != null) {
            gps_on.release();
            gps_on = null;
        }

        if (pairing_off != null) {
            pairing_off.release();
            pairing_off = null;
        }

        for (int i = 0; i < 6; i++) {
            if (alarm_sound[i] != null) {
                alarm_sound[i].release();
                alarm_sound[i] = null;
            }
        }
    }

    private static MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {

        @Override
        public void onSeekComplete(MediaPlayer arg0) {
        }
    };
}
