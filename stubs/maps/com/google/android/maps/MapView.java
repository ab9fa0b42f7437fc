/*
 * Stand-in for the Google Maps API v1 add-on (com.google.android.maps), which no registry serves.
 * Only what the app calls, written from its callers: plain background tiles, a Web Mercator
 * projection, overlays and taps. Not the add-on itself.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ZoomButtonsController;

import java.util.ArrayList;
import java.util.List;

/**
 * A map with no tiles: one plain colour for the standard mode, another for satellite. Overlays
 * draw in list order; a tap goes to them, last first; children sit at their map points.
 */
public class MapView extends ViewGroup {
    private static final int STANDARD_COLOR = Color.rgb(0xEE, 0xEA, 0xDF);
    private static final int SATELLITE_COLOR = Color.rgb(0x25, 0x3B, 0x2A);
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);
    private ZoomButtonsController zoomButtonsController;
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoomLevel = MAX_ZOOM;
    private boolean satellite;
    private int[] pendingSpan;
    private float downX;
    private float downY;

    public MapView(Context context, AttributeSet attrs) {
        // Any Context works and no API key is read from attrs, unlike the add-on, which throws
        // unless both a MapActivity and a key are given.
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    public void setBuiltInZoomControls(boolean on) {
        // The argument is ignored; this only creates the controller, and no zoom buttons are shown
        // or hidden, unlike the add-on.
        getZoomButtonsController();
    }

    public ZoomButtonsController getZoomButtonsController() {
        if (zoomButtonsController == null) {
            zoomButtonsController = new ZoomButtonsController(this);
        }
        return zoomButtonsController;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public void setSatellite(boolean on) {
        satellite = on;
        invalidate();
    }

    public boolean isSatellite() {
        return satellite;
    }

    int setZoom(int level) {
        zoomLevel = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
        requestLayout();
        invalidate();
        return zoomLevel;
    }

    void setCenter(GeoPoint point) {
        center = point;
        requestLayout();
        invalidate();
    }

    void zoomToSpan(int latSpanE6, int lonSpanE6) {
        pendingSpan = new int[] {latSpanE6, lonSpanE6};
        if (getWidth() > 0 && getHeight() > 0) {
            applySpan();
        }
    }

    /** The closest zoom whose view still holds both spans around the centre. */
    private void applySpan() {
        int[] span = pendingSpan;
        pendingSpan = null;
        int level = MAX_ZOOM;
        for (; level > MIN_ZOOM; level--) {
            zoomLevel = level;
            Point a = projection.toPixels(new GeoPoint(center.getLatitudeE6() - span[0] / 2, center.getLongitudeE6() - span[1] / 2), null);
            Point b = projection.toPixels(new GeoPoint(center.getLatitudeE6() + span[0] / 2, center.getLongitudeE6() + span[1] / 2), null);
            if (Math.abs(b.x - a.x) <= getWidth() && Math.abs(b.y - a.y) <= getHeight()) {
                break;
            }
        }
        setZoom(level);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (pendingSpan != null && w > 0 && h > 0) {
            applySpan();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Point p = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // The mode and alignment fields are ignored, so every child is bottom-centred, unlike
            // the add-on, which also honours other alignments and view-relative placement.
            if (lp.point != null) {
                projection.toPixels(lp.point, p);
            } else {
                p.set(0, 0);
            }
            // BOTTOM_CENTER: the point is the child's bottom centre
            child.layout(p.x - w / 2, p.y - h, p.x - w / 2 + w, p.y);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(satellite ? SATELLITE_COLOR : STANDARD_COLOR);
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            // Overlays get only the pass with shadow false, unlike the add-on, which first calls
            // draw with shadow true.
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a tap within touch slop does anything, and a drag never pans the map, unlike the
        // add-on.
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downX = event.getX();
            downY = event.getY();
            return true;
        case MotionEvent.ACTION_UP:
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                GeoPoint at = projection.fromPixels((int) event.getX(), (int) event.getY());
                for (int i = overlays.size() - 1; i >= 0; i--) {
                    if (overlays.get(i).onTap(at, this)) {
                        break;
                    }
                }
            }
            return true;
        default:
            return true;
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, LayoutParams.BOTTOM_CENTER);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p.width, p.height, null, LayoutParams.BOTTOM_CENTER);
    }

    /** Places a child at a map point. */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public static final int MODE_MAP = 0;
        public static final int BOTTOM_CENTER = 81;

        public int mode = MODE_MAP;
        public GeoPoint point;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.point = point;
            this.alignment = alignment;
        }
    }
}
