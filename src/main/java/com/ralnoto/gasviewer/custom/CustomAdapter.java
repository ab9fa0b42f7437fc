/*
 * Binds rows of two strings to the list item layout given at construction, showing the first
 * string on the left and the second on the right. sort() reorders the rows by their first string
 * in descending order.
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

import java.util.ArrayList;
import java.util.Comparator;

public class CustomAdapter extends ArrayAdapter<String[]> {

	/**
	 * Layout resource that new rows are inflated from; the same id is also passed to the
	 * ArrayAdapter constructor.
	 */
	private int mTextViewResourceId = 0;
	private ArrayList<String[]> mItems;
	private LayoutInflater mInflater;

	public CustomAdapter(Context context, int textViewResourceId, ArrayList<String[]> strings) {
		super(context, textViewResourceId, strings);
		mTextViewResourceId = textViewResourceId;
		mItems = strings;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;

		// A recycled row view is refilled; a new one is inflated only when there is nothing to
		// reuse.
		if (convertView != null) {
			view = convertView;
		} else {
			view = mInflater.inflate(mTextViewResourceId, null);
		}

		// Each row array needs at least two elements; a null row leaves a recycled view showing
		// its old text.
		String[] s = mItems.get(position);
		if (s != null) {
			TextView ts1 = (TextView) view.findViewById(R.id.listItem01);
			TextView ts2 = (TextView) view.findViewById(R.id.listItem02);

			ts1.setText(s[0]);
			ts2.setText(s[1]);

			ts1.setGravity(Gravity.LEFT);
			ts2.setGravity(Gravity.RIGHT);
		}
		return view;
	}

	public void sort() {
		CustomComparator comp = new CustomComparator();
		super.sort(comp);
	}

	/** Data Comparator */
	public class CustomComparator implements Comparator<String[]> {
		@Override
		public int compare(String[] src, String[] dst) {
			String s1 = src[0];
			String s2 = dst[0];

			// The arguments are swapped to give descending order; comparison is by character code,
			// so "9" sorts before "10" because '9' is greater than '1'.
			return s2.compareTo(s1);
		}
	}
}
