/*
 * Static helpers for the rest of the library: they format and parse dates in several fixed
 * patterns, convert degrees to map points, work out screen scale factors against a base layout
 * size, and build a centered text view and a spinner dialog. The methods share only constants.
 * Each date method creates its own SimpleDateFormat per call, so no formatter instance is shared
 * between callers.
 */
package com.ralnoto.lmmlib;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utility {

	// Date format
    private static final String DATE_FORMAT_01 = "yyyy/MM/dd HH:mm:ss.SSS";
    private static final String DATE_FORMAT_02 = "yyyy_MM_dd HHmmss";
    /**
     * SimpleDateFormat treats a single quote as an escape, so this pattern puts @ where the quote
     * belongs and the callers swap it in after formatting, e.g. 12:34@56 becomes 12:34'56.
     */
    private static final String DATE_FORMAT_03 = "yyyy-MM-dd HH:mm@ss";
    private static final String DATE_FORMAT_04 = "HH:mm@ss";
    private static final String DATE_FORMAT_05 = "yyyy/MM/dd HH:mm:ss.S";
    private static final String DATE_FORMAT_06 = "yyyyMMdd_HHmmss";
    // Debug print
    private static final boolean D = false;
    // Tag
    private static final String TAG = "Utility";
    // Default font size
    private static float FONT_SIZE = 17;
	
	public static String dateToString(Date date) {
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT_01);
        // The pattern gives 23 characters with a four-digit year, and cutting at 21 keeps only the
        // first fraction digit, so .678 becomes .6 by truncation, not rounding.
        return df.format(date).substring(0, 21); // up to tenths of a second
    }
	
	public static String fileDateToString(Date date) {
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT_02);
        String strDate = df.format(date);
        return strDate;
    }
	
	public static String mapDateToString(Date date) {
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT_03);
        return df.format(date).replaceAll("@", "\'");
    }
	
	public static String graphDateToString(Date date) {
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT_04);
        return df.format(date).replace("@", "\'");
    }
	
	public static Date stringToDate(String strDate) {
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT_05);
        Date date = null;
        try {
            // On any parse failure the error is logged and null is returned, so callers must check
            // for null.
            date = df.parse(strDate);
        } catch (Exception e) {
            Log.e(TAG, "stringToDate()", e);
        }
        return date;
    }
	
	public static String createJpgFileName() {
        Date date = new Date();
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT_06);
        String strDate = df.format(date)+".jpg";
        return strDate;
    }
	
	public static Date fileStringToDate(String strDate) {
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT_02);
        Date date = null;
        try {
            // The pattern string is 17 characters, the same length as its formatted output, so
            // only that prefix is parsed and any trailing text such as a file extension is
            // ignored. Input shorter than 17 characters throws, which is caught, and null is
            // returned.
            date = df.parse(strDate.substring(0,DATE_FORMAT_02.length()));
        } catch (Exception e) {
            Log.e(TAG, "stringToDate()", e);
        }
        return date;
    }
	
	public static GeoPoint toGeo(double dLatitude, double dLongitude) {
        // GeoPoint takes integer microdegrees, so 35.681236 becomes 35681236. The cast truncates
        // toward zero.
        return (new GeoPoint( (int) (dLatitude * 1e6), (int) (dLongitude * 1e6)));
    }
	
	public static float[] getScale(Context context, float fbase_width, float fbase_height) {
        float[] scale = new float[2];
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Starting from the base sizes means the ratios come out as 1.0 when the display size
        // cannot be read.
        scale[0] = fbase_width;
        scale[1] = fbase_height;
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                try {
                    // Get the display size
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) { // API12
                        // getRawWidth/getRawHeight, falling back to getSize(Point)
                        try {
                            // These methods are looked up by reflection, so the code still runs
                            // where they do not exist. Any failure falls through to
                            // getSize(Point), which is also called by reflection.
                            Method getRawWidth = Display.class.getMethod("getRawWidth");
                            Method getRawHeight = Display.class.getMethod("getRawHeight");
                            scale[0] = (Integer) getRawWidth.invoke(display);
                            scale[1] = (Integer) getRawHeight.invoke(display);
                        } catch (Exception e) {
                            Point outSize = new Point();
                            Class<Display> c = Display.class;
                            Class p = Class.forName("android.graphics.Point");
                            Method newGetSize = c.getMethod("getSize", p);
                            newGetSize.invoke(display, outSize);
                            scale[0] = outSize.x;
                            scale[1] = outSize.y;
                        }
                    } else {
                        scale[0] = display.getWidth();
                        scale[1] = display.getHeight();
                    }
                } catch (Exception e) {
                    // This also catches a failure in the getSize fallback. The scale values then
                    // keep whatever they last held.
                    Log.e(TAG, "getScale", e);
                }
            }
        }
        // The result is the display size divided by the base size, e.g. 1080x1920 against a
        // 480x800 base gives 2.25 and 2.4.
        scale[0] = scale[0] / fbase_width; // Width scale
        scale[1] = scale[1] / fbase_height; // Height scale
        return scale;
    }
	
	public static TextView getTextView(Context context) {
		TextView textView = new TextView(context);
        // font size
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, FONT_SIZE);
        // Set the display position (centered)
        textView.setGravity(Gravity.CENTER);
        return textView;
	}
	
	public static ProgressDialog showProgressDialog(Context context, String msg) {
        ProgressDialog pdlg = new ProgressDialog(context);
        // The dialog is already shown and cannot be cancelled by the user, so the caller must keep
        // the returned instance and dismiss it.
        pdlg.setCancelable(false);
        pdlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdlg.setMessage(msg);
        pdlg.show();
        return pdlg;
    }
}
