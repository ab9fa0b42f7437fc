/*
 * Stand-in for the Google Maps API v1 add-on (com.google.android.maps), which no registry serves.
 * Only what the app calls, written from its callers: plain background tiles, a Web Mercator
 * projection, overlays and taps. Not the add-on itself.
 */
package com.google.android.maps;

import android.graphics.Point;

/** Web Mercator at the map's zoom level, centred on the map's centre. */
public class Projection {
    private static final double TILE = 256.0;
    private final MapView mapView;

    /**
     * A class that MapView builds here, while the add-on's Projection is an interface whose
     * fromPixels is public rather than package-private as below.
     */
    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) {
            out = new Point();
        }
        double world = worldSize();
        GeoPoint centre = mapView.getMapCenter();
        double dx = worldX(in, world) - worldX(centre, world);
        double dy = worldY(in, world) - worldY(centre, world);
        out.set((int) Math.round(mapView.getWidth() / 2.0 + dx), (int) Math.round(mapView.getHeight() / 2.0 + dy));
        return out;
    }

    /** The map point under a view pixel. */
    GeoPoint fromPixels(int x, int y) {
        double world = worldSize();
        GeoPoint centre = mapView.getMapCenter();
        double wx = worldX(centre, world) + x - mapView.getWidth() / 2.0;
        double wy = worldY(centre, world) + y - mapView.getHeight() / 2.0;
        double lon = wx / world * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / world))));
        return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
    }

    private double worldSize() {
        return TILE * Math.pow(2, mapView.getZoomLevel());
    }

    private static double worldX(GeoPoint p, double world) {
        return (p.getLongitudeE6() / 1e6 + 180.0) / 360.0 * world;
    }

    private static double worldY(GeoPoint p, double world) {
        double lat = Math.toRadians(p.getLatitudeE6() / 1e6);
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * world;
    }
}
