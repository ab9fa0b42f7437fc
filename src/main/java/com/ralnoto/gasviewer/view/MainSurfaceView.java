/*
 * Draws the gas viewer's main screen on a SurfaceView from measurement messages: an intensity bar,
 * a level meter, the alarm level, the running maximum and the current reading, or a compact
 * reading box in map mode. Data enters through the static sendMeasData, which posts it to the
 * handler created in surfaceCreated. The handler stores it in the static measData, updates the
 * maximum and redraws through the base class's doDraw, with drawCanvas painting each element from
 * the current settings. Static fields tie the first constructed view, its handler and the latest
 * data together. Every draw re-reads the alarm level, distance and unit from SettingDataManager,
 * and the maximum is rebuilt when the unit or distance changes.
 */
package com.ralnoto.gasviewer.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.ralnoto.gasviewer.R;
import com.ralnoto.gasviewer.base.BaseSurfaceView;
import com.ralnoto.gasviewer.manager.SettingDataManager;
import com.ralnoto.gasviewer.manager.SoundManager;
import com.ralnoto.lmmlib.BTHandler;
import com.ralnoto.lmmlib.data.MeasDisplayData;
import com.ralnoto.lmmlib.manager.MeasDataManager;

/**
 * Most drawing state (mCanvas, mHolder, mSx, mSy, mIsMap and the mLeft, mTop, mRight, mBottom
 * scratch coordinates) comes from BaseSurfaceView. Each helper below overwrites the scratch
 * coordinates, so after a helper returns they only describe the last element it drew.
 */
public class MainSurfaceView extends BaseSurfaceView {
	private static final String TAG = "MainSurfaceView";
	private static final boolean D = false;

	/**
	 * ARGB with alpha 0x77, a translucent black used to fill the box behind the map-mode reading.
	 */
	private static final int _BACK_COLOR = 0x77000000;
	private static final int _ORANGE = Color.rgb(0xFF, 0xD2, 0x00);

	// (will be multiplied by mSx, mSy)
	private static final float _LEFT = 95;
	private static final float _TOP = 20;

	private static final float INTENSITY_BAR_LEFT = 95;
	private static final float INTENSITY_BAR_TOP = 20;

	/**
	 * Position of the label image, which is drawn after the bar so it stays on top of the fill.
	 */
	private static final float INTENSITY_LEFT = 105;
	private static final float INTENSITY_TOP = 27;

	/**
	 * Top-left of the level meter; the filled image is drawn over the empty one and grows from the
	 * bottom up.
	 */
	private static final float METER_LEFT = 503;
	private static final float METER_TOP = 80;

	private static final float ALARM_LEFT = 95;
	private static final float ALARM_TOP = 100;

	/**
	 * ALARM_C* places the "ALARM LEVEL" text, ALARM_N* the first of four digit slots spaced by
	 * ALARM_NOFFSET, and ALARM_U* the unit image, with ALARM_ULEFT2 used instead in ppm.
	 */
	private static final float ALARM_CLEFT = 115;
	private static final float ALARM_CTOP = 155;
	private static final float ALARM_FONTSIZE = 50;
	private static final float ALARM_NLEFT = 135;
	private static final float ALARM_NTOP = 175;
	private static final float ALARM_NOFFSET = 40;
	private static final float ALARM_ULEFT = 290;
	private static final float ALARM_ULEFT2 = 297; // ppm
	private static final float ALARM_UTOP = 200;

	/**
	 * MAXIMUM_NOFFSET also spaces the digits of the map-mode reading, which reuses the maximum
	 * digit images.
	 */
	private static final float MAXIMUM_LEFT = 95;
	private static final float MAXIMUM_TOP = 350;
	private static final float MAXIMUM_FONTSIZE = 50;
	private static final float MAXIMUM_NLEFT = 95;
	private static final float MAXIMUM_NTOP = 380;
	private static final float MAXIMUM_NOFFSET = 47;
	private static final float MAXIMUM_ULEFT = 335;
	private static final float MAXIMUM_UTOP = 410;

	/**
	 * Five digit slots spaced 98 units apart start at MEAS_NLEFT, so before scaling the last slot
	 * begins at 155 + 4 × 98 = 547.
	 */
	private static final float MEAS_LEFT = 95;
	private static final float MEAS_TOP = 560;
	private static final float MEAS_FONTSIZE = 50;
	private static final float MEAS_NLEFT = 155;
	private static final float MEAS_NTOP = 580;
	private static final float MEAS_NOFFSET = 98;
	private static final float MEAS_ULEFT = 475;
	private static final float MEAS_ULEFT2 = 535; // ppm
	private static final float MEAS_UTOP = 740;

	/**
	 * Full-screen error layout: the exclamation icon shares the alarm caption's left edge, and the
	 * two message lines sit at MEAS_ETOP1 and MEAS_ETOP2.
	 */
	private static final float MEAS_EICON_LEFT = ALARM_CLEFT;
	private static final float MEAS_EICON_TOP = 620;
	private static final float MEAS_ELEFT = 265;
	private static final float MEAS_ETOP1 = 660;
	private static final float MEAS_ETOP2 = 750;
	private static final float MEAS_EFONTSIZE = 70;

	/**
	 * Corners of the translucent box drawn behind the map-mode reading.
	 */
	private static final float MEAS_RLEFT = 48;
	private static final float MEAS_RTOP = 640;
	private static final float MEAS_RRIGHT = 668;
	private static final float MEAS_RBOTTOM = 820;

