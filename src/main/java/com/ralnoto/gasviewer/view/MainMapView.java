/*
 * Shows the user's current position on a map and follows location fixes. The constructor stores
 * the instance in a static field, so the static Start, Stop and GeoPoint calls act on the most
 * recently built view and do nothing before one exists. Start adds a MyLocationOverlay, registers
 * LocationUpdateReceiver and asks each enabled provider to broadcast fixes through a
 * PendingIntent; Stop undoes those three steps. Each accepted fix is stored statically, centres
 * the map, and is passed on to TopSurfaceView and SettingData.
 */
package com.ralnoto.gasviewer.view;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.ZoomButtonsController;

import com.ralnoto.lmmlib.Utility;
import com.ralnoto.lmmlib.data.SettingData;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.List;

/**
 * Map display with current location
 */
public class MainMapView extends MapView implements ZoomButtonsController.OnZoomListener {

    private static final String TAG = "MainMapView";
    private static final boolean D = false;
    
    private static final float HORIZONTAL_SIZE = 720;
    private static final float VERTICAL_SIZE = 1280;
    private static final float RIGHT_PADDING = 240;
    private static final float BOTTOM_PADDING = -10;

    private static final int DEFAULT_ZOOM = 19;
    
    /**
     * Static and shared across instances; the constructor overwrites both, so static calls always
     * reach the latest view.
     */
    private static MainMapView mMapView;
    private static MapController mMapController;

    private BroadcastReceiver mBroadcastReceiver;

    private MyLocationOverlay mMyLocationOverlay;

    /**
     * Last accepted fix and its microdegree GeoPoint; both stay null until the first matching
     * broadcast arrives.
     */
    private static Location mLocation = null;
    private static GeoPoint mGeoPoint = null;
    
    // Intent action for location updates
    private static final String ACTION_LOCATION_UPDATE =
            "com.android.practice.map.ACTION_LOCATION_UPDATE";

    // Extra carrying the per-process token of the location update request
    private static final String EXTRA_REQUEST_TOKEN = ACTION_LOCATION_UPDATE + ".TOKEN";
    /**
     * Random value of up to 130 bits written in base 32, made once when the class loads; the
     * receiver drops any broadcast whose token extra differs.
     */
    private static final String REQUEST_TOKEN = new BigInteger(130, new SecureRandom()).toString(32);

    private ZoomButtonsController mZoomButton;
    private float sx;
    private float sy;

    /**
     * Constructor
     */
    public MainMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMapView = this;
        
        // The listener installed below replaces the map's own zoom handling, so onZoom has to
        // change the level itself.
        setBuiltInZoomControls(true);

        // zoom buttons
        mZoomButton = getZoomButtonsController();
        mZoomButton.setOnZoomListener(this);
        zoomLeftLayout();

