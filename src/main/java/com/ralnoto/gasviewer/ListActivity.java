/*
 * Shows the folders returned by ExternalFileManager.getFolderList as a sorted list. A tap opens
 * the folder's files in FileListActivity, and a long press opens SelectActivity for that folder.
 * The list is rebuilt on every onResume. releaseObject drops the previous adapter, row array and
 * listeners, then createList builds one row per folder and attaches a new adapter.
 * mCurrentPosition carries the scroll position across rebuilds, and mItems, mFolderName and
 * mFolderPath are reused as scratch by both the builder and the click handlers.
 */
package com.ralnoto.gasviewer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ralnoto.gasviewer.base.BaseActivity;
import com.ralnoto.gasviewer.custom.CustomAdapter;
import com.ralnoto.lmmlib.manager.ExternalFileManager;
import com.ralnoto.lmmlib.manager.MeasDataManager;

import java.io.File;
import java.util.ArrayList;

public class ListActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private String[] mItems;
	private ListView mListView;
	private CustomAdapter mListadapter = null;
	private ArrayList<String[]> mItemArray = null;
	private String mFolderName;
	private String mFolderPath;
	private String mRootPath;
	/**
	 * Row index that setSelectionFromTop scrolls to after each rebuild. It starts at 0, is set to
	 * the tapped row on click, and to the first visible row on long click.
	 */
	private int mCurrentPosition;

	// Debug
	private static final String TAG = "ListActivity";
	private static final boolean D = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		mRootPath = ExternalFileManager.getRootPath(getApplication());
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		// Rebuilding here means folders added or deleted while a child screen was on top are shown
		// on return.
		createList();
	}

	private void createList() {
		// releaseObject only acts when a list view was attached, so on the first resume, or after
		// the toast branch, nothing is released.
		releaseObject();

		// A null result takes the else branch, which only shows the unable_to_sdcard toast,
		// leaving the screen without a list.
		File file[] = ExternalFileManager.getFolderList(getApplication());
		if (file != null) {
			for (File folder : file) {
				Log.d(TAG, folder.getName());
			}

			mItemArray = new ArrayList<String[]>();

			for (File folder : file) {
				mFolderName = folder.getName();
				String[] info = ExternalFileManager.getFileInfo(mRootPath
						+ mFolderName);

				// Each row has three slots, but only [0] (folder name) and [1] (second entry of
				// getFileInfo for rootPath plus name, no trailing slash) are filled.
				mItems = new String[3];
				mItems[0] = mFolderName; // name
				mItems[1] = info[1];
				mItemArray.add(mItems);
			}

			mListadapter = new CustomAdapter(getApplication(), R.layout.base_list,
					mItemArray);
			mListView = (ListView) findViewById(R.id.listView01);
			// The click handlers read rows through mListadapter.getItem(position), so they follow
			// whatever order sort leaves rather than the order of the folder array.
			mListadapter.sort();
			mListView.setAdapter(mListadapter);

			mListView.setOnItemClickListener(this);
			mListView.setOnItemLongClickListener(this);

			mListView.setSelectionFromTop(mCurrentPosition, 0);
		} else {
			Toast.makeText(getApplication(),
					getString(R.string.unable_to_sdcard), Toast.LENGTH_SHORT).show();
		}
	}

	private void releaseObject() {
		if (mListView != null) {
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Menu items are disabled by position, so reordering the menu resource changes which
		// entries these lines affect. Item 3 is also disabled while MeasDataManager reports
		// recording in progress.
		menu.getItem(0).setEnabled(false);
		menu.getItem(2).setEnabled(false);
		menu.getItem(5).setEnabled(false);

		if (MeasDataManager.getSaved()) {
			menu.getItem(3).setEnabled(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseObject();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		mCurrentPosition = position;

		mItems = mListadapter.getItem(position);
		mFolderName = mItems[0];
		// A trailing slash is added for FileListActivity. The long-click path passes the root path
		// and folder name separately instead.
		mFolderPath = mRootPath + mFolderName + "/";

		Intent intent = new Intent(getApplication(), FileListActivity.class);
		intent.putExtra("FOLDER_PATH", mFolderPath);
		intent.putExtra("FOLDER_NAME", mFolderName);
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v,
			int position, long id) {
		// The first visible row is stored instead of the pressed one, so returning keeps the same
		// top row in view.
		mCurrentPosition = mListView.getFirstVisiblePosition();

		mItems = mListadapter.getItem(position);
		mFolderName = mItems[0];
		mFolderPath = mRootPath + mFolderName;

		Intent intent = new Intent(getApplication(), SelectActivity.class);
		intent.putExtra("FTYPE", "0");
		intent.putExtra("FNAME", mFolderName);
		intent.putExtra("FPATH", mRootPath);
		startActivity(intent);
		return true;
	}
}
