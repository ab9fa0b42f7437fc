/*
 * Lists camera images from the media store, each with a checkbox and a micro thumbnail, and copies
 * the selected ones into the folder passed as FOLDER_PATH. loadThumbnail runs once in onCreate and
 * fills mImageList from a cursor. The adapter shares that list, so the select flags set by row
 * clicks, checkbox clicks or the select-all button are all read by getSelectCount.
 * copyButtonControl enables Copy only while at least one image is selected, and the dialog's Copy
 * button copies each selected file and then closes the screen. onDestroy closes the cursor and
 * recycles each thumbnail.
 */
package com.ralnoto.gasviewer;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnoto.gasviewer.custom.ImageFile;
import com.ralnoto.lmmlib.Utility;
import com.ralnoto.lmmlib.manager.ExternalFileManager;

import java.util.ArrayList;
import java.util.Date;

public class ImageListActivity  extends ListActivity
	implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String TAG = "ImageListActivity";
	private static final boolean D = false;
	
	/**
	 * This store is queried first; the internal store is used only if this query returns a null
	 * cursor.
	 */
	private static final Uri URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri URI_INTERNAL = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
    /**
     * Column order matters because rows are read by index: 2 is the display name, 3 the file path,
     * 4 the size and 5 the date added. _ID is looked up by name.
     */
    private static final String []sFieldNames = {MediaStore.Images.Media._ID,
                  MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                  MediaStore.Images.Media.DISPLAY_NAME,
                  MediaStore.Images.Media.DATA,
                  MediaStore.Images.Media.SIZE,
                  MediaStore.Images.Media.DATE_ADDED,
                  MediaStore.Images.Media.DATE_MODIFIED};

	private ArrayList<ImageFile> mImageList = null;
	private String mFolderPath;
	private CustomImageFileAdapter mListadapter = null;
	private ListView mListView = null;
	private Button mSelectButton = null;
	private Button mCopyButton = null;
	private Cursor mCursor = null;
	/**
	 * Tracks what the select-all button does next; row and checkbox toggles leave it unchanged.
	 */
	private boolean mIsSelectAll = false;
	/**
	 * Only valid right after getSelectCount, which every reader calls first.
	 */
	private int miSelectCount = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
       this.requestWindowFeature(Window.FEATURE_NO_TITLE);
       super.onCreate(savedInstanceState);

    	// Take from the Intent data
    	Intent data = getIntent();
    	mFolderPath = data.getStringExtra("FOLDER_PATH");

		// Set the activity layout
        setContentView(R.layout.imagelist);
        
        // Generate a screen
        mSelectButton = (Button)findViewById(R.id.selectButton);
        mCopyButton = (Button)findViewById(R.id.copyButton);

        mSelectButton.setOnClickListener(this);
        mCopyButton.setOnClickListener(this);
        // Nothing is selected yet, so Copy starts disabled.
        mCopyButton.setEnabled(false);

        mListView = this.getListView();
        mListView.setOnItemClickListener(this);

		// Loading the image file
        loadThumbnail();
    }

    @Override
    public synchronized void onResume() {
        super.onResume();
    }

	/**
	 * Loading the image file
	 */
    private void loadThumbnail() {
		Bitmap bmp = null;
		// List holding the image files
        mImageList = new ArrayList<ImageFile>();
        ImageFile item;
        // Get the Content Resolver
        ContentResolver cr = getContentResolver();
        // Get a list of image files
        mCursor = managedQuery(URI, sFieldNames, null, null, MediaStore.Images.Media.DATE_ADDED +" desc");
        // If both queries return null, or the cursor has no rows, no adapter is set and the list
        // stays blank.
        if(mCursor == null) {
            mCursor = managedQuery(URI_INTERNAL, sFieldNames, null, null, MediaStore.Images.Media.DATE_ADDED +" desc");
            if(mCursor == null) return;
        }
        
		long id;
		long time;
        // Store the image file in the List
		mCursor.moveToFirst();
		int iCount = mCursor.getCount();
		int iFileType;
		if(iCount == 0)	return;
        String filename;
		// Each pass must call moveToNext exactly once, including the skip branch; otherwise the
		// loop would reread the same row while counting up to iCount.
		for(int i=0;i<iCount;i++){
			filename = mCursor.getString(2);
			// Only names that isFileType reports as CAMERA_DATA get a row and a thumbnail.
			iFileType = ExternalFileManager.isFileType(getApplication(), filename);
			// Loading only captured image files
			if(iFileType != ExternalFileManager.CAMERA_DATA) {
				mCursor.moveToNext();
				continue;
			}
			item = new ImageFile();
            item.select    = false;									// Flag of whether to copy
            item.filename  = mCursor.getString(2);					// File name
            item.path      = mCursor.getString(3);					// File path
            item.size      = mCursor.getInt(4);						// File size
            time           = mCursor.getLong(5);					// File date and time
            // DATE_ADDED is in seconds and Date takes milliseconds, hence the factor:
            // 1,000,000,000 seconds becomes 1,000,000,000,000 ms.
            item.timestamp = new Date(time*1000);
            // Acquire a thumbnail image
			id = mCursor.getLong(mCursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
			// The micro thumbnail is fetched while the list is built. It may come back null, which
			// onDestroy allows for.
			bmp = MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
            item.bmp = bmp;											// Thumbnail image
            mImageList.add(item);

	        mCursor.moveToNext();
        }
        
		// Add to the list view of the image file
        mListadapter = new CustomImageFileAdapter(ImageListActivity.this, R.layout.imageitems, mImageList);
        mListView.setAdapter(mListadapter);
    }
	/**
	 * The rows come from the same list as mImageList, so toggling item.select here changes what
	 * copyButtonControl and copyExecute see.
	 */
	class CustomImageFileAdapter extends ArrayAdapter<ImageFile>
												implements View.OnClickListener{
		private ArrayList<ImageFile> mItems;
		private LayoutInflater mInflater;

		public CustomImageFileAdapter(Context context, int textViewResourceId,
				ArrayList<ImageFile> items) {
			super(context, textViewResourceId, items);
			mItems = items;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View view = convertView;
			// Reuses a recycled row view when the list passes one and inflates a new row only when
			// it does not.
			if (view == null) {
				view = mInflater.inflate(R.layout.imageitems, null);
			}
			final ImageFile item = mItems.get(position);
			if (item != null) {
				final CheckBox checkBox = (CheckBox)view.findViewById(R.id.selectCheckBox);
				final ImageView jpegImageView = (ImageView)view.findViewById(R.id.jpegImageView);
				final TextView filenameTextView = (TextView)view.findViewById(R.id.filenameTextView);
				final TextView fileSizeTextView = (TextView)view.findViewById(R.id.fileSizeTextView);
				final TextView timeStampTextView = (TextView)view.findViewById(R.id.timeStampTextView);
				// Every field is set again on each call because a reused view still shows an
				// earlier item. The checkbox is made non-focusable so taps on the rest of the row
				// still reach onItemClick.
				checkBox.setChecked(item.select);
				checkBox.setFocusable(false);
					
				checkBox.setOnClickListener(this);
				// The position tag tells the shared onClick which item this checkbox belongs to.
				checkBox.setTag(Integer.valueOf(position));

				jpegImageView.setImageBitmap(item.bmp);
				filenameTextView.setText(item.filename);
				filenameTextView.setGravity(Gravity.LEFT);
				
				// Integer division rounds down, and a result of zero is shown as 1KB. For example,
				// 500 bytes shows as 1KB, and 1,536,000 bytes shows as 1,500KB with locale
				// grouping.
				int size = item.size / 1024;
				if (size == 0) size = 1;
				String sSize = String.format("%1$,d",size) + "KB";
				fileSizeTextView.setText(sSize);
				fileSizeTextView.setGravity(Gravity.LEFT);
				String sDate = Utility.mapDateToString(item.timestamp);
				timeStampTextView.setText(sDate);
				timeStampTextView.setGravity(Gravity.RIGHT);
			}
			return view;
		}
		
		@Override
		public void onClick(final View v) {
			final CheckBox button = (CheckBox)v;
			final int position = Integer.parseInt(button.getTag().toString());
			final ImageFile item = mItems.get(position);
			item.select = !item.select;
			// The checkbox already shows its new state, so only the Copy button is refreshed and
			// the list is not redrawn.
			copyButtonControl();
		}
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();

		// Release of Cursor
		if (mCursor != null) {
			// The cursor came from managedQuery and is closed here along with the activity.
			mCursor.close();
			mCursor = null;
		}
    	// Opening of File Data Memory Release
        mListView.setOnItemClickListener(null);
    	mListView.setAdapter(null);
    	if(mImageList != null) {
    		// Bitmaps are recycled only after the adapter is detached, so no row can draw a
    		// recycled bitmap, and before the adapter is cleared, which empties this same list.
    		for(ImageFile imgfile:mImageList) {
    			// A thumbnail may be missing
    			if(imgfile.bmp != null) {
    				imgfile.bmp.recycle();
    			}
    			imgfile.bmp = null;
    		}
    		mImageList.clear();
    		mImageList = null;
    	}
    	if(mListadapter != null) {
    		mListadapter.clear();
    		mListadapter = null;
    	}
    	mListView = null;
    }

    @Override
	public void onClick(View v) {
		if(v == mSelectButton) {
			// Sets every flag to the same value and flips the button label, then redraws the
			// visible rows so their checkboxes match.
			if(mIsSelectAll == false) {
				mIsSelectAll = true;
				mSelectButton.setText(R.string.unselectall_button);
				for(ImageFile item:mImageList) {
					item.select = true;
				}
			}
			else {
				mIsSelectAll = false;
				mSelectButton.setText(R.string.selectall_button);
				for(ImageFile item:mImageList) {
					item.select = false;
				}
			}
			mListView.invalidateViews();
			copyButtonControl();
		}
		else if(v == mCopyButton) {
			copyDialog();
		}
	}

	private void copyDialog() {
		AlertDialog.Builder cpDialog = new AlertDialog.Builder(this);
		// Refreshes the count so the message follows the current flags: copy_msg1 for one image,
		// copy_msg2 for more.
		getSelectCount();
		String msg = getResources().getString(R.string.copy_msg1);
		if(miSelectCount > 1) {
			msg = getResources().getString(R.string.copy_msg2);
		}
		TextView textView = Utility.getTextView(getApplication());
		textView.setText(msg);
		
		cpDialog.setView(textView);
		cpDialog.setPositiveButton(R.string.button_copy, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				// Closes the screen after copying even if some copies failed; copyExecute shows
				// each failure.
				copyExecute();
				finish();
			}
		});
		cpDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				// No Operation
			}
		});
		// The dialog is not cancelable, so it closes only through Copy or Cancel.
		cpDialog.setCancelable(false);
		final AlertDialog alertDialog = cpDialog.create();
		alertDialog.show();
	}

	/**
	 * Manages the list in response to clicks
	 * @param  parent	parent AdapterView
	 * @param  v  Clicked View
	 * @param  position  where View is positioned in the AdapterView
	 * @param  id  row id of the clicked item
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		// Reverse the view of the selected item
		ImageFile item = mImageList.get(position);
		item.select = !item.select;
		// Redraws the visible rows so the checkbox follows the toggled flag.
		mListView.invalidateViews();

		copyButtonControl();
	}

	private void copyButtonControl() {
		boolean result = false;
		
		getSelectCount();
		if(miSelectCount > 0) {
			result = true;
		}
		
		mCopyButton.setEnabled(result);
	}
	
	/**
	 * Counts from scratch each time, so the result is always the current number of selected items.
	 */
	private void getSelectCount() {
		miSelectCount = 0;
		for(ImageFile imgfile:mImageList) {
			if(imgfile.select) miSelectCount++;
		}
	}

	private void copyExecute() {
		String srcPath;
		String disPath;
		for(ImageFile imgfile:mImageList) {
			if(imgfile.select == false) continue;
			srcPath = imgfile.path;
			// The copy keeps the media store's display name and goes into mFolderPath; the source
			// is the full path from the DATA column.
			disPath = mFolderPath + "/" + imgfile.filename;
			try {
				ExternalFileManager.copyFile(srcPath, disPath);
			}
			catch(Exception e) {
				// Logged in every build, not only debug, and shown; the loop continues with the
				// next file.
				Log.e(TAG, "copyExecute", e);
				Toast.makeText(getApplication(), imgfile.filename + " could not be copied", Toast.LENGTH_LONG).show();
			}
		}
	}
}
