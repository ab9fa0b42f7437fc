/*
 * Host stand-in: what a phone's window system does for a SurfaceView, which Robolectric leaves
 * undone (its holder's lockCanvas returns null and surfaceCreated never comes). The surface is
 * created when the view is attached, and lockCanvas draws into a bitmap the host can read.
 */
package com.ralnoto.gasviewer.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

@Implements(SurfaceView.class)
public class BitmapSurfaceShadow extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private final BitmapHolder holder = new BitmapHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** Like a phone, the surface exists once the view is in a window. */
    @Implementation
    @Override
    protected void onAttachedToWindow() {
        // Only surfaceCreated is sent. Android follows it with surfaceChanged, and calls
        // surfaceDestroyed when the view leaves its window, which this stub never does.
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.callbacks)) {
            callback.surfaceCreated(holder);
        }
    }

    /** The last frame posted, or null before the first. */
    public Bitmap getFrame() {
        return holder.bitmap;
    }

    /** The texts drawn in the last frame posted, in drawing order. */
    public List<String> getFrameTexts() {
        return holder.postedTexts;
    }

    /** A canvas that keeps the texts drawn on it, so the host can read them off the frame. */
    private static class RecordingCanvas extends Canvas {
        final List<String> texts = new ArrayList<String>();

        RecordingCanvas(Bitmap bitmap) {
            super(bitmap);
        }

        @Override
        public void drawText(String text, float x, float y, android.graphics.Paint paint) {
            texts.add(text);
            super.drawText(text, x, y, paint);
        }
    }

    private class BitmapHolder implements SurfaceHolder {
        final List<Callback> callbacks = new ArrayList<Callback>();
        Bitmap bitmap;
        List<String> postedTexts = new ArrayList<String>();

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            if (bitmap == null) {
                DisplayMetrics dm = view.getResources().getDisplayMetrics();
                int w = view.getWidth() > 0 ? view.getWidth() : dm.widthPixels;
                int h = view.getHeight() > 0 ? view.getHeight() : dm.heightPixels;
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            // Unlike Android, this never returns null while the surface is missing. Every frame
            // draws onto the same bitmap, so what the last frame drew stays until it is painted
            // over.
            return new RecordingCanvas(bitmap);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            postedTexts = ((RecordingCanvas) canvas).texts;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, view.getWidth(), view.getHeight());
        }

        @Override
        public Surface getSurface() {
            // Null here, unlike Android, which hands back the holder's Surface object.
            return null;
        }
    }
}
