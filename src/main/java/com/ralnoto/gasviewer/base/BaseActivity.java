package com.ralnoto.gasviewer.base;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralnoto.gasviewer.ListActivity;
import com.ralnoto.gasviewer.R;
import com.ralnoto.gasviewer.SettingActivity;
import com.ralnoto.gasviewer.WebViewActivity;
import com.ralnoto.gasviewer.debug.DebugAsyncTask;
import com.ralnoto.gasviewer.manager.AppInitManager;
import com.ralnoto.lmmlib.LMmBT;
import com.ralnoto.lmmlib.Utility;
import com.google.android.maps.MapActivity;

import java.io.File;

/**
 * Activity base class
 */
public class BaseActivity extends MapActivity {

	/** Tag */
	private static final String TAG = "BaseActivity";
	
	/** Debug flg */
	private static final boolean D = false;

	/** MenuInflater */
	protected MenuInflater mInflater;

	/** Quit flg */
	protected boolean mIsQuit = false;

	public static boolean isRandom = false;

	/** Debug task */
	protected static DebugAsyncTask DebugAsync = null;

	// Camera callback interface
	/** Camera request */
	public static int REQUEST_CAMERA = 1000;
	/** Current time millis(for save file) */
	private long mCurrentTimeMillis;
	/** Save file information(for camera app.) */
	private ContentValues mContentValues;
	/** Save file name */
	private String mFileName;
	/** File path */
	private String mPath;

	/**
	 * Set onCreate
	 * 
	 * @param savedInstanceState type Bundle: onSaveInstanceState.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// (none)
		super.onCreate(savedInstanceState);

		mInflater = getMenuInflater();

		// A camera result can reach a screen recreated meanwhile, so the picture's data is restored.
		if (savedInstanceState != null) {
			mCurrentTimeMillis = savedInstanceState.getLong("CURRENT_TIME_MILLIS");
			mFileName = savedInstanceState.getString("FILE_NAME");
			mPath = savedInstanceState.getString("PATH");
		}

		// The result is discarded here; the call only logs whether the tablet resource flag is
		// set.
		isTablet(getApplication());

	}

	/**
	 * Keeps the picture's data for a camera result that reaches a recreated screen
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("CURRENT_TIME_MILLIS", mCurrentTimeMillis);
		outState.putString("FILE_NAME", mFileName);
		outState.putString("PATH", mPath);
	}

	/**
	 * When the screen start
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * ++++ onResume +++
	 */
	@Override
	protected synchronized void onResume() {

		super.onResume();

		// Do not turn off backlight.
		Window w = getWindow();
		// Added on every resume, so the screen stays on while any subclass screen is in front.
		w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// For music volume key
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

	}

	/**
	 * Menu inflater
	 * 
	 * @param Menu type menu: Create menu. return boolean.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// Every subclass shares this one option menu unless it overrides the method.
		mInflater.inflate(R.menu.option_menu, menu);
		return true;
	}

	/**
	 * Menu command
	 * 
	 * @param MenuItem type item: Selection menu item. return boolean.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		Intent intent;

		switch (item.getItemId()) {
		case R.id.menu_camera:
			// Select Camera
			gotoCamera();
			break;
		// The list and setting items finish this screen after starting the next one, while the
		// version info item leaves it on the back stack.
		case R.id.menu_list:
			// Select List
			intent = new Intent(getApplication(), ListActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.menu_setting:
			// Select Setting
			intent = new Intent(getApplication(), SettingActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.menu_info:
			// Select Version info
			intent = new Intent(getApplication(), WebViewActivity.class);
			startActivity(intent);
			break;
		case R.id.menu_exit:
			// Select Quit App
			quitDialog();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;

	}

	/**
	 * Camera call
	 */
	protected void gotoCamera() {

		// On phones the camera is started with no output path and no request code, so
		// onActivityResult never registers that shot; only tablets go through the request-code
		// path.
		boolean isTablet = isTablet(getApplication());

		if (!isTablet) {

			// For android builtin camera
			Intent intent = new Intent();
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			startActivity(intent);

		} else {

			// For Tablet
			gotoCamera(REQUEST_CAMERA);

		}
	}