        mMapController = getController();
        mMapController.setZoom(DEFAULT_ZOOM);
    }
    
    /** 
    * adjust zoom buttons location to left  
    * 
    */
   private void zoomLeftLayout(){

       // Right padding is 240 × the x factor and bottom padding −10 × the y factor, truncated to
       // int; with factors of 1.5 that gives 360 and −15 pixels.
       float[] scale = Utility.getScale(getContext().getApplicationContext(), HORIZONTAL_SIZE, VERTICAL_SIZE);

       sx = scale[0];
       sy = scale[1];
       float xPad = RIGHT_PADDING * sx;

       float yPad = BOTTOM_PADDING * sy;
       getZoomButtonsController().getZoomControls().setPadding(0, 0, (int) xPad, (int) yPad);
   }
   
   // Required by OnZoomListener
    @Override
    public void onVisibilityChanged(boolean visible) {
        // Do Nothing
    }
   
    /**
     * Recentres on the last accepted fix. Does nothing until a view exists and a fix has arrived.
     */
    static public void GeoPoint() {
        if ((null == mMapView) || (null == mGeoPoint)) {
            return;
        }

        mMapController.animateTo(mGeoPoint);
    }

    static public void Start() {
        if (null == mMapView) {
            return;
        }

        // The receiver is registered before location requests start, so the first broadcast
        // already has a listener.
        mMapView.setOverlays();
        mMapView.setIntentFilterToReceiver();
        mMapView.requestLocationUpdates();
        mMapView.setSatellite(false);
    }

    static public void Stop() {
        if (null == mMapView) {
            return;
        }

        // Assumes Start ran on this same view, since it removes the overlay and unregisters the
        // receiver that Start created.
        mMapView.resetOverlays();
        mMapView.resetIntentFilterToReceiver();
        mMapView.removeUpdates();
    }

    /**
     * Overlay setting(display current location)
     */
    private void setOverlays() {
        // Current location setting
        Context context = getContext().getApplicationContext();
        mMyLocationOverlay = new MyLocationOverlay(context, mMapView);

        // Processing at the time of the current location determined
        mMyLocationOverlay.runOnFirstFix(new Runnable() {
            // Centres the map on the first fix the overlay itself obtains, separately from the
            // broadcast path.
            public void run() {
                GeoPoint gp = mMyLocationOverlay.getMyLocation();
                mMapController.animateTo(gp);
            }
        });
        // Setting
        mMyLocationOverlay.enableMyLocation();
        // Overlay of a map view
        List<Overlay> overlays = mMapView.getOverlays();
        overlays.add(mMyLocationOverlay);
    }

    /**
     * Release Overlay
     */
    private void resetOverlays() {
        // Release
        mMyLocationOverlay.disableMyLocation();
        // Overlay of a map view
        List<Overlay> overlays = mMapView.getOverlays();
        overlays.remove(mMyLocationOverlay);
    }

    /**
     * Filter and Receiver setting
     */
    private void setIntentFilterToReceiver() {
        // BroadcastReceiver
        Context context = getContext().getApplicationContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_LOCATION_UPDATE);
        mBroadcastReceiver = new LocationUpdateReceiver();
        // Registered on the application context, the same context that resetIntentFilterToReceiver
        // unregisters from.
        context.getApplicationContext().registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Filter release and Receiver release
     */
    private void resetIntentFilterToReceiver() {
        // Filter release
        Context context = getContext().getApplicationContext();
        context.unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Acquisition of the location information
     */
    private void requestLocationUpdates() {
        Context context = getContext().getApplicationContext();
        // Send broadcast at the time of a location information acquisition.
        PendingIntent intent = getRequestLocationIntent(context);
        // Location acquisition of a system
        LocationManager locManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        // Selection of provider
        List<String> list = locManager.getAllProviders();
        for (String element : list) {
            // Filtering
            if (locManager.isProviderEnabled(element)) {
                // A minimum time and distance of 0 ask for every fix the provider delivers. Only
                // providers enabled at this moment are registered.
                locManager.requestLocationUpdates(element, 0, 0, intent);
            }
        }
    }

    /**
     * PendingIntent creating
     * 
     * @param context
     *            Context
     * @return PendingIntent
     */
    private PendingIntent getRequestLocationIntent(Context context) {
        Intent intent = new Intent(ACTION_LOCATION_UPDATE);
        // The package restriction limits delivery of the broadcast to this application.
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_REQUEST_TOKEN, REQUEST_TOKEN);
        // The same action, package and request code 0 yield an equal PendingIntent on every call,
        // because matching ignores extras. This lets removeUpdates name the registration made
        // earlier, and FLAG_UPDATE_CURRENT refreshes the token extra.
        PendingIntent pdintent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pdintent;
    }

    /**
     * Stop the location updates
     */
    private void removeUpdates() {
        Context context = getContext().getApplicationContext();
        PendingIntent intent = getRequestLocationIntent(context);
        LocationManager locManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        locManager.removeUpdates(intent);
    }

    public class LocationUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Intents with another action, or without this process's token, are dropped before any
            // extras are read.
            if (null == action || !action.equals(ACTION_LOCATION_UPDATE)) {
                return;
            }

            if (!REQUEST_TOKEN.equals(intent.getStringExtra(EXTRA_REQUEST_TOKEN))) {
                return;
            }

            Bundle bundle = intent.getExtras();
            // "location" is the key under which LocationManager puts the fix in its PendingIntent
            // broadcasts; intents without it change nothing.
            Location loc = (Location) bundle.get("location");
            if (loc != null) {
                mLocation = loc;

                String provider = mLocation.getProvider();
                double dlatitude = mLocation.getLatitude();
                double dlongitude = mLocation.getLongitude();
                double daccuracy = mLocation.getAccuracy();
                // Degrees become microdegrees with truncation toward zero, for example 35.6812369
                // becomes 35681236.
                mGeoPoint = new GeoPoint((int)(dlatitude  * 1E6), (int)(dlongitude * 1E6));
                
                mMapController.animateTo(mGeoPoint);

                // The provider name and accuracy in metres go to TopSurfaceView, while SettingData
                // receives plain degrees.
                TopSurfaceView.sendLocationData(provider, daccuracy);

                SettingData.setLocation(dlatitude, dlongitude);
            }
        }
    }

    public static Location getLocation(){
        return mLocation;
    }


    @Override
    public void onZoom(boolean zoomIn) {
        // Zooming out lowers the level by one but never below 2, so level 2 stays 2. Zooming in
        // raises it by one with no bound here, so 19 becomes 20.
        int nowZoom = getZoomLevel();
        if(!zoomIn){
            nowZoom--;
            if(nowZoom < 2){
                nowZoom = 2;
            }
            
        }else{
            ++nowZoom;
        }
        mMapController.setZoom(nowZoom);
    }
}
