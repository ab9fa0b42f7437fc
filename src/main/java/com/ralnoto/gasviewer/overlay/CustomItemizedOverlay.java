/*
 * Keeps the route map's markers in a list that the map overlay reads back by index through size
 * and createItem. Each addOverlay calls populate, which makes the overlay read all its items
 * again, so a new marker is drawn and can be tapped at once.
 */
package com.ralnoto.gasviewer.overlay;

import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * The alarm markers of the route map; a tapped marker opens its balloon.
 */
public class CustomItemizedOverlay extends BalloonItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

	public CustomItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		// The marker's bottom centre stands on each point.
		super(boundCenterBottom(defaultMarker), mapView);
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}
}
