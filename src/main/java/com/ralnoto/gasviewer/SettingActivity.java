/*
 * Preference screen built from R.xml.pref, with an options menu that opens the camera, the file
 * list or the info page. A change listener on the screen's shared preferences is registered in
 * onResume and removed in onPause, so changes are handled only while the screen is in front. On
 * phones the camera starts without returning a result. On tablets a timestamped JPEG path under
 * DCIM/Camera is set as the capture output and kept across recreation. That picture is registered
 * in the media store when the camera returns RESULT_OK.
 */
package com.ralnoto.gasviewer;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

import com.ralnoto.gasviewer.base.BaseActivity;
import com.ralnoto.lmmlib.Utility;

import java.io.File;

public class SettingActivity extends PreferenceActivity{
	/**
	 * Request code matched in onActivityResult; only tablet launches use it.
	 */
	public static int REQUEST_CAMERA = 1000;
	
	// Debugging
	private static final String TAG = "SettingActivity";
	private static final boolean D = false;
	
	/**
	 * Time taken just before the camera launches, later stored as the picture's DATE_TAKEN.
	 */
	private long mCurrentTimeMillis;
	private String mFileName;
    private ContentValues mContentValues;
	private String mPath;
    
	protected MenuInflater mInflater;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.pref);
		
		mInflater = getMenuInflater();
		
		// A camera result can reach a screen recreated meanwhile, so the picture's data is restored.
		if (savedInstanceState != null) {
			mCurrentTimeMillis = savedInstanceState.getLong("CURRENT_TIME_MILLIS");
			mFileName = savedInstanceState.getString("FILE_NAME");
			mPath = savedInstanceState.getString("PATH");
		}
		
		// The volume keys adjust the music stream while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("CURRENT_TIME_MILLIS", mCurrentTimeMillis);
		outState.putString("FILE_NAME", mFileName);
		outState.putString("PATH", mPath);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The keep-screen-on flag is added on each resume and is not cleared in onPause.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		SharedPreferences pref = getPreferenceScreen().getSharedPreferences();
		pref.registerOnSharedPreferenceChangeListener(listener);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		SharedPreferences pref = getPreferenceScreen().getSharedPreferences();
		pref.unregisterOnSharedPreferenceChangeListener(listener);
	}
	
	/**
	 * Held in a field because SharedPreferences keeps its listeners weakly, and unregister needs
	 * the same instance.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener listener =
		new SharedPreferences.OnSharedPreferenceChangeListener(){
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			setPreference(sharedPreferences, key);
		}
	};
	
	private void setPreference(SharedPreferences sharedPreferences, String key) {
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		mInflater.inflate(R.menu.option_menu, menu);
		return true;
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Disables the items at positions 0, 3 and 5 of option_menu on this screen.
        menu.getItem(0).setEnabled(false);
        menu.getItem(3).setEnabled(false);
        menu.getItem(5).setEnabled(false);
        
		return super.onPrepareOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		
		switch (item.getItemId()){
		
			case R.id.menu_camera:
				gotoCamera();
				break;
			case R.id.menu_list:
				startActivity(new Intent(getApplication(), ListActivity.class));
				// Finishes so that the list replaces this screen on the back stack.
				finish();
				break;
		
			case R.id.menu_info:
				Intent webIntent = new Intent(getApplication(), WebViewActivity.class);
				startActivity(webIntent);
				break;
		
			default:
				ret = super.onOptionsItemSelected(item);
				break;
			}
		
		return ret;
	}
	
	/*****************************************************************************
	 * Camera
	 ****************************************************************************/
	protected void gotoCamera() {
		// Phones use a plain capture intent with no output path and no result, so the camera app
		// stores the picture itself and nothing is registered here.
		if(!BaseActivity.isTablet(getApplication())){
			
			Intent intent = new Intent() ;  
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE) ;
			startActivity(intent);
			
		}else{
			
			gotoCamera(REQUEST_CAMERA);
			
		}
		
	}
	
	protected void gotoCamera(int requestcode) {
		
		// Make file name and path name
		mCurrentTimeMillis = System.currentTimeMillis();
		mFileName = Utility.createJpgFileName();
		// The path is built before launch and saved in the instance state, because
		// onActivityResult needs it after the camera returns.
		mPath = Environment.getExternalStorageDirectory().toString()
				+ "/DCIM/Camera/" + mFileName;
		Log.d(TAG, mPath);
		Uri photoUri = Uri.fromFile(new File(mPath));
		Intent cameraIntent = new Intent();
		cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(cameraIntent, requestcode);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Camera
		
		if (requestCode == REQUEST_CAMERA) {
			
			if (resultCode == RESULT_OK) {
				Log.d(TAG, "Camera OK");
				File file = new File(mPath);
				// File.length returns 0 when the file does not exist, so a missing picture is
				// still registered, with size 0.
				long fileSize = file.length();
				
				// Register the image in the media store
				mContentValues = new ContentValues();
				mContentValues.put(
						MediaStore.Images.ImageColumns.DISPLAY_NAME, mFileName);
				mContentValues.put(MediaStore.Images.ImageColumns.DATA, mPath);
				mContentValues.put(MediaStore.Images.ImageColumns.SIZE, fileSize);
				
				mContentValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, mCurrentTimeMillis);
				
				// Inserting into the external images table makes the picture visible to gallery
				// apps, with the name, path, size and time set above.
				getContentResolver().insert(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						mContentValues);
			} else {
				Log.d(TAG, "Camera Cancel");
			}
		}
	}
}
