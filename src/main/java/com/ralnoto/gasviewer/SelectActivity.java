/*
 * Offers Mail, Delete and Rename actions for one file or folder, named by the FTYPE, FNAME and
 * FPATH intent extras. FTYPE "0" selects folder handling: mail sends every file in the folder,
 * delete removes the folder, and rename uses the folder length limit with no suffix. Each action
 * ends by finishing the activity, except when rename input is refused, in which case the dialog
 * stays open. While MeasDataManager.getSaved() is true only Mail is listed, so Delete and Rename
 * cannot be reached. Typed names pass through EditFilter for allowed characters and through a
 * LengthFilter sized for each kind of item.
 */
package com.ralnoto.gasviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnoto.gasviewer.base.BaseActivity;
import com.ralnoto.lmmlib.Utility;
import com.ralnoto.lmmlib.manager.ExternalFileManager;
import com.ralnoto.lmmlib.manager.MeasDataManager;

import java.io.File;
import java.util.ArrayList;

public class SelectActivity extends BaseActivity 
							implements AdapterView.OnItemClickListener{
	
	// Debugging
	private static final String TAG = "SelectActivity";
	private static final boolean D = false;
	
	/**
	 * Total name limits, suffix included, for plain files, folders and measurement CSV files
	 * respectively.
	 */
	private static final int FILE_MAX_LENGTH = 28;
	private static final int FOLDER_MAX_LENGTH = 20;
	private static final int CSVFILE_MAX_LENGTH = 23;
	
	private String MAIL_MULTI_TYPE;
	
	private LayoutInflater mInflater;
	private String mFType;
	private String mFName;
	private String mFPath;
	private long mLastModified;
	private TextView mTextView;
	private ListView mListView;
	private ArrayAdapter<String> mListadapter;
	private View mRenameView;
	private EditText mEdit;
	private TextView mSuffix;
	
	private String msSuffix;
	
	private File mTempFile = null;
	
	
	/**
	 * Slot 0 keeps the character filter. renameDialog fills slot 1 with a new LengthFilter each
	 * time it opens, because the limit depends on the selected item.
	 */
	private InputFilter[] mFilters = {
		new EditFilter(),
		null
	};
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// requestWindowFeature has to run before setContentView, so it comes before everything
    	// else.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	super.onCreate(savedInstanceState);
    	
		Intent intent = getIntent();
		mFType = intent.getStringExtra("FTYPE");
		mFName = intent.getStringExtra("FNAME");
		mFPath = intent.getStringExtra("FPATH");
		
		// Read before any rename, so the original time can be put back on mFPath afterwards.
		mLastModified = ExternalFileManager.getLastModified(mFPath);
		
		MAIL_MULTI_TYPE = this.getResources().getString(R.string.multi_mail_type);
        setContentView(R.layout.selectlist);
        
        mTextView = (TextView)findViewById(R.id.SelectTextView);
        mTextView.setText(mFName);
        
        // Adapter order sets the positions used by the switch in onItemClick: 0 Mail, 1 Delete, 2
        // Rename.
        mListadapter = new ArrayAdapter<String>(getApplication(), R.layout.simple_list_item_1);
        mListadapter.add("Mail");
        
        if(!MeasDataManager.getSaved()){
            mListadapter.add("Delete");
            mListadapter.add("Rename");
        }
        
        mListView = (ListView)findViewById(R.id.SelectListView);
        mListView.setOnItemClickListener(this);
        mListView.setAdapter(mListadapter);
        
        mInflater = LayoutInflater.from(getApplication());
        // Inflated once and reused by every rename dialog; renameDialog resets its text, suffix
        // and filters each time it opens.
        mRenameView = mInflater.inflate(R.layout.rename, null);
        mEdit = (EditText)(mRenameView.findViewById(R.id.editText));
        mSuffix = (TextView)(mRenameView.findViewById(R.id.suffixText));
        
        mEdit.setInputType(InputType.TYPE_CLASS_TEXT);
   
	}
    
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		
		// With only "Mail" listed, positions 1 and 2 never arrive.
		switch(position){
		
		case 0:
			if("0".equals(mFType))	sendFolderToMailer();
			else					sendFileToMailer();
			
			// Finishes right after handing off to the mail app, whether or not the send intent
			// started.
			finish();
			break;
		case 1:
			deleteDialog();
			break;
		case 2:
			renameDialog();
			break;
		default:
			break;
		
		}
		
	}
	
	private void sendFolderToMailer() {
		try{
			ArrayList<Uri> uris = new ArrayList<Uri>();
			Intent mailerIntent = new Intent(Intent.ACTION_SEND_MULTIPLE); 
			mailerIntent.setType(MAIL_MULTI_TYPE);
			// mFPath and mFName are joined with no separator, so mFPath is expected to end with
			// one; deletion and rename build paths the same way.
			File[] files = ExternalFileManager.getFileList(mFPath+mFName);
			
			// Adds one stream URI per file in the folder, and all of them are sent together
			// through ACTION_SEND_MULTIPLE.
			for(int i=0; i<files.length; i++){
				uris.add(Uri.fromFile(files[i]));
			}
			
			mailerIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			startActivity(mailerIntent);
		}catch(Exception e){
			Log.e(TAG,"sendFolderToMailer:",e);
		}
	}
	
	private void sendFileToMailer() {
		try{
			Intent mailerIntent = new Intent(Intent.ACTION_SEND); 
			mailerIntent.setType(MAIL_MULTI_TYPE);
			mTempFile = new File(mFPath+mFName);
			mailerIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + mTempFile.getAbsolutePath()));
			startActivity(mailerIntent);
		}catch(Exception e){
			Log.e(TAG,"sendFileToMailer:",e);
		}
	}
	
	private void deleteDialog() {
		AlertDialog.Builder svDialog = new AlertDialog.Builder(this);
		
		String msg = this.getString(R.string.delete_msg);
		// Folders get their own confirmation text, and any other FTYPE uses the file message.
		if("0".equals(mFType)) msg = this.getString(R.string.delete_folder_msg);
		
		msg += "\n" + ("\"" + mFName + "\"");
		TextView textView = Utility.getTextView(getApplication());
		textView.setText(msg);
		svDialog.setView(textView);
		
		svDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
		
			public void onClick(DialogInterface dialog, int which) {
				if("0".equals(mFType)){
					deletefolder(mFPath+mFName);
				}else{
					deletefile(mFPath+mFName);
				}
				
				// Both buttons finish the activity, so the screen closes after either answer.
				finish();
			}
		});
		svDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
		
			public void onClick(DialogInterface dialog, int which) {
				
				finish();
			}
		
		});
		svDialog.setCancelable(false);
		
		/* dialog */
		final AlertDialog alertDialog = svDialog.create();
		alertDialog.show();
	}
	
	private void deletefolder(String folderpath) {
		
		ExternalFileManager.deleteFolder(folderpath);
		Toast.makeText(getApplication(), mFName+" be deleted", Toast.LENGTH_LONG).show();
		
	}
	
	private void deletefile(String fpath) {
		
		ExternalFileManager.deleteText(fpath);
		Toast.makeText(getApplication(), mFName+" be deleted", Toast.LENGTH_LONG).show();
		
	}
	
	private void renameDialog(){
		// Reset so that a folder rename appends nothing to the typed name and strips nothing from
		// the old one.
		msSuffix = "";
		// The name limit is 28 for files, 20 for folders and 23 for CSV files, less the suffix
		// length. For example, a CSV file with a 4-character suffix allows 19 typed characters.
		int length = FILE_MAX_LENGTH;
		if("0".equals(mFType)){
			length = FOLDER_MAX_LENGTH;
			mSuffix.setVisibility(View.GONE);
		}else{
			msSuffix = ExternalFileManager.getSuffix(mFName);
			int type = ExternalFileManager.isFileType(getApplication(), mFName);
			// Measurement files get the shorter CSV limit, and then the suffix length is
			// subtracted for every type that is not a folder.
			if(type==ExternalFileManager.MEAS_DATA) length = CSVFILE_MAX_LENGTH;
			length = length - msSuffix.length();
		}
		
		mFilters[1] = new InputFilter.LengthFilter(length);
		mEdit.setFilters(mFilters);

		// Drops as many trailing characters as the suffix has; for "abcdef.csv" with a 4-character
		// suffix this leaves "abcdef".
		mEdit.setText(mFName.substring(0, mFName.length() - msSuffix.length()));		//Remove suffix
		mEdit.selectAll();
		mSuffix.setText(msSuffix);
		
		// The OK listener is null here and is replaced after show(), so the dialog stays open when
		// input is refused instead of closing automatically.
		final AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle("Rename")
				.setView(mRenameView)
				.setPositiveButton(R.string.button_ok, null)
				.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				
					public void onClick(DialogInterface dialog, int which) {
						
						finish();
					}
				
				}).setCancelable(false).show();
	
		// getButton returns the button only once the dialog has been shown, which is why this step
		// follows show().
		Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				Context c = getApplication();
                // Leading and trailing spaces are trimmed, so a name made only of spaces counts as
                // empty.
                String sName = mEdit.getText().toString().trim();
                int iLength = sName.length();
                
                if(iLength == 0){
                	Toast.makeText(c, c.getString(R.string.name_empty), Toast.LENGTH_SHORT).show();
                }else{
                	
                	String oldfpath = mFPath+mFName;
                	// The suffix is added back, so the user edits only the base name and the file
                	// type is kept.
                	String newfpath = mFPath+sName+msSuffix;
                	
                	// File.renameTo replaces an existing file, so a taken name is refused first.
                	boolean rs = !ExternalFileManager.isExists(newfpath)
                			&& ExternalFileManager.rename(oldfpath, newfpath);
                	if(rs){
                		// Puts the time read in onCreate back on mFPath, so the rename leaves that
                		// time unchanged.
                		ExternalFileManager.setLastModified(mFPath, mLastModified);
                		finish();
                		alertDialog.dismiss();
                	}else{
						// Checked again after a failure to tell a taken name apart from any other
						// rename error.
						boolean isExists = ExternalFileManager.isExists(newfpath);
						if(isExists){
							Toast.makeText(c, c.getString(R.string.already_exists), Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(c, c.getString(R.string.unable_to_rename), Toast.LENGTH_SHORT).show();
						}
                	}
                }
			}
		});
		
		mEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					// Keeps the soft keyboard shown while the name field has focus inside the
					// dialog.
					alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		
	}
	
	/**
	 * Returning "" drops the whole inserted chunk. This happens when it holds a reserved path
	 * character, or anything outside the space-to-tilde range. An empty source, as on deletion,
	 * is dropped without a toast.
	 */
	class EditFilter implements InputFilter{

		private static final String FILTER_NGPATTERN = "^.*[<>:*?\"/\\\\|].*$";
		private static final String FILTER_OKPATTERN = "^[a-zA-Z0-9 -~]+$";
		
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			
            String sSource = source.toString();
            Context c = getApplication();
            
            // Checked first, so a chunk with any reserved character is refused even when every
            // character lies in the allowed range.
            if(sSource.matches(FILTER_NGPATTERN)){
            	Toast.makeText(c, c.getString(R.string.invalid_character), Toast.LENGTH_SHORT).show();
            	source = "";
            }else if(!sSource.matches(FILTER_OKPATTERN)){
            	if(!"".equals(sSource)){
                	Toast.makeText(c, c.getString(R.string.invalid_character), Toast.LENGTH_SHORT).show();
            	}
            	source = "";
            }

			return source;
		}
		
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Disables the items at positions 0, 2 and 5; unlike the map screen, position 3 is not
		// touched here.
		menu.getItem(0).setEnabled(false);
		menu.getItem(2).setEnabled(false);
		menu.getItem(5).setEnabled(false);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public synchronized void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
