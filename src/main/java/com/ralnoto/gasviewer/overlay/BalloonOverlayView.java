/*
 * Inflates the balloon layout into a frame and fills its two text views from an overlay item's
 * title and snippet. The bottom padding leaves the given offset of empty space under the content.
 * setData can be called again to show another item in the same view.
 */
package com.ralnoto.gasviewer.overlay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralnoto.gasviewer.R;
import com.google.android.maps.OverlayItem;

/**
 * The balloon over a tapped marker: the item's title (the time) and snippet (value and unit).
 */
public class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {

	private TextView mTitle;
	private TextView mSnippet;

	public BalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);
		setPadding(0, 0, 0, balloonBottomOffset);
		View layout = LayoutInflater.from(context).inflate(R.layout.balloon, this, true);
		mTitle = (TextView) layout.findViewById(R.id.balloon_item_title);
		mSnippet = (TextView) layout.findViewById(R.id.balloon_item_snippet);
	}

	public void setData(Item item) {
		mTitle.setText(item.getTitle());
		mSnippet.setText(item.getSnippet());
	}
}
