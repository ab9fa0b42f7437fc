/*
 * Stand-in for the Google Maps API v1 add-on (com.google.android.maps), which no registry serves.
 * Only what the app calls, written from its callers: plain background tiles, a Web Mercator
 * projection, overlays and taps. Not the add-on itself.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Follows the LocationManager's enabled providers and marks the last fix on the map. */
public class MyLocationOverlay extends Overlay implements LocationListener {
    private final LocationManager locationManager;
    private final MapView mapView;
    private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GeoPoint myLocation;

    public MyLocationOverlay(Context context, MapView mapView) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.mapView = mapView;
        paint.setColor(Color.BLUE);
    }

    public boolean enableMyLocation() {
        boolean any = false;
        for (String provider : locationManager.getAllProviders()) {
            if (locationManager.isProviderEnabled(provider)) {
                // Registers every enabled provider with no time or distance minimum, while the
                // add-on's own overlay asks only the GPS and network providers; a provider
                // switched on later is never picked up, since onProviderEnabled is empty here.
                locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
                any = true;
            }
        }
        return any;
    }

    public void disableMyLocation() {
        locationManager.removeUpdates(this);
    }

    /** Runs the task at the first fix, or at once when there is one already. */
    public boolean runOnFirstFix(Runnable runnable) {
        if (myLocation != null) {
            runnable.run();
            return true;
        }
        firstFixRunnables.add(runnable);
        return false;
    }

    public GeoPoint getMyLocation() {
        return myLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        boolean first = myLocation == null;
        myLocation = new GeoPoint((int) (location.getLatitude() * 1e6), (int) (location.getLongitude() * 1e6));
        if (first) {
            for (Runnable runnable : firstFixRunnables) {
                runnable.run();
            }
            firstFixRunnables.clear();
        }
        mapView.invalidate();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (!shadow && myLocation != null) {
            Point p = mapView.getProjection().toPixels(myLocation, null);
            // A fixed 12-pixel blue dot, without the lighter accuracy circle the add-on draws
            // around the fix.
            canvas.drawCircle(p.x, p.y, 12, paint);
        }
    }
}
