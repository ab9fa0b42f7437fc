/*
 * Stand-in for the Google Maps API v1 add-on (com.google.android.maps), which no registry serves.
 * Only what the app calls, written from its callers: plain background tiles, a Web Mercator
 * projection, overlays and taps. Not the add-on itself.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/** Something drawn over the map, in the map's list order. */
public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /** A tap at a map point; true when this overlay took it. */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
