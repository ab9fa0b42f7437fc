/*
 * Reads values back from the bitmaps the main screen's surfaces were drawn into. Each placeholder
 * digit is a solid colour, so sampling the centre of a slot tells its digit. Each field reader
 * passes the position, spacing and size of its slots on the main surface. The meter, intensity and
 * status-bar readers likewise sample fixed points, so they depend on the drawing coordinates
 * staying as they are.
 */
package com.ralnoto.gasviewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.SurfaceView;

import com.ralnoto.gasviewer.host.Host;

import java.util.List;

/** Reads the main screen's surfaces as a person reads the phone: digits by their colours. */
final class MainScreen {
    /** The placeholder digits' colours, 0 to 9. */
    private static final int[] DIGITS = {
        Color.rgb(255, 255, 255), Color.rgb(255, 0, 0), Color.rgb(255, 128, 0), Color.rgb(255, 255, 0),
        Color.rgb(0, 255, 0), Color.rgb(0, 255, 255), Color.rgb(0, 128, 255), Color.rgb(160, 0, 255),
        Color.rgb(255, 0, 255), Color.rgb(128, 128, 128)};
    /**
     * The colour of a bar slot, read as '-'.
     */
    private static final int BAR = Color.rgb(200, 200, 200);

    private MainScreen() {
    }

    static Bitmap main(Activity activity) {
        return Host.surface((SurfaceView) activity.findViewById(R.id.viewmain));
    }

    static List<String> mainTexts(Activity activity) {
        return Host.surfaceTexts((SurfaceView) activity.findViewById(R.id.viewmain));
    }

    static Bitmap top(Activity activity) {
        // The status bar is the first surface found that is not viewmain; null if there is none.
        List<SurfaceView> surfaces = Host.surfaces(activity.getWindow().getDecorView(), new java.util.ArrayList<SurfaceView>());
        for (SurfaceView view : surfaces) {
            if (view.getId() != R.id.viewmain) {
                return Host.surface(view);
            }
        }
        return null;
    }

    /** The digit slots from the left: a digit, '-' for a bar, ' ' for an empty slot. */
    static String read(Bitmap b, int left, int top, int step, int slots, int w, int h) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < slots; i++) {
            // Alpha is forced to full so colours compare by RGB alone; the checks below still
            // require an opaque pixel, so a translucent pixel reads as an empty slot.
            int pixel = b.getPixel(left + step * i + w / 2, top + h / 2) | 0xFF000000;
            char c = ' ';
            for (int d = 0; d < 10; d++) {
                if (DIGITS[d] == pixel && Color.alpha(b.getPixel(left + step * i + w / 2, top + h / 2)) == 255) {
                    c = (char) ('0' + d);
                }
            }
            if (pixel == BAR && Color.alpha(b.getPixel(left + step * i + w / 2, top + h / 2)) == 255) {
                c = '-';
            }
            sb.append(c);
        }
        // Trimming drops empty slots at both ends, so a value shorter than the slot count reads
        // without padding.
        return sb.toString().trim();
    }

    static String measurement(Activity a) {
        // Five slots 90 by 140 px, 98 px apart from x 155; the first is sampled at (200, 650).
        return read(main(a), 155, 580, 98, 5, 90, 140);
    }

    static String maximum(Activity a) {
        return read(main(a), 95, 380, 47, 5, 44, 64);
    }

    static String alarmLevel(Activity a) {
        return read(main(a), 135, 175, 40, 4, 36, 48);
    }

    /** In map mode the measurement is drawn with the maximum digits, lower down. */
    static String mapMeasurement(Activity a) {
        return read(main(a), 418, 670, 47, 5, 44, 64);
    }

    /** Meter steps lit, counted in 20 px steps from the bottom of the 680 px meter at (503, 80). */
    static int meterSteps(Activity a) {
        Bitmap b = main(a);
        // Scans down from the top of the meter. The first lit pixel marks the top of the lit
        // steps, and its distance from the bottom at 760 in 20 px steps is the count: a top at y
        // 220 gives 27.
        for (int y = 80; y < 760; y++) {
            if ((b.getPixel(533, y) | 0xFF000000) == Color.rgb(255, 90, 0)) {
                return Math.round((760 - y) / 20f);
            }
        }
        return 0;
    }

    /** Lit width of the 400 px intensity bar at (95, 20). */
    static int intensityWidth(Activity a) {
        Bitmap b = main(a);
        int lit = 0;
        for (int x = 95; x < 495; x++) {
            // Only one row, y 70, is sampled, and alpha is compared too, so only opaque green
            // counts.
            if (b.getPixel(x, 70) == Color.rgb(0, 200, 0)) {
                lit++;
            }
        }
        return lit;
    }

    /** The colour at a point of the status bar, 0 where nothing is drawn. */
    static int topPixel(Activity a, int x, int y) {
        return top(a).getPixel(x, y);
    }
}
