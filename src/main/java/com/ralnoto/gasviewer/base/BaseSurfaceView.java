package com.ralnoto.gasviewer.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.lang.reflect.Method;

/**
 * Base for all using SurfaceView
 */
public class BaseSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	/** Tag */
	private static final String TAG = "BaseSurfaceView";

	/** Debug flg */
	private static final boolean D = false;

	/** MessageHandler message */
	public static final int MESSAGE_INIT = 1;
	public static final int MESSAGE_MEAS_UPDATE = 2;
	public static final int MESSAGE_BLUETOOTH_CHANGE = 3;
	public static final int MESSAGE_GPS_CHANGE = 4;

	/** Horizontal base screen size */
	private static final float HORIZONTAL_SIZE = 720.0f;
	/** Vertical base screen size */
	private static final float VERTICAL_SIZE = 1280.0f;

	/** Matrix calculation value */
	private static final float MATRIX_BASE_W = 480.0f;
	private static final float MATRIX_BASE_H = 854.0f;

	/** Matrix(instance) */
	protected Matrix mMatrix = null;

	/**
	 * Multi-resolution support
	 **/

	/** scale */
	protected float mScale;

	/** MDPI scale */
	public static final float TH_MDPI = 1.125f;

	/** HDPI scale */
	public static final float TH_HDPI = 1.5625f;

	/** TVDPI flg */
	protected boolean isTvDpi = false;

	/** Current surface size */
	protected int mDisplay_w;
	protected int mDisplay_h;

	/** Ratio compared to base screen size */
	protected float mSx;
	protected float mSy;

	/**	SurfaceHolder */
	protected SurfaceHolder mHolder = null;

	/**
	 * Position math expression(real display) for doDraw
	 */
	protected float mLeft;
	protected float mRight;
	protected float mTop;
	protected float mBottom;

	/**
	 * Canvas
	 */
	protected Canvas mCanvas;

	/** Map or not flg */
	protected boolean mIsMap = false;

	/**
	 * Constructor 1
	 * @param context (Context)
	 */
	public BaseSurfaceView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Constructor 2
	 * @param context (Context)
	 * @param attrs (AttributeSet)
	 */
	public BaseSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Constructor 3
	 * @param context (Context)
	 * @param attrs (AttributeSet)
	 * @param defStyle (int)
	 */
	public BaseSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Initialize
	 */
	public void init(Context context) {

		// Get current real resolution(for onDraw()::doDraw())
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		// Set default size
		mDisplay_w = (int) HORIZONTAL_SIZE;
		// Fallback when the display cannot be read: 720x1280, which gives mSx = mSy = 1.
		mDisplay_h = (int) VERTICAL_SIZE;

		if (wm != null) {

			Display display = wm.getDefaultDisplay();

			if (display != null) {

				// API Level 12
				try {
					// getRawWidth and getRawHeight are looked up by reflection; if either fails,
					// getSize is tried, and if that fails too the outer catch keeps whatever sizes
					// were already set.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
						try {
							Method getRawWidth, getRawHeight;

							getRawWidth = Display.class.getMethod("getRawWidth");
							getRawHeight = Display.class.getMethod("getRawHeight");

							mDisplay_w = (Integer) getRawWidth.invoke(display);
							mDisplay_h = (Integer) getRawHeight.invoke(display);

						} catch (Exception e) {
							// Version limit
							Point outSize = new Point();
							Class<Display> Clazz_Display = Display.class;
							Class Clazz_Point = Class.forName("android.graphics.Point");
							Method method_getSize = Clazz_Display.getMethod("getSize", Clazz_Point);

							method_getSize.invoke(display, outSize);

							mDisplay_w = outSize.x;
							mDisplay_h = outSize.y;

						}
					} else {
						mDisplay_w = display.getWidth();
						mDisplay_h = display.getHeight();
					}

				} catch (Exception ex) {
					Log.e(TAG, "init", ex);
				}
			}
		}

		// Calculation ratio relative to the base resolution
		mSx = mDisplay_w / HORIZONTAL_SIZE;
		// Ratios against 720x1280, for example a 1080x1920 surface gives mSx = mSy = 1.5.
		mSy = mDisplay_h / VERTICAL_SIZE;

		// Get scale
		mScale = context.getApplicationContext().getResources().getDisplayMetrics().density;

		// Density picks the branch: 1.0 falls in MDPI, 1.33 and 1.5 in HDPI, 2.0 and above in
		// XHDPI.
		if (mScale <= TH_MDPI) {

			// MDPI
			mMatrix = new Matrix();
			// Scales from a 480x854 base, for example 320x480 gives about 0.67 by 0.56.
			mMatrix.setScale(mDisplay_w / MATRIX_BASE_W, mDisplay_h / MATRIX_BASE_H);

		} else if (mScale <= TH_HDPI) {

			// HDPI Short resolution(VGA)
			if ((mDisplay_h != 1280 && mDisplay_h != 1205) || mDisplay_w != 800) {
				// mMatrix stays null for 480x800 and 480x854 here, and the XGA branch below is
				// taken only for width 800 with height 1280 or 1205.
				if (!(mDisplay_h == 800 && mDisplay_w == 480) && !(mDisplay_h == 854 && mDisplay_w == 480)) {
					mMatrix = new Matrix();
					mMatrix.setScale(mDisplay_w / MATRIX_BASE_W, mDisplay_h / MATRIX_BASE_H);
				}
			} else {
				// HDPI Long resolution(XGA)
				mMatrix = new Matrix();
				mMatrix.setScale(mDisplay_w / HORIZONTAL_SIZE, mDisplay_h / VERTICAL_SIZE);
			}
		} else {

			// XHDPI
			if (mDisplay_h != 1280 || mDisplay_w != 720) {
				// In this branch mMatrix is left null only at exactly 720x1280.
				mMatrix = new Matrix();
				mMatrix.setScale(mDisplay_w / HORIZONTAL_SIZE, mDisplay_h / VERTICAL_SIZE);
			}
		}

		// Surface holder
		mHolder = getHolder();
		// A transparent format with the surface placed on top of the window lets cleared pixels
		// show the views beneath.
		mHolder.setFormat(PixelFormat.TRANSPARENT);
		setZOrderOnTop(true);
		mHolder.addCallback(this);

	}

	/**
	 * Change activity flg
	 * @param ismap (boolean)
	 */
	public synchronized void changeMapMode(boolean ismap) {
		mIsMap = ismap;
	}

	/**
	 * SurfaceHolder callback
	 * @param holder (SurfaceHolder)
	 * @return none
	 */
	public void surfaceCreated(SurfaceHolder holder) {
	}

	/**
	 * SurfaceHolder callback
	 * @param holder (SurfaceHolder)
	 * @param format (int)
	 * @return none
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	/**
	 * SurfaceHolder callback
	 * @param holder (SurfaceHolder)
	 * @return none
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Draw phase
	 */
	protected void doDraw() {
		// lockCanvas returns null while the surface is not ready; then nothing is drawn or posted.
		mCanvas = mHolder.lockCanvas();

		// CLEAR mode wipes every pixel to transparent and ignores the black colour, so each frame
		// starts empty.
		if (mCanvas != null) {

			// Clear position calculation then draw
			mCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);

			// Draw different contents per application
			drawCanvas();
		}

		if (mCanvas != null)
			mHolder.unlockCanvasAndPost(mCanvas);
	}

	/**
	 * Draw Canvas for implemented by inheriting class
	 */
	protected void drawCanvas() {
	}

	/**
	 * Draw on canvas the clipping
	 * @param bmp (Bitmap)
	 * @param fleft (float)
	 * @param ftop (float)
	 */
	protected void drawClipImage(Bitmap bmp, float fleft, float ftop) {
		// mCanvas is only valid inside doDraw, so this is meant to be called from drawCanvas. The
		// clip equals the bitmap bounds at fleft, ftop.
		float fw = bmp.getWidth();
		float fh = bmp.getHeight();
		float fright = fleft + fw;
		float fbottom = ftop + fh;
		RectF dst = new RectF(fleft, ftop, fright, fbottom);

		mCanvas.save();
		mCanvas.clipRect(dst);
		mCanvas.drawBitmap(bmp, fleft, ftop, null);
		mCanvas.restore();
	}

	/**
	 * Draw good-looking on canvas
	 * @param bmp (Bitmap)
	 * @param fleft (float)
	 * @param ftop (float)
	 * @param fright (float)
	 * @param fbottom (float)
	 */
	protected void drawClipImage(Bitmap bmp, float fleft, float ftop, float fright, float fbottom) {
		mCanvas.save();
		RectF dst = new RectF(fleft, ftop, fright, fbottom);

		mCanvas.clipRect(dst);
		// The bitmap is placed at mLeft, mTop; the rectangle only limits which part of it shows.
		mCanvas.drawBitmap(bmp, mLeft, mTop, null);
		mCanvas.restore();
	}

	/**
	 * Screen resolution corresponding
	 * @param src (Bitmap)
	 * @return object (Bitmap)
	 */
	protected Bitmap bitmapResize(Bitmap src) {

		int width = src.getWidth();
		int height = src.getHeight();

		// Applies the per-resolution mMatrix chosen in init; filtering smooths the scaled pixels.
		Bitmap resize = Bitmap.createBitmap(src, 0, 0, width, height, mMatrix, true);

		// The source is recycled, so callers must not use it after this call, unless an identity
		// matrix (480x854 at MDPI) gave the immutable source itself back.
		if (resize != src) src.recycle();

		return resize;
	}

}