	/**
	 * 
	 * Check for Tablet.
	 * Tablet :true, Smartphone :false
	 * 
	 * @param context type Context: Context.
	 * @return boolean: Tablet or Smartphone.
	 */
	public static boolean isTablet(Context context) {
		boolean ret = context.getApplicationContext().getResources().getBoolean(R.bool.is_tablet);

		if (ret == false) {
			Log.d(TAG, "Smartphone");
		} else {
			Log.d(TAG, "Tablet");
		}
		return ret;
	}

	/**
	 * Picture processing
	 * 
	 * @param index type int: Picture requestcode.
	 */
	protected void gotoCamera(int index) {
		// Store current time.
		mCurrentTimeMillis = System.currentTimeMillis();
		mFileName = Utility.createJpgFileName();
		// The name and path are kept in fields, and in the saved instance state, because
		// onActivityResult reads them back to register the picture; a second call before the
		// result arrives overwrites them.
		mPath = Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera/" + mFileName;
		Log.d(TAG, mPath);
		Uri outputFileUri = Uri.fromFile(new File(mPath));

		Intent intent = new Intent();
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		// EXTRA_OUTPUT makes the camera write the JPEG to mPath, so the returned Intent carries no
		// image and is not read.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

		startActivityForResult(intent, index);

	}

	/**
	 * onActivityResult
	 * 
	 * @param requestCode type int: Camera requestcode.
	 * @param resultCode type int: Camera resultcode.
	 * @param data type Intent: get data.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the request code sent by gotoCamera(int) is handled; every other result is ignored.
		if (requestCode == REQUEST_CAMERA) {

			// Determine whether Camera screen is shooting.
			if (resultCode == RESULT_OK) {
				// Camera screen that when shooting has started, but this process is omitted because always come here.
				Log.d(TAG, "Camera OK");
				File file = new File(mPath);
				// File.length() gives 0 if nothing was written to mPath, and the row is inserted
				// anyway.
				long filesize = file.length();

				mContentValues = new ContentValues();
				mContentValues.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, mFileName);
				mContentValues.put(MediaStore.Images.ImageColumns.DATA, mPath);
				mContentValues.put(MediaStore.Images.ImageColumns.SIZE, filesize);
				mContentValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, mCurrentTimeMillis);

				// Registers the saved file with the media store so it appears in the gallery,
				// dated with the time stored before the camera opened.
				this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mContentValues);

			} else {
				Log.d(TAG, "Camera Cancel");
			}
		}
	}

	/**
	 * Quit dialog
	 */
	protected void quitDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		// Set message
		String str = getString(R.string.quit_msg);

		// Get position center of message
		TextView c = Utility.getTextView(getApplication());
		c.setText(str);

		alertDialogBuilder.setView(c);

		// Push yes
		alertDialogBuilder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Set before appEnd so that onDestroy sees it and runs the full shutdown.
				mIsQuit = true;
				appEnd();
			}
		});

		// Push no
		alertDialogBuilder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Nop
			}
		});

		// Set dialog cancelable flg
		alertDialogBuilder.setCancelable(false);

		// Create dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// Display dialog
		alertDialog.show();
	}

	/**
	 * For quit application
	 */
	protected void appEnd() {
		try {
			// Back top page
			Intent intent = this.getIntent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Aprication end
			finish();

		} catch (Exception e) {
			Log.e(TAG, "appEnd()", e);
		}
	}

	/**
	 * When the screen restart
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * When the screen pause
	 */
	@Override
	protected synchronized void onPause() {

		super.onPause();
	}

	/**
	 * When the screen stop
	 */
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * When the screen destroy
	 */
	@Override
	protected void onDestroy() {

		// DebugAsync is static, so destroying any screen cancels the task shared by all of them.
		super.onDestroy();

		// Debug version
		if (DebugAsync != null) {
			DebugAsync.cancel(true);
		}

		// When quit was chosen
		if (mIsQuit) {

			// Only reached after Yes in the quit dialog; a plain finish() keeps Bluetooth running.
			// Bluetooth is stopped and settings restored before the process is killed, because
			// nothing runs after killProcess.
			LMmBT.stopBluetoothService();
			AppInitManager.recoverySetting();
			
			clearDataCache();

			// Because it has been completely destroyed here, to stop the process.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/**
	 * Clear application data cache (no operation)
	 */
	private void clearDataCache() {
	}
	
	/**
	 * Whether route information is displayed
	 * @return boolean
	 */
	protected boolean isRouteDisplayed() {
		// MapActivity requires this; false because these screens show no route.
		return false;
	}
	
}
