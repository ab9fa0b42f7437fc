/*
 * Stand-in for the Google Maps API v1 add-on (com.google.android.maps), which no registry serves.
 * Only what the app calls, written from its callers: plain background tiles, a Web Mercator
 * projection, overlays and taps. Not the add-on itself.
 */
package com.google.android.maps;

import android.app.Activity;

/** An Activity that may hold MapViews. */
public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
