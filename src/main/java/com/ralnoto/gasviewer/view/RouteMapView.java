/*
 * Shows a recorded walk. The constructor reads the results and unit from MeasResultManager and
 * adds a RouteOverlay for the path. When at least one alarm entry has a position, it also adds a
 * CustomItemizedOverlay with one marker per such entry. It then fits the view to all positions.
 * onZoom uses the controller that zoomInBounds stores, so zoomInBounds has to run during
 * construction, before any zoom event.
 */
package com.ralnoto.gasviewer.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ZoomButtonsController;

import com.ralnoto.gasviewer.R;
import com.ralnoto.gasviewer.overlay.CustomItemizedOverlay;
import com.ralnoto.gasviewer.overlay.RouteOverlay;
import com.ralnoto.lmmlib.Utility;
import com.ralnoto.lmmlib.data.MeasResultData;
import com.ralnoto.lmmlib.data.SettingData;
import com.ralnoto.lmmlib.manager.MeasResultManager;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Display route of walk
 */
public class RouteMapView extends MapView implements ZoomButtonsController.OnZoomListener {

    private static final String TAG = "RouteMapView";
    private static final boolean D = false;
    
    private static final float HORIZONTAL_SIZE = 720;
    private static final float VERTICAL_SIZE = 1280;
    private static final float RIGHT_PADDING = 240;
    private static final float BOTTOM_PADDING = -10;

    private static final int DEFAULT_ZOOM = 19;

    private ArrayList<MeasResultData> mMeasResultList;

    private MapController mMapController;

    private RouteOverlay mRouteOverlay;
    
    private List<Overlay> mMapOverlays;

    private ZoomButtonsController mZoomButton;

    /** scale factors for the zoom button padding */
    private float mSx;
    private float mSy;

    private int miUnit;

    /**
     * Constructor
     */
    public RouteMapView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mMeasResultList = MeasResultManager.getMeasResultData();
        // UNIT_PPM selects "ppm"; any other value selects "ppm-m".
        miUnit = MeasResultManager.getUnit();

        setBuiltInZoomControls(true);

        mZoomButton = getZoomButtonsController();
        mZoomButton.setOnZoomListener(this);
        zoomLeftLayout();

        mMapOverlays = getOverlays();

        // The route is added first; overlays draw in list order, so the markers added later appear
        // above the line.
        mRouteOverlay = new RouteOverlay(context);
        mMapOverlays.add(mRouteOverlay);

        String sUnit = "ppm-m";
        if(miUnit == SettingData.UNIT_PPM){
            sUnit = "ppm";
        }

        Drawable drawable = getResources().getDrawable(R.drawable.map_point);
        CustomItemizedOverlay itemizedoverlay = new CustomItemizedOverlay(drawable, this);

        // Only alarm entries with a position become markers. The title is the formatted date and
        // the snippet is the value followed by the unit, so 120 shows "120ppm" with UNIT_PPM and
        // "120ppm-m" otherwise.
        for (MeasResultData measdata : mMeasResultList) {
            if (measdata.isGeoAlarm && null != measdata.geoPoint) {
                String strDate = Utility.mapDateToString(measdata.date);
                String sVal = String.valueOf(measdata.iMeas_value);

                OverlayItem overlayItem = new OverlayItem(measdata.geoPoint, strDate, sVal + sUnit);
                itemizedoverlay.addOverlay(overlayItem);
            }
        }

        // With no alarm markers, the itemized overlay is not added at all.
        if (0 != itemizedoverlay.size()) {
            mMapOverlays.add(itemizedoverlay);
        }
        zoomInBounds();
    }

    /** 
     * adjust zoom buttons location to left  
     * 
     */
    private void zoomLeftLayout(){

        // Right padding is 240 × the x factor and bottom padding −10 × the y factor, each
        // truncated to int before being applied to the zoom controls.
        float[] scale = Utility.getScale(getContext().getApplicationContext(), HORIZONTAL_SIZE, VERTICAL_SIZE);

        mSx = scale[0];
        mSy = scale[1];
        float xPad = RIGHT_PADDING * mSx;

        float yPad = BOTTOM_PADDING * mSy;
        mZoomButton.getZoomControls().setPadding(0, 0, (int) xPad, (int) yPad);
    }

    /**
     * route display
     */
    private void zoomInBounds() {
        int minLat = Integer.MAX_VALUE;
        int minLong = Integer.MAX_VALUE;
        int maxLat = Integer.MIN_VALUE;
        int maxLong = Integer.MIN_VALUE;

        // The bounds take every entry with a non-null geoPoint, including those that RouteOverlay
        // skips for lacking the validLocation flag. The fitted area can therefore be larger than
        // the drawn line.
        for (MeasResultData measdata : mMeasResultList) {
            GeoPoint point = measdata.geoPoint;
            if (null != point) {
                minLat = Math.min(point.getLatitudeE6(), minLat);
                minLong = Math.min(point.getLongitudeE6(), minLong);
                maxLat = Math.max(point.getLatitudeE6(), maxLat);
                maxLong = Math.max(point.getLongitudeE6(), maxLong);
            }
        }

        mMapController = getController();
        // Spans and centre are in microdegrees. For example, latitudes 35000000 and 35002000 give
        // a span of 2000 and a centre of 35001000. The sum of two valid values stays within the
        // int range. With no position at all the map keeps its own view.
        if (minLat <= maxLat) {
            mMapController.zoomToSpan(Math.abs(minLat - maxLat), Math.abs(minLong - maxLong));
            mMapController.animateTo(new GeoPoint((maxLat + minLat) / 2, (maxLong + minLong) / 2));
        }
    
    }
    
    // Required by OnZoomListener
    @Override
    public void onVisibilityChanged(boolean visible) {
        // Do Nothing
    }

    @Override
    public void onZoom(boolean zoomIn) {
        // Zooming out lowers the level by one but never below 2; zooming in raises it by one with
        // no upper bound here.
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
