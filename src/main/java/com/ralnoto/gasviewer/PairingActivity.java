/*
 * Shows the pairing screen, plays the Bluetooth sound, and after a two-second delay checks whether
 * GPS is on. If GPS is on, it opens MainActivity and finishes. If not, a dialog lets the user open
 * the location settings or continue without GPS. The GPS check runs again when the settings screen
 * returns a result, and on every later resume once the delay has fired.
 */
package com.ralnoto.gasviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnoto.gasviewer.manager.SoundManager;
import com.ralnoto.lmmlib.Utility;

public class PairingActivity extends Activity {

	private static final String TAG = "PairingActivity";

	private static final boolean D = true;

	/**
	 * Delay before the first GPS check, in milliseconds: 2 * 1000 = 2000, or two seconds.
	 */
	private static final int PAIRING_TIME = (2 * 1000);

	private LocationManager mLocationManager = null;
	private Handler mHandler = new Handler();
	private Runnable mRun = new pairingHandler();
	private Context mContext = null;

	/**
	 * Stays false until the delayed runnable fires, so a resume during the first two seconds skips
	 * the GPS check.
	 */
	private boolean mIsGpsSetting = false;

	// Request code for gps
	private static final int REQUEST_ENABLE_GPS = 1;

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		mContext = getApplication();
        setContentView(R.layout.pairing);

		SoundManager.BluetoothOn(mContext);
        // The handler was created on the main thread with this activity, so the GPS check and its
        // dialog run there after PAIRING_TIME.
        mHandler.postDelayed(mRun, PAIRING_TIME);
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}					

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is consumed on key down so the user cannot leave the pairing screen; other keys
		// dispatch normally.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				return true;
			default:
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Also assigns mLocationManager, which onActivityResult relies on; returns true only after
	 * starting MainActivity.
	 */
	private boolean chkGpsService() {
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			gpsDialog();
			return false;
		} else {
			gotoMain();
			return true;
		}
	}

	private void gpsDialog() {
		AlertDialog.Builder gsDialog = new AlertDialog.Builder(this);
        String msg = getString(R.string.gps_msg);
        TextView view = Utility.getTextView(this);
        view.setText(msg);
        gsDialog.setView(view);
		gsDialog.setPositiveButton(R.string.button_setting,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						gotoGpsSetting();
					}
				});
		gsDialog.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						gotoMain();
					}
				});
		// The user must choose either settings or continuing to the main screen without GPS.
		gsDialog.setCancelable(false);
		AlertDialog alertDialog = gsDialog.create();
		alertDialog.show();
	}

	private void gotoGpsSetting() {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivityForResult(intent, REQUEST_ENABLE_GPS);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (D)
			Log.d(TAG, "onActivityResult " + resultCode);
		switch (requestCode) {
		case REQUEST_ENABLE_GPS:
			// mLocationManager is set here because the settings screen opens only from the dialog
			// that chkGpsService shows. If GPS is still off, only a toast appears, and the
			// following onResume shows the dialog again.
			if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				SoundManager.GpsOn(mContext);
				gotoMain();
			} else {
				if (D)
					Log.d(TAG, "GPS not enabled");
				Toast.makeText(mContext, R.string.gps_not_enabled_leaving,
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	private void gotoMain() {
		Intent intent = new Intent(getApplication(), MainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
		// Finishing removes this screen, so back from MainActivity does not return to it.
		finish();
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		if (D)
			Log.e(TAG, "+ ON RESUME +");
		if (mIsGpsSetting) {
			chkGpsService();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (D)
			Log.e(TAG, "--- ON DESTROY ---");
	}

	/**
	 * Runs after the pairing delay and checks the GPS setting.
	 */
	class pairingHandler implements Runnable {
		@Override
		public void run() {
			// Setting the flag first turns on the re-check in onResume for later returns, such as
			// from location settings.
			mIsGpsSetting = true;
			chkGpsService();
		}
	}

}
