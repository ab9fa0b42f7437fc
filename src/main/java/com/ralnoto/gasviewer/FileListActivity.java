package com.ralnoto.gasviewer;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnoto.gasviewer.base.BaseActivity;
import com.ralnoto.gasviewer.custom.CustomFileAdapter;
import com.ralnoto.lmmlib.manager.ExternalFileManager;
import com.ralnoto.lmmlib.manager.MeasDataManager;
import com.ralnoto.lmmlib.manager.MeasResultManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the files of one folder. A tap opens a measurement graph or an image viewer, and a long
 * tap opens the selection screen.
 */
public class FileListActivity extends BaseActivity
	implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private static final String TAG = "FileListActivity";
	private static final boolean D = false;

	private String mFolderName;
	private String mFolderPath;
	private String mFilePath;
	private String mFileName;

	// List View
	private ListView mListView = null;
	private ArrayList<String[]> mItemArray = null;
	private String[] mItems = null;
	private CustomFileAdapter mListadapter = null;
	private int mCurrentPosition; 

	private TextView mFolderItem01;
	private TextView mFolderItem02;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this stays ahead of any
        // layout call.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

		// Take from the Intent data
		final Intent data = getIntent();
		mFolderPath = data.getStringExtra("FOLDER_PATH");
		mFolderName = data.getStringExtra("FOLDER_NAME");

		// Set the activity layout
		setContentView(R.layout.filelist);

		// Generation of the title
		mFolderItem01 = (TextView)findViewById(R.id.folderItem01);
		mFolderItem02 = (TextView)findViewById(R.id.folderItem02);
    }

    @Override
    public synchronized void onResume() {
        super.onResume();

    	// Generate a list
    	createListView();
    }
    
	/**
	 * Generate a List View
	 */
	private void createListView() {
		// Detaches the previous list and adapter first so repeated resumes do not stack adapters
		// or listeners.
		releaseObject();
		// Generate the title
		mFolderItem01.setText(mFolderName);
    	String[] info = ExternalFileManager.getFileInfo(mFolderPath);
    	mFolderItem02.setText(info[1]);
    	mFolderItem02.setGravity(Gravity.RIGHT);
		// Reads the contents of the folder
		File[] sFileList = ExternalFileManager.getFileList(mFolderPath);
		// A null list means the folder could not be read. The old list was already released, so
		// the screen stays empty.
		if (sFileList != null){
			// Create the data array
			mItemArray = new ArrayList<String[]>();
			for (File sfile:sFileList) {
				// Create the data array of files in the folder
				mFileName = sfile.getName();
				// Joined without a separator, so mFolderPath must end in one for getFileInfo to
				// find the file.
				mFilePath = mFolderPath + mFileName;
				info = ExternalFileManager.getFileInfo(mFilePath);
				// A fresh array is needed for every row because the list keeps the reference;
				// reusing one would make every row show the last file.
				mItems = new String[4];
				
				// Default label for any file that isFileType reports as none of the three types below.
				mItems[0] = getString(R.string.etc_data);

				// Set the file type
				int iFileType = ExternalFileManager.isFileType(getApplication(), mFileName);
				if (iFileType == ExternalFileManager.MEAS_DATA) {
					mItems[0] = getString(R.string.meas_data);
				}
				else if (iFileType == ExternalFileManager.LOCATION_DATA) {
					mItems[0] = getString(R.string.location_data);
				}
				else if (iFileType == ExternalFileManager.CAMERA_DATA) {
					mItems[0] = getString(R.string.picture_data);
				}
				
				mItems[1] = mFileName;
				mItems[2] = info[0];
				mItems[3] = info[1];
				mItemArray.add(mItems);
			}

			// Set data to the List View
			mListadapter = new CustomFileAdapter(getApplication(), R.layout.base_filelist, mItemArray);
			// Sorting reorders rows, so click handlers must read the file from the adapter, not
			// from sFileList.
			mListadapter.sort();
			mListView = (ListView)findViewById(R.id.fileListView01);
			mListView.setOnItemClickListener(this);
			mListView.setOnItemLongClickListener(this);
			mListView.setAdapter(mListadapter);
			// Restores the scroll to mCurrentPosition, which is 0 on first display.
			mListView.setSelectionFromTop(mCurrentPosition, 0);

		} else {
			// Display a message on the screen
			Toast.makeText(getApplication(), getString(R.string.unable_to_sdcard),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void releaseObject() {
		if (mListView != null) {
			mListView.setOnItemLongClickListener(null);
			mListView.setOnItemClickListener(null);
			mListView.setAdapter(null);
			if (mListadapter != null) {
				mListadapter.clear();
				mListadapter = null;
			}
			if (mItemArray != null) {
				mItemArray.clear();
				mItemArray = null;
			}
			mListView = null;
		}
	}

	/**
	 * Create a Options Menu
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		mInflater.inflate(R.menu.option_menu2, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		menu.getItem(0).setEnabled(false);
		menu.getItem(2).setEnabled(false);
		menu.getItem(5).setEnabled(false);
		// When there is a measurement result, it does not perform the save
		if (MeasDataManager.getSaved()) menu.getItem(3).setEnabled(false);
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handle a selected Option menu item
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean bReturn = true;
		
		switch(item.getItemId()) {
		// Connect, list and exit are consumed here without any action, so they return true and
		// skip the base handler.
		case R.id.menu_connect:	// Connect
			break;

		case R.id.menu_list:	// File List
			break;

		case R.id.menu_setting:	// Setting
			final Intent Intent_setup = new Intent(getApplication(), SettingActivity.class);
			startActivity(Intent_setup);
			break;

		case R.id.menu_picture:	// Picture display
			final Intent Intent_picture = new Intent(getApplication(), ImageListActivity.class);
			// ImageListActivity copies the chosen images into this folder.
			Intent_picture.putExtra("FOLDER_PATH", mFolderPath);
			startActivity(Intent_picture);
			break;
			
		case R.id.menu_exit:	// Exit
			break;

		default:
			bReturn = super.onOptionsItemSelected(item);
			break;
		}
		return(bReturn);
	}

    @Override
    public void onDestroy() {
        super.onDestroy();

    	releaseObject();
    }

	/**
	 * Callback method to be invoked when an item in this AdapterView has been clicked.
	 */
	@Override
	public void onItemClick(final AdapterView<?> parent, final View v, final int position,
			final long id) {
		// Remembered so the list scrolls back to this row when the screen resumes.
		mCurrentPosition = position; 
		mItems = mListadapter.getItem(position);
		mFileName = mItems[1];	// Get the file name
		mFilePath = mFolderPath + "/" + mFileName;
		int iFileType = ExternalFileManager.isFileType(getApplication(), mFileName);
		if (iFileType == ExternalFileManager.MEAS_DATA) {	// Move to Graph Detail screen
			// Read the measurement results
			MeasResultManager.getResultData(getApplication(), mFilePath);
			final Intent Intent_graph = new Intent(getApplication(), GraphActivity.class);
			Intent_graph.putExtra("FOLDER_PATH", mFolderPath);
			Intent_graph.putExtra("FILE_PATH", mFilePath);
			Intent_graph.putExtra("FILE_NAME", mFileName);
			startActivity(Intent_graph);
		}
		else if((iFileType == ExternalFileManager.LOCATION_DATA) || (iFileType == ExternalFileManager.CAMERA_DATA)) {	// View a captured image
			final Intent Intent_capture = new Intent(getApplication(), CaptureViewActivity.class);
			Intent_capture.putExtra("FNAME",mFileName);
			Intent_capture.putExtra("FPATH",mFolderPath);
			startActivity(Intent_capture);
		}
	}

	/**
	 * Callback method to be invoked when an item in this AdapterView has been long-clicked.
	 */
	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View v, final int position,
			final long id) {
		// Saves the first visible row, not the tapped one, so the list returns with the same
		// scroll.
		mCurrentPosition = mListView.getFirstVisiblePosition();
		mItems = mListadapter.getItem(position);
		mFileName = mItems[1];	// Get the file name
		mFilePath = mFolderPath + "/" +mFileName;

		// Move to the file selection screen
		final Intent Intent_select = new Intent(getApplication(),SelectActivity.class);
		// FTYPE is passed as a String, so the receiver must read it with getStringExtra.
		Intent_select.putExtra("FTYPE", "1");
		Intent_select.putExtra("FNAME",mFileName);
		Intent_select.putExtra("FPATH",mFolderPath);
		startActivity(Intent_select);

		// Returning true consumes the long tap so onItemClick does not also fire.
		return(true);
	}
}
