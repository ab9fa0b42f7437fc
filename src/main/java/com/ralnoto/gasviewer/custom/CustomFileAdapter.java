/*
 * Binds rows of four strings to a file list layout and sorts them by the file type found from the
 * second string. Types rank measurement first, then location, then camera, then any other value.
 * Within the same type, longer names come first, and names of equal length are compared
 * case-insensitively in descending order. The context kept at construction is used only by the
 * comparator for its type lookups.
 */
package com.ralnoto.gasviewer.custom;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralnoto.gasviewer.R;
import com.ralnoto.lmmlib.manager.ExternalFileManager;

import java.util.ArrayList;
import java.util.Comparator;

public class CustomFileAdapter extends ArrayAdapter<String[]> {

	/** Data types */
	private static final int MEAS_DATA = 1;
	/**
	 * Codes compared against the value returned by ExternalFileManager.isFileType.
	 */
	private static final int LOCATION_DATA = 2;
	private static final int CAMERA_DATA = 3;

	private LayoutInflater mInflater;
	private ArrayList<String[]> mItems;
	private Context mContext = null;

	public CustomFileAdapter(Context context, int textViewResourceId, ArrayList<String[]> strings) {
		super(context, textViewResourceId, strings);
		mContext = context;
		mItems = strings;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;

		if (convertView != null) {
			view = convertView;
		} else {
			view = mInflater.inflate(R.layout.base_filelist, null);
		}

		String[] s = mItems.get(position);
		// Each row array needs at least four elements.
		if (s != null) {
			TextView ts0 = (TextView) view.findViewById(R.id.filelistItem00);
			TextView ts1 = (TextView) view.findViewById(R.id.filelistItem01);
			TextView ts2 = (TextView) view.findViewById(R.id.filelistItem02);
			TextView ts3 = (TextView) view.findViewById(R.id.filelistItem03);

			ts0.setText(s[0]);
			ts1.setText(s[1]);
			ts2.setText(s[2]);
			ts3.setText(s[3]);

			ts0.setGravity(Gravity.CENTER);
			ts1.setGravity(Gravity.CENTER);
			ts2.setGravity(Gravity.LEFT);
			ts3.setGravity(Gravity.RIGHT);
		}
		return view;
	}

	public void sort() {
		CustomComparator comp = new CustomComparator();
		super.sort(comp);
	}

	/** Data Comparator (How to sort the name of the file and file type) */
	public class CustomComparator implements Comparator<String[]> {
		@Override
		public int compare(String[] src, String[] dst) {
			// Stays -1 for pairs that no branch below sets. For example, location compared with
			// camera stays -1, so location sorts first.
			int iCmp = -1;
			String s1 = src[1];
			String s2 = dst[1];

			int iFileType1 = ExternalFileManager.isFileType(mContext, s1);
			int iFileType2 = ExternalFileManager.isFileType(mContext, s2);

			// The switch follows the rank MEAS_DATA < LOCATION_DATA < CAMERA_DATA < any other type
			// code.
			if (iFileType1 != iFileType2) {
				switch (iFileType1) {
				case MEAS_DATA:
					iCmp = -1;
					break;
				case LOCATION_DATA:
					if (iFileType2 == MEAS_DATA) {
						iCmp = 1;
					}
					break;
				case CAMERA_DATA:
					if (iFileType2 == MEAS_DATA || iFileType2 == LOCATION_DATA) {
						iCmp = 1;
					}
					break;
				default:
					iCmp = 1;
					break;
				}
			} else {
				// With equal lengths the names compare in reverse order. With different lengths
				// the longer name sorts first: "a10" against "a9" gives -1, so "a10" comes first.
				if (s1.length() == s2.length()) {
					iCmp = s2.compareToIgnoreCase(s1);
				} else {
					iCmp = s2.length() >= s1.length() ? 1 : -1;
				}
			}
			return iCmp;
		}
	}
}