	/**
	 * Map-mode reading: the label sits at MEAS_MAP_LEFT and MEAS_MAP_TOP, and five digit slots
	 * start at MEAS_MAP_NLEFT, spaced by MAXIMUM_NOFFSET.
	 */
	private static final float MEAS_MAP_LEFT = 68;
	private static final float MEAS_MAP_TOP = 690;
	private static final float MEAS_MAP_FONTSIZE = 30;
	private static final float MEAS_MAP_NLEFT = 418;
	private static final float MEAS_MAP_NTOP = 670;
	private static final float MEAS_MAP_NOFFSET = 47;
	private static final float MEAS_MAP_ULEFT = 508;
	private static final float MEAS_MAP_ULEFT2 = 568; // ppm
	private static final float MEAS_MAP_UTOP = 750;

	/**
	 * Map-mode error text; a single line at MEAS_MAP_ETOP1 holds both messages.
	 */
	private static final float MEAS_MAP_ELEFT = 273;
	private static final float MEAS_MAP_ETOP1 = 690;
	private static final float MEAS_MAP_ETOP2 = 750;
	private static final float MEAS_MAP_EFONTSIZE = 40;

	/**
	 * First constructed instance. The constructor only initialises a view while this is null, and
	 * sendMeasData reads this instance's mHolder.
	 */
	protected static MainSurfaceView surfaceView = null;
	/**
	 * Handler that receives measurement messages; surfaceCreated creates it only when it is null.
	 */
	private static surfaceHandler surfHandler = null;
	private static float mfzero_ajust = 0;
	/**
	 * Latest data shown, written only by the handler. Null means there is no data yet (after
	 * MESSAGE_INIT), and every element then draws its empty form.
	 */
	private static MeasDisplayData measData = null;
	/**
	 * Last data that did not carry a stop status, so that a stop message can keep showing it.
	 */
	private static MeasDisplayData pre_measData = null;

	/**
	 * Number of steps in the level meter; the full meter height is split into this many parts.
	 */
	private static final int LEVELBAR_MAX = 34;
	/**
	 * Values of ierrMain. drawCanvas and drawMeter also treat 0 as success, but drawIntensity does
	 * not; values from STATUS_NOT_ENOUGH_REF up select the error layout.
	 */
	private static final int STATUS_OK = 1;
	private static final int STATUS_NOT_ENOUGH_REF = 5;
	private static final int STATUS_HIGH_DENSITY = 6;
	private static final int STATUS_TOO_MUCH_REF = 7;
	private static final int STATUS_MEAS_STOP = 9;

	/**
	 * Running peak in the shown unit. miMaximum_ppmm holds the same peak taken from the raw
	 * fmeasValue, so it can be converted when the unit changes.
	 */
	private int miMaximum = 0;
	private int miMaximum_ppmm = 0;
	/**
	 * Set while the device reports STATUS_MEAS_STOP. It keeps the alarm paused, and clearing it
	 * resets the peak.
	 */
	private boolean mIsMeasStop = false;
	/**
	 * Alarm threshold, drawn in four digit slots and refreshed from settings on every draw.
	 */
	private int miAlarm = 1000;
	/**
	 * Indexes the two-entry unit image arrays directly, so it must be 0 or 1.
	 */
	private int miUnit = 0;
	private float mfDistance = 1.0f;
	private float mPreDistance = 1.0f;

	private Bitmap bmp_intensity_null;
	private Bitmap bmp_intensity_full;
	private Bitmap bmp_intensity_text;
	private Bitmap bmp_meter_null;
	private Bitmap bmp_meter_full;
	private Bitmap bmp_alarmlevelarea;
	private Bitmap bmp_alarm_0;
	private Bitmap bmp_alarm_1;
	private Bitmap bmp_alarm_2;
	private Bitmap bmp_alarm_3;
	private Bitmap bmp_alarm_4;
	private Bitmap bmp_alarm_5;
	private Bitmap bmp_alarm_6;
	private Bitmap bmp_alarm_7;
	private Bitmap bmp_alarm_8;
	private Bitmap bmp_alarm_9;
	private Bitmap bmp_alarm_ppm_m;
	private Bitmap bmp_alarm_ppm;
	private Bitmap bmp_maximum_bar;
	private Bitmap bmp_maximum_0;
	private Bitmap bmp_maximum_1;
	private Bitmap bmp_maximum_2;
	private Bitmap bmp_maximum_3;
	private Bitmap bmp_maximum_4;
	private Bitmap bmp_maximum_5;
	private Bitmap bmp_maximum_6;
	private Bitmap bmp_maximum_7;
	private Bitmap bmp_maximum_8;
	private Bitmap bmp_maximum_9;
	private Bitmap bmp_maximum_ppm_m;
	private Bitmap bmp_maximum_ppm;
	private Bitmap bmp_measure_bar;
	private Bitmap bmp_measure_0;
	private Bitmap bmp_measure_1;
	private Bitmap bmp_measure_2;
	private Bitmap bmp_measure_3;
	private Bitmap bmp_measure_4;
	private Bitmap bmp_measure_5;
	private Bitmap bmp_measure_6;
	private Bitmap bmp_measure_7;
	private Bitmap bmp_measure_8;
	private Bitmap bmp_measure_9;
	private Bitmap bmp_measure_ppm_m;
	private Bitmap bmp_measure_ppm;
	private Bitmap bmp_exclamation_mark;
	/**
	 * Digit images are indexed by the digit value 0–9, and unit images by miUnit; loadBitmap fills
	 * these arrays after any rescaling.
	 */
	private Bitmap[] alarm_nums;
	private Bitmap[] maximum_nums;
	private Bitmap[] measure_nums;
	private Bitmap[] alarm_unit;
	private Bitmap[] maximum_unit;
	private Bitmap[] measure_unit;

