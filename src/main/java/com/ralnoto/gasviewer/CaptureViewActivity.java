/*
 * Shows one image file full-screen, titled with its name, using the FNAME and FPATH extras;
 * FileListActivity starts it for location and picture files. The bitmap is kept in a field so
 * onDestroy can recycle it, and the options menu disables fixed item positions.
 */
package com.ralnoto.gasviewer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.widget.ImageView;

import com.ralnoto.gasviewer.base.BaseActivity;
import com.ralnoto.lmmlib.manager.ExternalFileManager;
import com.ralnoto.lmmlib.manager.MeasDataManager;

public class CaptureViewActivity extends BaseActivity {

	private static final String TAG = "CaptureViewActivity";
	private static final boolean D = BuildConfig.DEBUG;

	private ImageView mImageView = null;
	private String mFName;
	private String mFPath;
	private Bitmap mBitMap;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (D) Log.e(TAG, "+++ ON CREATE +++");

		// Take from the Intent data
		final Intent data = getIntent();
		mFName = data.getStringExtra("FNAME");
		mFPath = data.getStringExtra("FPATH");

		// Set the activity layout
		setContentView(R.layout.captureview);

		// Set  title
		setTitle(mFName);

		// Load the bitmapFile to the View
		mImageView = (ImageView)findViewById(R.id.captureview);
		try {
			// The two extras are joined with no separator, so FPATH must already end with one. If
			// loading throws, the view stays empty and mBitMap stays null, which onDestroy checks.
			mBitMap = ExternalFileManager.loadBitmap(mFPath + mFName);
			mImageView.setImageBitmap(mBitMap);

		} catch (Exception e) {
			if (D) Log.e(TAG, "OnCreate()", e);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// Items are disabled by their position in the inflated menu, so reordering that menu
		// changes which actions are blocked.
		menu.getItem(0).setEnabled(false);
		menu.getItem(2).setEnabled(false);
		menu.getItem(5).setEnabled(false);
		// When there is a measurement result, it does not perform the save
		if (MeasDataManager.getSaved()) menu.getItem(3).setEnabled(false);
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Release the bitmap
		if (mBitMap != null) {
			mBitMap.recycle();
			mBitMap = null;
		}
		mImageView.setImageBitmap(null);
	}
}
