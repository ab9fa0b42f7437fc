/*
 * A splash screen that applies AppInitManager.changeSetting, directs volume keys to the music
 * stream and runs CheckSettingData, then posts openingHandler. After OPENING_TIME, openingHandler
 * starts PairingStartActivity with a fade and finishes. Leaving before then (onPause) removes the
 * pending runnable and finishes, so pairing is not started. The back key is swallowed.
 */
package com.ralnoto.gasviewer;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.ralnoto.gasviewer.manager.AppInitManager;
import com.ralnoto.gasviewer.manager.SettingDataManager;

public class OpeningActivity extends Activity {
	/**
	 * Delay in milliseconds, as passed to postDelayed.
	 */
	private static final int OPENING_TIME = 2000;
	private Handler mHandler = new Handler();
	private Runnable mRun = new openingHandler();

	@Override
	protected void onCreate(Bundle saveInstanceState) {
		super.onCreate(saveInstanceState);
		setContentView(R.layout.opening);

		//スリープ防止解除
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		AppInitManager.changeSetting(getApplication());
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		SettingDataManager.CheckSettingData(getApplication());

		mHandler.postDelayed(mRun, OPENING_TIME);

	}

	class openingHandler implements Runnable{
		@Override
		public void run() {
			Intent intent = new Intent(getApplication(), PairingStartActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
			finish();
		}
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		// onPause also runs when openingHandler itself starts the next screen, and removing an
		// already-run callback then has no effect.
		mHandler.removeCallbacks(mRun);
		finish();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// Back is consumed on key-down, so the splash cannot be dismissed with it.
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