	private Paint mPaint_orange;
	private Paint mPaint_white;
	private Paint mPaint_gray;
	private Paint mPaint_red;

	/**
	 * Only while no instance is stored does the constructor call init and store this view; a later
	 * instance skips both steps.
	 */
	public MainSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (surfaceView == null) {
			init(context);

			surfaceView = this;
		}
	}

	/**
	 * Besides loading images and paints, resets the static handler and previous data. The next
	 * surfaceCreated then registers a fresh handler, and the next stop status has no earlier
	 * reading to fall back on.
	 */
	@Override
	public void init(Context context) {
		super.init(context);

		// Images are decoded once here rather than on every frame.
		loadBitmap();

		mPaint_orange = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint_orange.setColor(_ORANGE);

		mPaint_white = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint_white.setColor(Color.WHITE);

		mPaint_gray = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint_gray.setColor(_BACK_COLOR);

		mPaint_red = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint_red.setColor(Color.RED);

		surfHandler = null;

		pre_measData = null;
	}

	/**
	 * Decodes every image from the application's resources and rescales each one with bitmapResize
	 * when the base class has a matrix. Only then does it fill the lookup arrays, so they point at
	 * the final images.
	 */
	private void loadBitmap() {
		Context context = getContext().getApplicationContext();
		Resources res = context.getResources();

		bmp_intensity_null = BitmapFactory.decodeResource(res,
				R.drawable.intensity_null);
		bmp_intensity_full = BitmapFactory.decodeResource(res,
				R.drawable.intensity_full);
		bmp_intensity_text = BitmapFactory.decodeResource(res,
				R.drawable.intensity_text);
		bmp_meter_null = BitmapFactory
				.decodeResource(res, R.drawable.meter_null);
		bmp_meter_full = BitmapFactory
				.decodeResource(res, R.drawable.meter_full);
		bmp_alarmlevelarea = BitmapFactory.decodeResource(res,
				R.drawable.alarmlevelarea);
		bmp_alarm_0 = BitmapFactory.decodeResource(res, R.drawable.alarm_0);
		bmp_alarm_1 = BitmapFactory.decodeResource(res, R.drawable.alarm_1);
		bmp_alarm_2 = BitmapFactory.decodeResource(res, R.drawable.alarm_2);
		bmp_alarm_3 = BitmapFactory.decodeResource(res, R.drawable.alarm_3);
		bmp_alarm_4 = BitmapFactory.decodeResource(res, R.drawable.alarm_4);
		bmp_alarm_5 = BitmapFactory.decodeResource(res, R.drawable.alarm_5);
		bmp_alarm_6 = BitmapFactory.decodeResource(res, R.drawable.alarm_6);
		bmp_alarm_7 = BitmapFactory.decodeResource(res, R.drawable.alarm_7);
		bmp_alarm_8 = BitmapFactory.decodeResource(res, R.drawable.alarm_8);
		bmp_alarm_9 = BitmapFactory.decodeResource(res, R.drawable.alarm_9);
		bmp_alarm_ppm_m = BitmapFactory.decodeResource(res,
				R.drawable.alarm_ppm_m);
		bmp_alarm_ppm = BitmapFactory.decodeResource(res, R.drawable.alarm_ppm);
		bmp_maximum_bar = BitmapFactory.decodeResource(res,
				R.drawable.maximum_bar);
		bmp_maximum_0 = BitmapFactory.decodeResource(res, R.drawable.maximum_0);
		bmp_maximum_1 = BitmapFactory.decodeResource(res, R.drawable.maximum_1);
		bmp_maximum_2 = BitmapFactory.decodeResource(res, R.drawable.maximum_2);
		bmp_maximum_3 = BitmapFactory.decodeResource(res, R.drawable.maximum_3);
		bmp_maximum_4 = BitmapFactory.decodeResource(res, R.drawable.maximum_4);
		bmp_maximum_5 = BitmapFactory.decodeResource(res, R.drawable.maximum_5);
		bmp_maximum_6 = BitmapFactory.decodeResource(res, R.drawable.maximum_6);
		bmp_maximum_7 = BitmapFactory.decodeResource(res, R.drawable.maximum_7);
		bmp_maximum_8 = BitmapFactory.decodeResource(res, R.drawable.maximum_8);
		bmp_maximum_9 = BitmapFactory.decodeResource(res, R.drawable.maximum_9);
		bmp_maximum_ppm_m = BitmapFactory.decodeResource(res,
				R.drawable.maximum_ppm_m);
		bmp_maximum_ppm = BitmapFactory.decodeResource(res,
				R.drawable.maximum_ppm);
		bmp_measure_bar = BitmapFactory.decodeResource(res,
				R.drawable.measure_bar);
		bmp_measure_0 = BitmapFactory.decodeResource(res, R.drawable.measure_0);
		bmp_measure_1 = BitmapFactory.decodeResource(res, R.drawable.measure_1);
		bmp_measure_2 = BitmapFactory.decodeResource(res, R.drawable.measure_2);
		bmp_measure_3 = BitmapFactory.decodeResource(res, R.drawable.measure_3);
		bmp_measure_4 = BitmapFactory.decodeResource(res, R.drawable.measure_4);
		bmp_measure_5 = BitmapFactory.decodeResource(res, R.drawable.measure_5);
		bmp_measure_6 = BitmapFactory.decodeResource(res, R.drawable.measure_6);
		bmp_measure_7 = BitmapFactory.decodeResource(res, R.drawable.measure_7);
		bmp_measure_8 = BitmapFactory.decodeResource(res, R.drawable.measure_8);
		bmp_measure_9 = BitmapFactory.decodeResource(res, R.drawable.measure_9);
		bmp_measure_ppm_m = BitmapFactory.decodeResource(res,
				R.drawable.measure_ppm_m);
		bmp_measure_ppm = BitmapFactory.decodeResource(res,
				R.drawable.measure_ppm);
		bmp_exclamation_mark = BitmapFactory.decodeResource(res,
				R.drawable.exclamation_mark_02);

		// Each field is replaced by bitmapResize's result; without a matrix the decoded sizes are
		// used as they are.
		if (mMatrix != null) {
			bmp_intensity_null = bitmapResize(bmp_intensity_null);
			bmp_intensity_full = bitmapResize(bmp_intensity_full);
			bmp_intensity_text = bitmapResize(bmp_intensity_text);
			bmp_meter_null = bitmapResize(bmp_meter_null);
			bmp_meter_full = bitmapResize(bmp_meter_full);
			bmp_alarmlevelarea = bitmapResize(bmp_alarmlevelarea);
			bmp_alarm_0 = bitmapResize(bmp_alarm_0);
			bmp_alarm_1 = bitmapResize(bmp_alarm_1);
			bmp_alarm_2 = bitmapResize(bmp_alarm_2);
			bmp_alarm_3 = bitmapResize(bmp_alarm_3);
			bmp_alarm_4 = bitmapResize(bmp_alarm_4);
			bmp_alarm_5 = bitmapResize(bmp_alarm_5);
			bmp_alarm_6 = bitmapResize(bmp_alarm_6);
			bmp_alarm_7 = bitmapResize(bmp_alarm_7);
			bmp_alarm_8 = bitmapResize(bmp_alarm_8);
			bmp_alarm_9 = bitmapResize(bmp_alarm_9);
			bmp_alarm_ppm_m = bitmapResize(bmp_alarm_ppm_m);
			bmp_alarm_ppm = bitmapResize(bmp_alarm_ppm);
			bmp_maximum_bar = bitmapResize(bmp_maximum_bar);
			bmp_maximum_0 = bitmapResize(bmp_maximum_0);
			bmp_maximum_1 = bitmapResize(bmp_maximum_1);
			bmp_maximum_2 = bitmapResize(bmp_maximum_2);
			bmp_maximum_3 = bitmapResize(bmp_maximum_3);
			bmp_maximum_4 = bitmapResize(bmp_maximum_4);
			bmp_maximum_5 = bitmapResize(bmp_maximum_5);
			bmp_maximum_6 = bitmapResize(bmp_maximum_6);
			bmp_maximum_7 = bitmapResize(bmp_maximum_7);
			bmp_maximum_8 = bitmapResize(bmp_maximum_8);
			bmp_maximum_9 = bitmapResize(bmp_maximum_9);
			bmp_maximum_ppm_m = bitmapResize(bmp_maximum_ppm_m);
			bmp_maximum_ppm = bitmapResize(bmp_maximum_ppm);
			bmp_measure_bar = bitmapResize(bmp_measure_bar);
			bmp_measure_0 = bitmapResize(bmp_measure_0);
			bmp_measure_1 = bitmapResize(bmp_measure_1);
			bmp_measure_2 = bitmapResize(bmp_measure_2);
			bmp_measure_3 = bitmapResize(bmp_measure_3);
			bmp_measure_4 = bitmapResize(bmp_measure_4);
			bmp_measure_5 = bitmapResize(bmp_measure_5);
			bmp_measure_6 = bitmapResize(bmp_measure_6);
			bmp_measure_7 = bitmapResize(bmp_measure_7);
			bmp_measure_8 = bitmapResize(bmp_measure_8);
			bmp_measure_9 = bitmapResize(bmp_measure_9);
			bmp_measure_ppm_m = bitmapResize(bmp_measure_ppm_m);
			bmp_measure_ppm = bitmapResize(bmp_measure_ppm);
			bmp_exclamation_mark = bitmapResize(bmp_exclamation_mark);
		}

		// Filled after resizing; filling them earlier would leave the unscaled images in the
		// arrays.
		alarm_nums = new Bitmap[10];
		maximum_nums = new Bitmap[10];
		measure_nums = new Bitmap[10];
		alarm_nums[0] = bmp_alarm_0;
		alarm_nums[1] = bmp_alarm_1;
		alarm_nums[2] = bmp_alarm_2;
		alarm_nums[3] = bmp_alarm_3;
		alarm_nums[4] = bmp_alarm_4;
		alarm_nums[5] = bmp_alarm_5;
		alarm_nums[6] = bmp_alarm_6;
		alarm_nums[7] = bmp_alarm_7;
		alarm_nums[8] = bmp_alarm_8;
		alarm_nums[9] = bmp_alarm_9;
		maximum_nums[0] = bmp_maximum_0;
		maximum_nums[1] = bmp_maximum_1;
		maximum_nums[2] = bmp_maximum_2;
		maximum_nums[3] = bmp_maximum_3;
		maximum_nums[4] = bmp_maximum_4;
		maximum_nums[5] = bmp_maximum_5;
		maximum_nums[6] = bmp_maximum_6;
		maximum_nums[7] = bmp_maximum_7;
		maximum_nums[8] = bmp_maximum_8;
		maximum_nums[9] = bmp_maximum_9;
		measure_nums[0] = bmp_measure_0;
		measure_nums[1] = bmp_measure_1;
		measure_nums[2] = bmp_measure_2;
		measure_nums[3] = bmp_measure_3;
		measure_nums[4] = bmp_measure_4;
		measure_nums[5] = bmp_measure_5;
		measure_nums[6] = bmp_measure_6;
		measure_nums[7] = bmp_measure_7;
		measure_nums[8] = bmp_measure_8;
		measure_nums[9] = bmp_measure_9;
		// Index 0 holds the ppm-m image and index 1 the ppm image; drawing picks the entry by
		// miUnit.
		alarm_unit = new Bitmap[2];
		maximum_unit = new Bitmap[2];
		measure_unit = new Bitmap[2];
		alarm_unit[0] = bmp_alarm_ppm_m;
		alarm_unit[1] = bmp_alarm_ppm;
		maximum_unit[0] = bmp_maximum_ppm_m;
		maximum_unit[1] = bmp_maximum_ppm;
		measure_unit[0] = bmp_measure_ppm_m;
		measure_unit[1] = bmp_measure_ppm;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		super.surfaceCreated(holder);

		// The handler is created once and registered with BTHandler under MESSAGE_MEAS_UPDATE.
		// MESSAGE_INIT draws the empty, no-data screen once. Nothing here clears surfHandler on
		// destroy, so a recreated surface reuses it and skips that first blank draw.
		if (surfHandler == null) {
			// Handler() binds to the looper of the thread that runs surfaceCreated, so measurement
			// handling and drawing happen there, one message at a time.
			surfHandler = new surfaceHandler();
			BTHandler.setExHandler(surfHandler, MESSAGE_MEAS_UPDATE);
			surfHandler.obtainMessage(MESSAGE_INIT, null).sendToTarget();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Pauses any alarm that drawCanvas started, so it does not outlast the visible screen.
		super.surfaceDestroyed(holder);

		SoundManager.AlarmSoundPause();
	}

	/**
	 * Can be called from any thread, because the message is handled on the handler's thread.
	 */
	public static void sendMeasData(MeasDisplayData data) {
		// Data is dropped until a handler and surface exist. MESSAGE_MEAS_UPDATE carries it to
		// handleMessage, which draws it.
		if (surfHandler == null || surfaceView.mHolder == null) {
			return;
		}

		surfHandler.obtainMessage(MESSAGE_MEAS_UPDATE, data).sendToTarget();
	}

	/**
	 * The handler calls this before drawing. Settings and the ppm value are refreshed first so
	 * that the comparison uses the current unit. Both peak fields move together, and only when the
	 * new value is larger: a peak of 120 and a reading of 130.7 give 130, with the raw fmeasValue
	 * truncated alongside it.
	 */
	private void checkMaximum() {
		getSetting();

		checkUnit();

		float fmeasValue = measData.fmeasValue;
		if (miUnit == SettingDataManager.UNIT_PPM) {
			fmeasValue = measData.fmeasPpmValue;
		}

		if (miMaximum < (int) fmeasValue) {
			miMaximum = (int) fmeasValue;
			miMaximum_ppmm = (int) measData.fmeasValue;
		}
	}

	/**
	 * Paints one frame. Settings and the ppm value are refreshed first because every element below
	 * reads miUnit, miAlarm and fmeasPpmValue.
	 */
	@Override
	public void drawCanvas() {
		getSetting();

		checkUnit();

		// Status 0 counts as success here, so the alarm can ring for it even though the intensity
		// bar stays empty.
		if (measData != null && ((measData.ierrMain == STATUS_OK) // Success
				|| (measData.ierrMain == 0))
				&& !mIsMeasStop) {
			float fmeasValue = measData.fmeasValue;
			if (miUnit == SettingDataManager.UNIT_PPM) {
				fmeasValue = measData.fmeasPpmValue;
			}
			// RingAlarm receives the alarm level and the truncated reading in the shown unit; for
			// example, 1000 and 1234.6 ppm-m are passed as 1000 and 1234.
			SoundManager.RingAlarm(getContext().getApplicationContext(),
					miAlarm, (int) fmeasValue);
			TopSurfaceView.draw(measData);
		} else {
			// In case of a measurement error or invalid state
			SoundManager.AlarmSoundPause();
			MeasDisplayData tmp_measData = null;
			TopSurfaceView.draw(tmp_measData);
		}

		// Draw intensity bar
		drawIntensity();

		// Map mode shows only the intensity bar and the compact reading box.
		if (!mIsMap) {
			// Draw meter
			drawMeter();

			// Draw alarm level
			drawAlarmLevel();

			// Draw maximum value
			drawMaximum();
		}

		// Draw measurement
		if (!mIsMap) {
			drawMeasurement();
		} else {
			drawMapModeMeasurement();
		}
	}

	/**
	 * Reads the stored settings on each call, so changes made elsewhere appear on the next frame.
	 */
	private void getSetting() {
		Context appContext = getContext().getApplicationContext();
		// Get alarm level
		miAlarm = SettingDataManager.getAlarmLevel(appContext);

		// Get Distance
		mfDistance = SettingDataManager.getDistance(appContext);

		// Get unit
		int preUnit = miUnit;
		miUnit = SettingDataManager.getUnit(appContext);
		// The maximum is kept twice: miMaximum in the shown unit, and miMaximum_ppmm from the raw
		// fmeasValue. When the unit or distance changes, the shown value is rebuilt from the raw
		// one. mPreDistance is only updated in ppm, so in ppm-m a changed distance repeats the
		// plain copy on every call.
		if (preUnit != miUnit || mPreDistance != mfDistance) {
			// The raw peak is converted at the current distance and rounded to an int; for
			// example, a raw peak of 500 becomes whatever getPpmVal(500, distance) rounds to.
			if (miUnit == SettingDataManager.UNIT_PPM) {
				miMaximum = Math.round(MeasDataManager.getPpmVal(miMaximum_ppmm,
						mfDistance));
				mPreDistance = mfDistance;
			} else {
				miMaximum = miMaximum_ppmm;
			}
		}

		// Get zeroAjust
		mfzero_ajust = MeasDataManager.getZeroAjust();
	}

	/**
	 * Writes the rounded ppm value into the shared measData object itself, so every reader of
	 * fmeasPpmValue sees the value for the current distance. In ppm-m mode the field is left as
	 * received.
	 */
	private void checkUnit() {
		if (miUnit == SettingDataManager.UNIT_PPM && measData != null) {
			measData.fmeasPpmValue = Math
					.round(MeasDataManager.getPpmVal(measData.fmeasValue,
							mfDistance));
		}
	}

	/**
	 * Draws the empty bar, then the full bar clipped to the intensity fraction, then the label on
	 * top. The fill only appears for STATUS_OK.
	 */
	private void drawIntensity() {
		// [LEFT, TOP)
		mLeft = _LEFT * mSx;
		mTop = _TOP * mSy;

		drawClipImage(bmp_intensity_null, mLeft, mTop);

		if (measData != null && measData.ierrMain == STATUS_OK // Success
				) {
			float fintensity_val = MeasDataManager.getIntensityPercent(measData);
			float w = bmp_intensity_full.getWidth();
			float h = bmp_intensity_full.getHeight();
			// The fraction scales the image width: with a 400-pixel bar and a fraction of 0.25,
			// the fill ends 100 pixels right of mLeft.
			mRight = mLeft + (w * fintensity_val);
			mBottom = mTop + h;

			drawClipImage(bmp_intensity_full, mLeft, mTop, mRight, mBottom);
		}

		// [LEFT, TOP)
		mLeft = INTENSITY_LEFT * mSx;
		mTop = INTENSITY_TOP * mSy;

		drawClipImage(bmp_intensity_text, mLeft, mTop);
	}

	/**
	 * Draws the meter as an empty image, overlaid by the full image cut off at the height of the
	 * current level.
	 */
	private void drawMeter() {
		// [LEFT, TOP)
		mLeft = METER_LEFT * mSx;
		mTop = METER_TOP * mSy;
		drawClipImage(bmp_meter_null, mLeft, mTop);

		if (measData != null
				&& (measData.ierrMain == STATUS_OK
						|| // Success
						measData.ierrMain == 0)) {
			float w = bmp_meter_full.getWidth();
			float h = bmp_meter_full.getHeight();
			// dh is the height of one step out of LEVELBAR_MAX; for example, a 340-pixel bar gives
			// 10 pixels per step.
			float dh = h / LEVELBAR_MAX;
			mRight = mLeft + w;
			mBottom = mTop + h;

			float fmeasValue = measData.fmeasValue;
			if (miUnit == SettingDataManager.UNIT_PPM) {
				fmeasValue = measData.fmeasPpmValue;
			}
			float flevel = MeasDataManager.getMeterPercent(fmeasValue, miAlarm);
			// flevel is counted in steps: 17 steps at a dh of 10 fill 170 pixels upward from
			// mBottom, which is half the bar.
			float flen = (flevel * dh);
			float ftop = mBottom - flen;
			// A level above LEVELBAR_MAX would start above the image, so the fill is capped at the
			// full height.
			if (ftop < mTop) {
				ftop = mTop;
			}

			drawClipImage(bmp_meter_full, mLeft, ftop, mRight, mBottom);

			// Maximum
			if (miMaximum < (int) fmeasValue) {
				// The peak is also raised while drawing, after drawCanvas has refreshed the unit
				// and the ppm value.
				miMaximum = (int) fmeasValue;
				miMaximum_ppmm = (int) measData.fmeasValue;
			}
		} else if (measData == null) {
			// Having no data (after MESSAGE_INIT) clears the shown peak, while an error status
			// leaves it unchanged.
			miMaximum = 0;
		}
	}

	/**
	 * Draws the alarm area image, its caption, the threshold digits and the unit image.
	 */
	private void drawAlarmLevel() {
		// [LEFT, TOP)
		mLeft = ALARM_LEFT * mSx;
		mTop = ALARM_TOP * mSy;
		drawClipImage(bmp_alarmlevelarea, mLeft, mTop);

		// Characters
		mLeft = ALARM_CLEFT * mSx;
		mTop = ALARM_CTOP * mSy;
		mPaint_orange.setTextSize(ALARM_FONTSIZE * mSx);
		mCanvas.drawText("ALARM LEVEL", mLeft, mTop, mPaint_orange);

		// Numbers
		mLeft = ALARM_NLEFT * mSx;
		mTop = ALARM_NTOP * mSy;
		// Four slots: a level of 1000 fills all four, while 500 leaves the first slot blank.
		drawNums(alarm_nums, mLeft, mTop, ALARM_NOFFSET * mSx, miAlarm, 4);

		// Unit
		mLeft = ALARM_ULEFT * mSx;
		mTop = ALARM_UTOP * mSy;
		if (miUnit == SettingDataManager.UNIT_PPM) {
			mLeft = ALARM_ULEFT2 * mSx;
		}
		// The unit image is chosen by miUnit without any status check, so it shows even when there
		// is no data.
		drawClipImage(alarm_unit[miUnit], mLeft, mTop);
	}

	/**
	 * Shows five placeholder bars while there is no data, and otherwise the peak in five
	 * right-aligned slots.
	 */
	private void drawMaximum() {
		// Characters
		mLeft = MAXIMUM_LEFT * mSx;
		mTop = MAXIMUM_TOP * mSy;
		mPaint_white.setTextSize(MAXIMUM_FONTSIZE * mSx);
		mCanvas.drawText("Maximum", mLeft, mTop, mPaint_white);

		// Numbers
		mLeft = MAXIMUM_NLEFT * mSx;
		mTop = MAXIMUM_NTOP * mSy;
		if (measData == null) {
			drawBar(bmp_maximum_bar, mLeft, mTop, MAXIMUM_NOFFSET * mSx, 5);
		} else {
			drawNums(maximum_nums, mLeft, mTop, MAXIMUM_NOFFSET * mSx,
					miMaximum, 5);
		}

		// Unit
		mLeft = MAXIMUM_ULEFT * mSx;
		mTop = MAXIMUM_UTOP * mSy;
		drawClipImage(maximum_unit[miUnit], mLeft, mTop);
	}

	/**
	 * Statuses from STATUS_NOT_ENOUGH_REF up switch to the error layout; with no data the normal
	 * layout shows placeholder bars.
	 */
	private void drawMeasurement() {
		// Characters
		mLeft = MEAS_LEFT * mSx;
		mTop = MEAS_TOP * mSy;
		mPaint_white.setTextSize(MEAS_FONTSIZE * mSx);
		mCanvas.drawText("Measurement", mLeft, mTop, mPaint_white);

		if (measData != null && measData.ierrMain >= STATUS_NOT_ENOUGH_REF) {
			drawMeasurementError();
		} else {
			drawMeasurementNormal();
		}
	}

	private void drawMeasurementNormal() {
		// Numbers
		mLeft = MEAS_NLEFT * mSx;
		mTop = MEAS_NTOP * mSy;
		if (measData == null) {
			drawBar(bmp_measure_bar, mLeft, mTop, MEAS_NOFFSET * mSx, 5);
		} else {
			float fmeasValue = measData.fmeasValue;
			if (miUnit == SettingDataManager.UNIT_PPM) {
				fmeasValue = measData.fmeasPpmValue;
			}
			// The reading is truncated, not rounded, so 87.9 shows as 87; in ppm, checkUnit has
			// already rounded fmeasPpmValue.
			drawNums(measure_nums, mLeft, mTop, MEAS_NOFFSET * mSx,
					((int) fmeasValue), 5);
		}

		// Unit
		mLeft = MEAS_ULEFT * mSx;
		mTop = MEAS_UTOP * mSy;
		if (miUnit == SettingDataManager.UNIT_PPM) {
			mLeft = MEAS_ULEFT2 * mSx;
		}
		drawClipImage(measure_unit[miUnit], mLeft, mTop);

	}

	/**
	 * Only reached when measData is not null. Codes other than the three known errors leave both
	 * strings empty, so only the icon shows.
	 */
	private void drawMeasurementError() {
		// Error
		mLeft = MEAS_EICON_LEFT * mSx;
		mTop = MEAS_EICON_TOP * mSy;
		drawClipImage(bmp_exclamation_mark, mLeft, mTop);

		String msg1 = "";
		String msg2 = "";
		Context context = getContext().getApplicationContext();
		Resources res = context.getResources();
		switch (measData.ierrMain) {
		case STATUS_NOT_ENOUGH_REF:
			msg1 = res.getString(R.string.not_enough_reflection1);
			msg2 = res.getString(R.string.not_enough_reflection2);

			break;
		case STATUS_HIGH_DENSITY:
			msg1 = res.getString(R.string.high_density_gas1);
			msg2 = res.getString(R.string.high_density_gas2);

			break;
		case STATUS_TOO_MUCH_REF:
			msg1 = res.getString(R.string.too_much_reflection1);
			msg2 = res.getString(R.string.too_much_reflection2);
			break;
		default:
			break;
		}
		mLeft = MEAS_ELEFT * mSx;
		mTop = MEAS_ETOP1 * mSy;
		mPaint_red.setTextSize(MEAS_EFONTSIZE * mSx);
		mCanvas.drawText(msg1, mLeft, mTop, mPaint_red);
		mTop = MEAS_ETOP2 * mSy;
		mCanvas.drawText(msg2, mLeft, mTop, mPaint_red);
	}

	/**
	 * Draws the translucent box, its label and then either the reading or the error text.
	 */
	private void drawMapModeMeasurement() {
		// Rectangle
		mLeft = MEAS_RLEFT * mSx;
		mTop = MEAS_RTOP * mSy;
		mRight = MEAS_RRIGHT * mSx;
		mBottom = MEAS_RBOTTOM * mSy;
		// Drawn first so the label and the reading paint over the translucent fill.
		RectF rect = new RectF(mLeft, mTop, mRight, mBottom);
		mCanvas.drawRect(rect, mPaint_gray);

		// Characters
		mLeft = MEAS_MAP_LEFT * mSx;
		mTop = MEAS_MAP_TOP * mSy;
		mPaint_white.setTextSize(MEAS_MAP_FONTSIZE * mSx);
		mCanvas.drawText("Measurement", mLeft, mTop, mPaint_white);

		if (measData != null && measData.ierrMain >= STATUS_NOT_ENOUGH_REF) {
			drawMapModeMeasurementError();
		} else {
			drawMapModeMeasurementNormal();
		}
	}

	/**
	 * Uses the maximum digit and bar images with MAXIMUM_NOFFSET spacing instead of the measure
	 * set, and takes the unit image from maximum_unit as well.
	 */
	private void drawMapModeMeasurementNormal() {
		// Numbers
		mLeft = MEAS_MAP_NLEFT * mSx;
		mTop = MEAS_MAP_NTOP * mSy;
		if (measData == null) {
			drawBar(bmp_maximum_bar, mLeft, mTop, MAXIMUM_NOFFSET * mSx, 5);
		} else {
			float fmeasValue = measData.fmeasValue;
			if (miUnit == SettingDataManager.UNIT_PPM) {
				fmeasValue = measData.fmeasPpmValue;
			}
			drawNums(maximum_nums, mLeft, mTop, MAXIMUM_NOFFSET * mSx,
					((int) fmeasValue), 5);
		}

		// Unit
		mLeft = MEAS_MAP_ULEFT * mSx;
		mTop = MEAS_MAP_UTOP * mSy;
		if (miUnit == SettingDataManager.UNIT_PPM) {
			mLeft = MEAS_MAP_ULEFT2 * mSx;
		}
		drawClipImage(maximum_unit[miUnit], mLeft, mTop);
	}

	/**
	 * Unlike the full-screen layout, draws no icon and joins both messages with a space on one
	 * line.
	 */
	private void drawMapModeMeasurementError() {
		String msg1 = "";
		String msg2 = "";
		Context context = getContext().getApplicationContext();
		Resources res = context.getResources();
		switch (measData.ierrMain) {
		case STATUS_NOT_ENOUGH_REF:
			msg1 = res.getString(R.string.not_enough_reflection1);
			msg2 = res.getString(R.string.not_enough_reflection2);

			break;
		case STATUS_HIGH_DENSITY:
			msg1 = res.getString(R.string.high_density_gas1);
			msg2 = res.getString(R.string.high_density_gas2);

			break;
		case STATUS_TOO_MUCH_REF:
			msg1 = res.getString(R.string.too_much_reflection1);
			msg2 = res.getString(R.string.too_much_reflection2);
			break;
		default:
			break;
		}
		mLeft = MEAS_MAP_ELEFT * mSx;
		mTop = MEAS_MAP_ETOP1 * mSy;
		// The TV-density adjustment adds fixed pixel offsets that are not multiplied by mSx or
		// mSy.
		if (isTvDpi) {
			mLeft += 40;
			mTop -= 30;
		}
		mPaint_red.setTextSize(MEAS_MAP_EFONTSIZE * mSx);

		mCanvas.drawText(msg1 + " " + msg2, mLeft, mTop, mPaint_red);
	}

	/**
	 * Draws val right-aligned in digit slots spaced foffset apart and leaves leading-zero slots
	 * empty. Zero is drawn as a single 0 in the last slot, because the loop would skip every slot
	 * for it.
	 */
	private void drawNums(Bitmap[] bmp, float fleft, float ftop, float foffset,
			int val, int digit) {
		if (val == 0) {
			fleft += (digit - 1) * foffset;
			drawClipImage(bmp[0], fleft, ftop);
		} else {
			boolean zeroValid = false;
			// base starts at the place value of the first slot: 1000 for four digits, 10000 for
			// five, and 1000 for any other count.
			int base = 1000;
			if (digit == 5)
				base = 10000;

			// For val 250 in five digits, slots 0 and 1 get 0 and stay empty, slot 2 draws 2, slot
			// 3 draws 5, and slot 4 draws 0 because zeroValid is already set.
			for (int i = 0; i < digit; i++) {
				int j = val / base;
				if (j > 0 || zeroValid) {
					// bmp holds ten images, so j must stay within 0–9, which holds while val is
					// below ten times the starting base, for example up to 99999 for five digits.
					drawClipImage(bmp[j], fleft, ftop);
					zeroValid = true;
				}
				fleft += foffset;
				val %= base;
				base /= 10;
			}
		}
	}

	/**
	 * Repeats one placeholder image in each slot, with the same spacing as drawNums.
	 */
	private void drawBar(Bitmap bmp, float fleft, float ftop, float foffset,
			int digit) {
		for (int i = 0; i < digit; i++) {
			drawClipImage(bmp, fleft, ftop);
			fleft += foffset;
		}
	}

	/**
	 * An inner class, so it reads and writes the outer view's fields; each message is handled
	 * fully before the next, which keeps measData updates and redraws in order.
	 */
	class surfaceHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive while no surface holder exists are dropped, including their
			// data.
			if (mHolder == null)
				return;

			switch (msg.what) {
			case MESSAGE_INIT:
				measData = null;
				doDraw();
				break;
			case MESSAGE_MEAS_UPDATE:
				measData = (MeasDisplayData) msg.obj;

				// A stop status is not shown itself: the last real reading stays on screen, and
				// mIsMeasStop keeps the alarm paused in drawCanvas. If no reading came before it,
				// measData becomes null and the empty screen is drawn.
				if ((measData.ierrMain == STATUS_MEAS_STOP)) {
					measData = pre_measData;
					mIsMeasStop = true;
				} else {
					// The first reading after a stop starts a new peak from zero.
					if (mIsMeasStop) {
						mIsMeasStop = false;
						miMaximum = 0;
					}

					// Store measurement results
					pre_measData = measData;

					// Check the max value
					checkMaximum();
				}
				// Both branches redraw at once. pre_measData, set above for non-stop data, is what
				// a later stop message falls back to.
				doDraw();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * True from the first data until MESSAGE_INIT clears it, including while stopped.
	 */
	public static boolean isMeas() {
		return (measData != null);
	}
}
