package com.ralnoto.gasviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralnoto.gasviewer.base.BaseActivity;
import com.ralnoto.gasviewer.debug.DebugAsyncTask;
import com.ralnoto.gasviewer.manager.AppInitManager;
import com.ralnoto.gasviewer.manager.SettingDataManager;
import com.ralnoto.gasviewer.manager.SoundManager;
import com.ralnoto.gasviewer.view.MainMapView;
import com.ralnoto.gasviewer.view.MainSurfaceView;
import com.ralnoto.lmmlib.BTHandler;
import com.ralnoto.lmmlib.LMmBT;
import com.ralnoto.lmmlib.Utility;
import com.ralnoto.lmmlib.manager.ExternalFileManager;
import com.ralnoto.lmmlib.manager.MeasDataManager;

public class MainActivity extends BaseActivity implements View.OnClickListener,
		View.OnTouchListener {
	// Debug
	private static final String TAG = "MainActivity";
	private static final boolean D = true;

	// Layout Views
	private MainSurfaceView mViewMain;
	private ViewFlipper mViewFlipper;
	private ImageButton mStorageButton;
	/**
	 * Original button background, kept so normalStorageButton can put it back after the blink
	 * drawable replaced it.
	 */
	private Drawable mBaseDraw;

	// application
	private mainHandler mHandler = null;

	// animation
	private Animation mInFromRightAnimation;
	private Animation mInFromLeftAnimation;
	private Animation mOutToRightAnimation;
	private Animation mOutToLeftAnimation;
	private AnimationDrawable mBlinkAnimation;

	// GUI
	private MenuInflater mInflater;

	// flag
	private boolean mIsMap = false;
	/**
	 * True from onStop until onRestart. While true, mainHandler records a disconnect without
	 * showing the dialog, and onResume shows it later.
	 */
	private boolean mIsStop = false;
	/**
	 * Set by MESSAGE_DISCONNECTED and cleared only in gotoPairingStart. While set, onResume
	 * reopens the disconnect dialog, and both save and discard continue to pairing.
	 */
	private boolean mIsDisconnected = false;
	private boolean mIsConnect = false;

	// for flick
	private float mLastTouchX;
	/**
	 * With mLastTouchX, this is kept after the gesture ends, so resetMapMode can pick animations
	 * from the direction of the last swipe.
	 */
	private float mCurrentX;

	/**
	 * Message.what codes handled by mainHandler. Any other code still closes the options menu but
	 * changes nothing else.
	 */
	public static final int MESSAGE_CONNECTED = 3;
	public static final int MESSAGE_DISCONNECTED = 4;
	public static final int MESSAGE_MEAS_START = 12;
	public static final int MESSAGE_MEAS_STOP = 13;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(D) Log.e(TAG, "+++ ON CREATE +++");

		// インフレーター.
		mInflater = getMenuInflater();
		setContentView(R.layout.main);

		mViewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper1);
		mViewMain = (MainSurfaceView) findViewById(R.id.viewmain);
		mStorageButton = (ImageButton) findViewById(R.id.mainImageButton01);
		mBaseDraw = mStorageButton.getBackground();

		mViewFlipper.setOnTouchListener(this);
		setAnimations();
		mStorageButton.setOnClickListener(this);
		mStorageButton.setEnabled(false);
		mStorageButton.setSelected(false);

		mHandler = new mainHandler();

		// The handler is registered before either branch below runs.
		BTHandler.setMainHandler(mHandler);
		if (isRandom) {
			// The task is kept in DebugAsync so onDestroy can cancel it.
			DebugAsync = (DebugAsyncTask) new DebugAsyncTask().execute();
		} else {
			BTHandler.sendNegoCommand();
		}
	}

	protected void setAnimations() {
		mInFromRightAnimation = AnimationUtils.loadAnimation(this,
				R.anim.right_in);
		mInFromLeftAnimation = AnimationUtils
				.loadAnimation(this, R.anim.left_in);
		mOutToRightAnimation = AnimationUtils.loadAnimation(this,
				R.anim.right_out);
		mOutToLeftAnimation = AnimationUtils
				.loadAnimation(this, R.anim.left_out);
		mBlinkAnimation = (AnimationDrawable) getResources().getDrawable(
				R.drawable.blink_button);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Swipes are ignored while the map is shown. Leaving map mode goes only through
		// resetMapMode (back key, menu choices, onPause). Every event is consumed, because true is
		// returned in all cases.
		if (!mIsMap) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastTouchX = event.getX();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mCurrentX = event.getX();
				// A swipe needs more than 120 px of horizontal travel between down and up. With
				// down at 100 and up at 250, 100 < 130 holds, so it is a rightward swipe that
				// calls showPrevious. With up at 200, neither test holds and nothing happens.
				if (mLastTouchX < mCurrentX - 120.0F) {
					mIsMap = !mIsMap;
					mViewMain.changeMapMode(mIsMap);

					mViewFlipper.setInAnimation(mInFromLeftAnimation);
					mViewFlipper.setOutAnimation(mOutToRightAnimation);
					mViewFlipper.showPrevious();

					if (mIsMap) {
						MainMapView.GeoPoint();
					}

				} else if (mLastTouchX > mCurrentX + 120.0F) {
					mIsMap = !mIsMap;
					mViewMain.changeMapMode(mIsMap);

					mViewFlipper.setInAnimation(mInFromRightAnimation);
					mViewFlipper.setOutAnimation(mOutToLeftAnimation);
					mViewFlipper.showNext();

					if (mIsMap) {
						MainMapView.GeoPoint();
					}
				}
				break;
			}
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		// The first press starts recording only when isSdcardEnable is true, otherwise it does
		// nothing. While recording, a press asks whether to stop. setSaved(true) is the flag
		// ListActivity reads to disable its menu item 3.
		if (!mStorageButton.isSelected()) {
			if (ExternalFileManager.isSdcardEnable(getApplication())) {
				mStorageButton.setSelected(true);
				mStorageButton.setBackgroundDrawable(mBlinkAnimation);
				mBlinkAnimation.start();
				SettingDataManager.setSettingData(getApplication());
				MeasDataManager.setSaved(true);
			}
		} else {
			stopDialog();
		}
	}

	/**
	 * Yes leads on to saveDialog, and No leaves recording running. Because the dialog is not
	 * cancelable, one of the buttons must be pressed.
	 */
	private void stopDialog() {
		AlertDialog.Builder sDialog = new AlertDialog.Builder(this);
		String ss = getString(R.string.storage_msg);

		TextView tv = Utility.getTextView(getApplication());
		tv.setText(ss);
		sDialog.setView(tv);
		sDialog.setPositiveButton(R.string.button_yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveDialog();
					}
				});

		sDialog.setNegativeButton(R.string.button_no,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		sDialog.setCancelable(false);
		AlertDialog alertDialog = sDialog.create();
		alertDialog.show();
	}

	/**
	 * The message includes ExternalFileManager.getFileName. Save keeps the data and Discard calls
	 * deleteFolder. Both reset the button and, when a disconnect is pending, move on to pairing.
	 */
	private void saveDialog() {
		AlertDialog.Builder sDialog = new AlertDialog.Builder(this);

		String ss = getString(R.string.storage_save);
		ss += "\n" + ExternalFileManager.getFileName();

		TextView tv = Utility.getTextView(getApplication());
		tv.setText(ss);
		sDialog.setView(tv);
		sDialog.setPositiveButton(R.string.button_save,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						normalStorageButton();

						if (mIsDisconnected) {
							gotoPairingStart();
						}
					}
				});

		sDialog.setNegativeButton(R.string.button_discard,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						normalStorageButton();
						ExternalFileManager.deleteFolder();

						if (mIsDisconnected) {
							gotoPairingStart();
						}
					}
				});

		sDialog.setCancelable(false);
		AlertDialog alertDialog = sDialog.create();
		alertDialog.show();
	}

	/**
	 * Undoes what onClick set when recording began: the saved flag, the selection, the blink
	 * animation and the background.
	 */
	private void normalStorageButton() {
		MeasDataManager.setSaved(false);
		mStorageButton.setSelected(false);
		mBlinkAnimation.stop();
		mStorageButton.setBackgroundDrawable(mBaseDraw);
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		if(D) Log.e(TAG, "+ ON RESUME +");

		getWindow()
		.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Paired with MainMapView.Stop in onPause.
		MainMapView.Start();

		// This covers a disconnect that arrived while the activity was stopped.
		if (mIsDisconnected) {
			disconnectedDialog();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mInflater.inflate(R.menu.option_menu, menu);
		return true;
	}

	/**
	 * Item 0 is always disabled. Items 3 and 5 are disabled only while the storage button is
	 * selected, meaning recording is in progress.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.getItem(0).setEnabled(false);

		if (mStorageButton.isSelected()) {
			menu.getItem(3).setEnabled(false);
			menu.getItem(5).setEnabled(false);
		} else {
			menu.getItem(3).setEnabled(true);
			menu.getItem(5).setEnabled(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
		// This choice does nothing, but it still reports the item as handled because ret stays
		// true.
		case R.id.menu_connect:
			break;
		case R.id.menu_camera:
			// Map mode is left without animation before another screen is opened.
			resetMapMode(false);
			gotoCamera();
			break;
		case R.id.menu_list:
			resetMapMode(false);
			Intent list = new Intent(getApplication(), ListActivity.class);
			startActivity(list);
			break;
		case R.id.menu_setting:
			resetMapMode(false);
			Intent set = new Intent(getApplication(), SettingActivity.class);
			startActivity(set);
			break;
		case R.id.menu_info:
			Intent info = new Intent(getApplication(), WebViewActivity.class);
			startActivity(info);
			break;
		case R.id.menu_exit:
			quitDialog();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	@Override
	public void appEnd() {
		// Any exception while finishing is logged rather than thrown.
		try {
			Intent intent = getIntent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
		} catch (Exception e) {
			Log.e(TAG, "appEnd()", e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(D) Log.e(TAG, "onActivityResult " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = true;

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			// Back is consumed on key-down after leaving map mode, so it never reaches the default
			// handling that would finish this activity. Other keys and key-up events pass through.
			case KeyEvent.KEYCODE_BACK:
				resetMapMode(true);
				break;
			default:
				ret = super.dispatchKeyEvent(event);
				break;
			}
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	/**
	 * This only acts in map mode and always calls showNext. With animation, it uses the reverse of
	 * the last swipe: after a rightward swipe (entered with left-in), it sets right-in and
	 * left-out. Without animation, the flipper keeps whatever animations it had.
	 */
	private void resetMapMode(boolean isAnimation) {
		if (mIsMap) {
			mIsMap = false;
			mViewMain.changeMapMode(mIsMap);

			if (isAnimation) {
				if (mLastTouchX < mCurrentX - 120.0F) {
					mViewFlipper.setInAnimation(mInFromRightAnimation);
					mViewFlipper.setOutAnimation(mOutToLeftAnimation);

				} else if (mLastTouchX > mCurrentX + 120.0F) {
					mViewFlipper.setInAnimation(mInFromLeftAnimation);
					mViewFlipper.setOutAnimation(mOutToRightAnimation);
				}
			}
			mViewFlipper.showNext();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if(D) Log.e(TAG, "- ON RESTART -");
		mIsStop = false;
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		if(D) Log.e(TAG, "- ON PAUSE -");
		// Leaving map mode here means the activity always resumes on the main view.
		resetMapMode(false);

		MainMapView.Stop();
	}

	@Override
	public void onStop() {
		super.onStop();
		if(D) Log.e(TAG, "-- ON STOP --");
		SoundManager.SoundRelease();
		mIsStop = true;
	}

	/**
	 * When mIsQuit is set, this stops the Bluetooth service, calls AppInitManager.recoverySetting
	 * and kills the process, so the log line below runs only when not quitting.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (DebugAsync != null) {
			DebugAsync.cancel(true);
		}

		if (mIsQuit) {
			LMmBT.stopBluetoothService();
			AppInitManager.recoverySetting();

			clearDataCache();
			android.os.Process.killProcess(android.os.Process.myPid());
		}

		if(D) Log.e(TAG, "--- ON DESTROY ---");
	}

	private void clearDataCache() {
		return;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Plays the PairingOff sound. OK goes through saveDialog when recording (which then goes to
	 * pairing, because mIsDisconnected is already set); otherwise it goes straight to pairing.
	 */
	@SuppressWarnings("deprecation")
	private void disconnectedDialog() {
		SoundManager.PairingOff(getApplication());

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		String ss = getString(R.string.disconnected_msg);
		TextView tv = Utility.getTextView(getApplication());
		tv.setText(ss);
		alertDialogBuilder.setView(tv);
		alertDialogBuilder.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mStorageButton.isSelected()) {
							saveDialog();
						} else {
							gotoPairingStart();
						}
					}
				});

		AlertDialog alertDialog= alertDialogBuilder.create();
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	/**
	 * OK while recording pauses the stop sound and opens saveDialog. saveDialog continues to
	 * pairing only if a disconnect is also pending. OK without recording just closes the dialog.
	 */
	@SuppressWarnings("deprecation")
	private void measStopDialog() {
		SoundManager.MeasStop(getApplication());

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		String ss = getString(R.string.meas_stop_msg);
		TextView tv = Utility.getTextView(getApplication());
		tv.setText(ss);
		alertDialogBuilder.setView(tv);
		alertDialogBuilder.setPositiveButton(R.string.button_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mStorageButton.isSelected()) {
							SoundManager.MeasStopPause(getApplication());
							saveDialog();
						}
					}
				});

		AlertDialog alertDialog= alertDialogBuilder.create();
		alertDialog.setCancelable(false);
		alertDialog.show();
	}

	/**
	 * The flag is cleared before leaving, and finish() removes this screen so pairing takes its
	 * place.
	 */
	private void gotoPairingStart() {
		SoundManager.PairingOffPause(getApplication());

		mIsDisconnected = false;
		Intent intent = new Intent(getApplication(), PairingStartActivity.class);
		startActivity(intent);
		finish();
	}

	//Handler
	class mainHandler extends Handler {
		/**
		 * The handler is created in onCreate, so it is bound to the main thread's looper and this
		 * runs on the UI thread. Once mIsQuit is set, every message is dropped. Each accepted
		 * message first closes the options menu, so enabled states computed by
		 * onPrepareOptionsMenu are not left showing after the storage button changes.
		 */
		@Override
		public void handleMessage(Message msg) {
			if (mIsQuit) {
				return;
			}
			closeOptionsMenu();

			switch (msg.what) {
			case MESSAGE_MEAS_START:
				mStorageButton.setEnabled(true);
				break;

			case MESSAGE_MEAS_STOP:
				mStorageButton.setEnabled(false);

				// Only Store
				if (mStorageButton.isSelected()) {
					measStopDialog();
				}
				break;

			case MESSAGE_CONNECTED:
				// The negotiation command is re-sent on every connect, and mIsConnect is cleared.
				BTHandler.sendNegoCommand();
				mIsConnect = false;
				break;

			case MESSAGE_DISCONNECTED:
				// A disconnect is ignored while mIsConnect is true.
				if (!mIsConnect) {
					mIsDisconnected = true;
					if (!mIsStop) {
						disconnectedDialog();
					}
				}
				break;
			}
		}
	}
}
