/*
 * Stand-in for the Google Maps API v1 add-on (com.google.android.maps), which no registry serves.
 * Only what the app calls, written from its callers: plain background tiles, a Web Mercator
 * projection, overlays and taps. Not the add-on itself.
 */
package com.google.android.maps;

/** Moves and zooms its MapView. */
public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public int setZoom(int zoomLevel) {
        return mapView.setZoom(zoomLevel);
    }

    /** Centres the map on the point (at once: the stand-in does not animate). */
    public void animateTo(GeoPoint point) {
        mapView.setCenter(point);
    }

    /** Picks the closest zoom at which the spans fit in the view, once it has a size. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mapView.zoomToSpan(latSpanE6, lonSpanE6);
    }
}
