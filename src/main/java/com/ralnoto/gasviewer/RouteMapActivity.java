/*
 * Shows a measurement run's route on a RouteMapView, switches between standard and satellite
 * display, hands off to GraphActivity, and saves the drawn map as a numbered image next to the
 * CSV. onCreate reads the folder, file path and CSV name from the launching intent, then scans the
 * folder once for the highest existing "<base>_mapNN" image to pick the next number. A Save tap
 * builds the name from that number and asks for confirmation. Confirming renders the view into a
 * bitmap, and the number advances only after a successful write, wrapping past MAX_CAPTURE_NO to
 * 0.
 */
package com.ralnoto.gasviewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnoto.gasviewer.base.BaseActivity;
import com.ralnoto.gasviewer.view.RouteMapView;
import com.ralnoto.lmmlib.Utility;
import com.ralnoto.lmmlib.manager.ExternalFileManager;
import com.ralnoto.lmmlib.manager.MeasDataManager;

import java.io.File;
import java.util.regex.Pattern;

public class RouteMapActivity extends BaseActivity 
							  implements View.OnClickListener{
	
	// Debugging
	private static final String TAG = "RouteMapActivity";
	private static final boolean D = true;
	
	/**
	 * Largest capture number that fits the two-digit "_mapNN" suffix; higher values wrap back to
	 * 0.
	 */
	private static final int MAX_CAPTURE_NO = 99;
	
	/**
	 * component
	 */
	private RouteMapView mRouteMap = null;
	private Button mGraphButton = null;
	private Button mSatelliteButton = null;
	private boolean mIsSatellite = false;
	private Button mSaveButton = null;
	private String mCsvFileName;
	private String mOrgFileName;
	private String mFileName;
	private String mFolderPath;
	private String mFilePath;
	
	private String IMAGE_TYPE;
	
	private Canvas mCanvas;
	private Bitmap mBitmap;
	
	/**
	 * -1 marks "not yet scanned"; onCreate replaces it with the next free number, after which it
	 * stays within 0..MAX_CAPTURE_NO.
	 */
	private int miFileNo = -1;
	
	/**
	 * Counts positive-button taps in the open save dialog, so one dialog writes at most one image.
	 */
	private int mOnClickCount = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        
        if(D) Log.e(TAG, "+++ ON CREATE +++");
        
        /* Intent information */
        Intent inIntent = getIntent();
        mFolderPath = inIntent.getStringExtra("FOLDER_PATH");
        mFilePath = inIntent.getStringExtra("FILE_PATH");
        mCsvFileName = inIntent.getStringExtra("FILE_NAME");
        IMAGE_TYPE = this.getResources().getString(R.string.image_file_type);
		
        /* UI configuration */
        setContentView(R.layout.routemap);
        
        /* drawing view */
		mRouteMap = (RouteMapView)findViewById(R.id.routemapview);
		mRouteMap.setSatellite(mIsSatellite);
		
		/* graph */
		mGraphButton = (Button)findViewById(R.id.graph_button);
		mGraphButton.setOnClickListener(this);
		
		mSatelliteButton = (Button)findViewById(R.id.satellite_button);
		mSatelliteButton.setOnClickListener(this);
		
		/* save */
		mSaveButton = (Button)findViewById(R.id.save_button);
		mSaveButton.setOnClickListener(this);
		
		/* Title */
		setTitle(mCsvFileName);
		// Strips a trailing ".csv" so image names share the CSV's base; a name without that ending
		// is kept whole.
		mOrgFileName = mCsvFileName.replaceAll("\\.csv$", "");
		
		String sNo;
		int iNo;
		int index;
		// A new instance always holds -1 here, so the folder scan runs on every creation.
		if(miFileNo==-1){
			miFileNo = 0;
			File[] list = ExternalFileManager.getFileList(mFolderPath);
			
			// The two-digit number starts right after "<base>_map". For example, base "run1" gives
			// index 8, so "run1_map03" followed by the image type yields "03" and the next number
			// becomes 4. Other names that start with "<base>_map" are not counted.
			index = (mOrgFileName+"_map").length();
			for(File file: list){
	    		String filename = file.getName();
	    		if(filename.startsWith(mOrgFileName+"_map") &&
	    		   filename.substring(index).matches("\\d\\d" + Pattern.quote(IMAGE_TYPE))){
	    			
	    			sNo = filename.substring(index, index+2);
	    			
					iNo = Integer.parseInt(sNo);
					if(miFileNo <= iNo) miFileNo = iNo+1; 
	    		}
			}
		}
		
		// If "run1_map99" exists the scan yields 100, which wraps to 0 so names keep two digits.
		if(miFileNo>MAX_CAPTURE_NO) miFileNo=0;
		
	}
	
	public void onClick(View v) {
		
		if(v == mGraphButton){
			Intent intent = new Intent(getApplication(), GraphActivity.class);
			intent.putExtra("FOLDER_PATH", mFolderPath);
			intent.putExtra("FILE_PATH", mFilePath);
			intent.putExtra("FILE_NAME", mCsvFileName);
			startActivity(intent);
			// Finishing here means Back from the graph does not return to the map.
			finish();
		}else if(v == mSatelliteButton){
			
			if(mIsSatellite){
				mIsSatellite = false;
				// The button label names the mode the next tap switches to, not the current one.
				mSatelliteButton.setText(R.string.satellite_button);
			}else{
				mIsSatellite = true;
				mSatelliteButton.setText(R.string.standard_button);
			}
			mRouteMap.setSatellite(mIsSatellite);
		}else if(v == mSaveButton){
			
			// For example, miFileNo 4 gives "_map04", and with base "run1" the name becomes
			// "run1_map04" followed by the image type.
			String no = String.format("_map%02d", miFileNo);
			String suffix = no + IMAGE_TYPE;
			mFileName = mOrgFileName + suffix;
			
			saveDialog();
		}
		
	}
	
	private void saveDialog() {
		AlertDialog.Builder svDialog = new AlertDialog.Builder(this);
		
		String msg = this.getResources().getString(R.string.map_save_msg);
		msg += "\n" + ("\"" + mFileName + "\"");
		TextView textView = Utility.getTextView(getApplication());
		textView.setText(msg);
		svDialog.setView(textView);
		
		// Reset for each new dialog so that its first Save tap is accepted.
		mOnClickCount = 0;
		
		svDialog.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
		
			public void onClick(DialogInterface dialog, int which) {
				if(mOnClickCount == 0){
					mOnClickCount++;
					
					// The number advances only when Save writes the image. Discard keeps the same
					// name for the next attempt.
					if(saveImg()) miFileNo++;
					
					// Wraps after saving number 99, so the next name uses "_map00".
					if(miFileNo>MAX_CAPTURE_NO) miFileNo = 0;
				}
				
			}
		});
		svDialog.setNegativeButton(R.string.button_discard, new DialogInterface.OnClickListener() {
		
			public void onClick(DialogInterface dialog, int which) {
			}
		
		});
		svDialog.setCancelable(false);
		
		/* dialog */
		final AlertDialog alertDialog = svDialog.create();
		alertDialog.show();
	}
	
	private boolean saveImg(){
		mRouteMap.invalidate();
		
	    // The bitmap matches the view's current on-screen size, and draw() renders the map as
	    // displayed, including the satellite setting.
	    mBitmap = Bitmap.createBitmap(mRouteMap.getWidth(), mRouteMap.getHeight(), Bitmap.Config.ARGB_8888);
	    
	    mCanvas = new Canvas(mBitmap);
	    mRouteMap.draw(mCanvas);
	    
	    try {
	    	String path = mFolderPath+"/"+mFileName;
			ExternalFileManager.saveImg(path, mBitmap);
			return true;
		} catch (Exception e) {
			// A failed write is shown, and the caller keeps the file number.
			Log.e(TAG, "saveImg()", e);
			Toast.makeText(getApplication(), mFileName + " could not be saved", Toast.LENGTH_LONG).show();
			return false;
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Disables the options-menu items at positions 0, 2 and 5 on this screen, and position 3
		// as well while MeasDataManager.getSaved() is true.
		menu.getItem(0).setEnabled(false);
		menu.getItem(2).setEnabled(false);
		menu.getItem(5).setEnabled(false);
		
		if(MeasDataManager.getSaved()){
			menu.getItem(3).setEnabled(false);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
}
