/*
 * Shows the details of one measurement file: its name, the first two entries of its file info, the
 * unit label, a ViewGraph and a route button. The unit and the location flag come from the static
 * MeasResultManager state that FileListActivity loads with getResultData before starting this
 * screen. displayItem fills the views in onCreate and again in onRestart, which also redraws the
 * graph. The route button passes the same three extras on to RouteMapActivity.
 */
package com.ralnoto.gasviewer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.ralnoto.gasviewer.base.BaseActivity;
import com.ralnoto.gasviewer.view.ViewGraph;
import com.ralnoto.lmmlib.data.SettingData;
import com.ralnoto.lmmlib.manager.ExternalFileManager;
import com.ralnoto.lmmlib.manager.MeasDataManager;
import com.ralnoto.lmmlib.manager.MeasResultManager;

public class GraphActivity extends BaseActivity
	implements View.OnClickListener {

	private static final String TAG = "GraphActivity";
	private static final boolean D = BuildConfig.DEBUG;
	
	private String mFolderPath;
	private String mFilePath;
	private String mFileName;

	private HorizontalScrollView mScrollView = null;
	private TextView mTextView1 = null;
	private TextView mTextView2 = null;
	private TextView mTextView3 = null;
	private TextView mTextView4 = null;
	private TextView mTextView5 = null;
	private ViewGraph mViewGraph = null;
	private Button mRouteButton = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        if (D) Log.e(TAG, "+++ ON CREATE +++");

		// Set the activity layout
        setContentView(R.layout.graph);
		mScrollView = (HorizontalScrollView)findViewById(R.id.horizontalScrollView01);
		mTextView1 = (TextView)findViewById(R.id.graphTextView01);
		mTextView2 = (TextView)findViewById(R.id.graphTextView02);
		mTextView3 = (TextView)findViewById(R.id.graphTextView03);
		mTextView4 = (TextView)findViewById(R.id.graphTextView04);
		mTextView5 = (TextView)findViewById(R.id.graphTextView05);
		mViewGraph = (ViewGraph)findViewById(R.id.viewgraph);
		mRouteButton = (Button)findViewById(R.id.graphButton01);

		// Retrieve data from the Intent
		final Intent data = getIntent();
		// These extras come from FileListActivity, where FILE_PATH is the folder path plus "/" and
		// the file name.
		mFolderPath = data.getStringExtra("FOLDER_PATH");
		mFilePath = data.getStringExtra("FILE_PATH");
		mFileName = data.getStringExtra("FILE_NAME");

		// Display the file information
        displayItem();
	}
	
	public void displayItem() {
		// Obtain information from the file
		String sFileInfo[] = ExternalFileManager.getFileInfo(mFilePath);
		// Both info entries are read by index, so getFileInfo must return at least two.
		mTextView1.setText(mFileName);
		mTextView1.setGravity(Gravity.CENTER) ;
		mTextView2.setText(sFileInfo[0]);
		mTextView2.setGravity(Gravity.LEFT);
		mTextView3.setText(sFileInfo[1]);
		mTextView3.setGravity(Gravity.RIGHT);
		// Unit Setting
		int iUnit = MeasResultManager.getUnit();
		String sUnit = "(ppm)";
		// The label is written only for ppm; any other unit keeps the layout's text.
		if(iUnit == SettingData.UNIT_PPM) {
			mTextView5.setText(sUnit);
		}
		// Enable the route button only when location data exists
		mRouteButton.setEnabled(false);
		// The button is disabled again on each call, so a refresh after the location data is gone
		// turns it off. The listener stays attached, but a disabled button sends no clicks.
		if (MeasResultManager.isLocation()) {
			mRouteButton.setEnabled(true);
			mRouteButton.setOnClickListener(this);
		}
	}

    @Override
    public synchronized void onResume() {
        super.onResume();
    	if (D) Log.e(TAG, "+ ON RESUME +");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    	if (D) Log.e(TAG, "- ON RESTART -");
    	
    	// When this screen comes back from another one, such as settings, it re-reads the file
    	// info and the shared result state, and invalidate makes ViewGraph draw again with that
    	// data.
    	displayItem();
        mViewGraph.invalidate();
    }

	/**
	 * Callback method to be invoked when the route button has been clicked.
	 */
	@Override
	public void onClick(View v) {
		// Move to the route map screen
		Intent Intent_out = new Intent(getApplication(), RouteMapActivity.class);
		Intent_out.putExtra("FOLDER_PATH", mFolderPath);
		Intent_out.putExtra("FILE_PATH", mFilePath);
		Intent_out.putExtra("FILE_NAME", mFileName);
		startActivity(Intent_out);
		// Finishing removes this screen from the back stack, so pressing Back on the route map
		// skips it.
		finish();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// Items are disabled by position in the menu, as on the other viewer screens.
		menu.getItem(0).setEnabled(false);
		menu.getItem(2).setEnabled(false);
		menu.getItem(5).setEnabled(false);
		// When there is a measurement result, it does not perform the save
		if (MeasDataManager.getSaved()) menu.getItem(3).setEnabled(false);
		
		return super.onPrepareOptionsMenu(menu);
	}

}
