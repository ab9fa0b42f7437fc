/*
 * Draws the measurement route on the map. The constructor takes the result list from
 * MeasResultManager once. Each non-shadow draw pass reprojects every entry with a valid location
 * into screen pixels and joins them in list order. The first valid point gets a dot, and each
 * later valid point gets a line from the previous valid one, so invalid entries are skipped
 * without breaking the line. Stroke width is scaled once at construction, and the first valid
 * location is kept for callers as the start point.
 */
package com.ralnoto.gasviewer.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.ralnoto.lmmlib.Utility;
import com.ralnoto.lmmlib.data.MeasResultData;
import com.ralnoto.lmmlib.manager.MeasResultManager;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;

public class RouteOverlay extends Overlay {

    private static  final String TAG = "RouteOverlay";
    private static final boolean D = false;

    public static final int LINE_COLOR = 0xBB249BE3;
    public static final float LINE_WIDTH = 9f;

    private static float VERTICAL_SIZE = 1280.0f;
    private static float HORIZONTAL_SIZE = 720.0f;

    private Paint mPaint_blue;
    private Paint mPaint_red;
    private GeoPoint mStartPoint;
    private Context mContext;
    private float mfLineWidth;

    private ArrayList<MeasResultData> mMeasResultList = null;

    /**
     * mContext must be assigned before getLineWidth runs, because the scale lookup reads it.
     */
    public RouteOverlay(Context context) {
        mContext = context;

        mfLineWidth = getLineWidth();
        mPaint_blue = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint_blue.setColor(LINE_COLOR);
        mPaint_blue.setStrokeWidth(mfLineWidth);
        mPaint_red = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint_red.setColor(Color.RED);
        mPaint_red.setStrokeWidth(mfLineWidth);

        mMeasResultList = MeasResultManager.getMeasResultData();

        // With a null or empty list the start point stays null and drawRoute has nothing to draw.
        if(null == mMeasResultList || 0 == mMeasResultList.size()){
            return;
        }

        // start point is the first result with a valid location
        for(MeasResultData measData : mMeasResultList ){
            if(measData.validLocation){
                mStartPoint = measData.geoPoint;
                break;
            }
        }
    }
    
    @Override
    public void draw(Canvas canvas, MapView mapview, boolean shadow) {
        super.draw(canvas, mapview, shadow);
        // Skipping the shadow pass keeps the route from being drawn twice per frame. The
        // projection is fetched on every pass because panning and zooming change where each
        // GeoPoint lands in pixels.
        if (!shadow) {
            Projection projection = mapview.getProjection();
            drawRoute(canvas, projection);
        }
    }
    
    private void drawRoute(Canvas canvas, Projection projection){
        
        if (null != mMeasResultList){
            MeasResultData pData = null;
            for (MeasResultData measdata : mMeasResultList) {
                if (measdata.validLocation) {
                    Point elemPoint = new Point();
                    GeoPoint pend = measdata.geoPoint;
                    projection.toPixels(pend, elemPoint);
                    // Example: entries A (valid), B (invalid) and C (valid) give a dot at A and
                    // one line from A to C. The dot's radius equals the stroke width.
                    if (null == pData) {
                        pData = measdata;
                        dotCircle(canvas, elemPoint, mfLineWidth, mPaint_blue);
                    }else {
             
                        Point pStartPoint = new Point();
                        GeoPoint pstart = pData.geoPoint;
                        projection.toPixels(pstart, pStartPoint);

                        canvas.drawLine(pStartPoint.x, pStartPoint.y, elemPoint.x, elemPoint.y, mPaint_blue);
                        
                        pData = measdata;
                    }
                }
            }
        }
    
    }

    private void dotCircle (Canvas canvas, Point point, float width, Paint paint){

        canvas.drawCircle(point.x, point.y, width, paint);
    }
	
    private float getLineWidth() {
        float flinewidth = LINE_WIDTH;

        // Only the second (y) factor is used. For instance, a factor of 1.5 gives 9 × 1.5 = 13.5
        // pixels, which is used both as the stroke width and as the start dot's radius.
        float[] scale = Utility.getScale(mContext, HORIZONTAL_SIZE, VERTICAL_SIZE);
        float sy = scale[1];

        flinewidth *= sy;

        return flinewidth;
    }

    public GeoPoint getStartPoint()
    {
        return mStartPoint;
    }
}
