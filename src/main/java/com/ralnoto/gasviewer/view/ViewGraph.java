/*
 * Draws a bar graph of the stored measurement results on a canvas that widens as results grow. It
 * shows white axes, one bar per result coloured by its error and alarm flags, time labels with
 * vertical grid lines every 60 results, and five horizontal grid lines. init reads the list, its
 * size and the Y scale from MeasResultManager once. The X axis length and the view width are
 * derived from that size, and onMeasure reports that width. All positions are laid out on a 720 by
 * 1280 reference screen and multiplied by mSx and mSy from Utility.getScale, and every drawing
 * step reuses mLeft, mTop, mRight and mBottom as scratch coordinates.
 */
package com.ralnoto.gasviewer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.ralnoto.lmmlib.Utility;
import com.ralnoto.lmmlib.data.MeasResultData;
import com.ralnoto.lmmlib.manager.MeasResultManager;

import java.util.ArrayList;

/**
 * 波形表示/ 横軸・縦軸
 *
 */


public class ViewGraph extends View {
    private static final String TAG = "ViewGraph";

    private static final boolean D = true;

    protected float mLeft;
    protected float mTop;
    protected float mBottom;
    protected float mRight;
    protected float mH_offset;
    protected float mV_offset;

    /**
     * Right end of the X axis in reference units: 720 for fewer than 100 results, otherwise 720
     * plus 6 for each result from the 100th on; 150 results give 720 + 6*51 = 1026.
     */
    private float mfXright;
    /**
     * Reference pixels per measurement unit over the 748-unit plot height; a Y scale of 1000 gives
     * 0.748.
     */
    private float mfYrange;

    protected float mSx;
    protected float mSy;
    protected float mRx;
    protected float mRy;

    private static final float AXIS_OFFSET = 5;

    private static final float YDIVISION_TOP = 20;
    private static final float YDIVISION_LEFT = 120;
    private static final int YDIVISION_NUMS = 5;
    /**
     * This is 748 divided by 5, so the five lines sit at 20, 169.6, 319.2, 468.8 and 618.4, and
     * the X axis covers 768.
     */
    private static final float YDIVISION_OFFSET = 149.6f;

    private static final float AXIS_TOP = 20;
    private static final float AXIS_BOTTOM = AXIS_TOP + 5;
    private static final float AXIS_LEFT = YDIVISION_LEFT;
    private static final float AXIS_YRIGHT = YDIVISION_LEFT+5;
    private static final float AXIS_YBOTTOM = 768f;
    private static final float AXIS_XRIGHT = 720f;
    private static final float AXIS_XTOP = AXIS_YBOTTOM;
    private static final float AXIS_XBOTTOM = AXIS_XTOP + 5;

    private static final float XDIVISION_TOP = AXIS_TOP;
    private static final float XDIVISION_BOTTOM = AXIS_YBOTTOM;
    private static final float XDIVISION_LEFT = YDIVISION_LEFT  + AXIS_OFFSET;
    /**
     * Number of results between time labels; with 6-unit bars that is 360 reference units.
     */
    private static final long XDIVISION_NUMS = 60;//横目盛間隔

    private static final float WAVE_DOTS = 600;
    private static final float WAVE_DOTWIDTH = 6f;
    private static final float WAVE_TOP = AXIS_TOP+5;
    private static final float WAVE_LEFT = 126f;
    private static final float WAVE_BOTTOM = AXIS_YBOTTOM;

    private static final int _LEFT = 0;
    private static final int _TOP = (int)AXIS_TOP;

    private static final float VERTICAL_SIZE = 1280f;
    private static final float HORIZONTAL_SIZE = 720f;
    /**
     * 773 plus 127 units for the time labels below the X axis, 900 in all.
     */
    private static final float GRAPH_HEIGHT = AXIS_XBOTTOM + 127;
    private static final float GRAPH_WIDTH = AXIS_XRIGHT;

    private static final float SCALE_TOP_OFFSET = 10f;
    private static final float SCALE_LEFT = 0;
    private static final int SCALE_LENGTH = 5;
    private static final int SCALE_FONT_SIZE = 30;
    private static final int SCALE_OFFSET = 25;

    private static final float TIME_LEFT_OFFSET = WAVE_DOTWIDTH*10;
    private static final float TIME_BOTTOM_OFFSET = 40f;
    private static final int TIME_FONT_SIZE = SCALE_FONT_SIZE;

    private static int iCount = 0;

    public final static int MESSAGE_INIT = 1;
    public final static int MESSAGE_DRAW = 2;

    private int mWidth;
    private int mHeight;

    private Paint mPaint_white;
    private Paint mPaint_black;
    private Paint mPaint_blue;
    private Paint mPaint_yellow;
    private Paint mPaint_red;
    private Paint mTpaint;
    private int miYScale;
    private int miMeasCount = 0;
    public final static int WAVE_NUMS = 100;
    private ArrayList<MeasResultData> mMeasResultList = null;

    public ViewGraph( Context context, AttributeSet attrs ) {
        super( context, attrs );
        init( context );
    }
    public void init(Context context){
        //レイアウトに合わせるための寸法を設定
        float[] scale = Utility.getScale( context, HORIZONTAL_SIZE, VERTICAL_SIZE );
        mSx = scale[0];
        mSy = scale[1];

        // Default size; reSizeWidth may widen it.
        mWidth = (int)(GRAPH_WIDTH * mSx);
        mHeight = (int)(GRAPH_HEIGHT * mSy);

        mPaint_white = new Paint( Paint.ANTI_ALIAS_FLAG );
        mPaint_white.setColor(Color.WHITE);

        mPaint_black = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint_black.setColor(Color.BLACK);

        mPaint_blue = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint_blue.setColor(Color.CYAN);

        mPaint_yellow = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint_yellow.setColor(Color.YELLOW);

        mPaint_red = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint_red.setColor(Color.RED);

        mMeasResultList = MeasResultManager.getMeasResultData();
        miMeasCount = mMeasResultList.size();
        miYScale = MeasResultManager.getYScale();
        // The division is done in float, so a Y scale of 0 yields Infinity rather than throwing.
        mfYrange = (AXIS_YBOTTOM-AXIS_TOP)/miYScale;

        mfXright = AXIS_XRIGHT;
        if (miMeasCount >= WAVE_NUMS){
            mfXright += WAVE_DOTWIDTH*((miMeasCount-WAVE_NUMS)+1);
        }

        reSizeWidth();
    }

    //計測数が90件を超えると横軸スクロールするようにwidthサイズを変更（拡張）する
    private void reSizeWidth(){
        // Beyond 90 results the width becomes the axis end plus 10 bar widths: 95 results give
        // 780*mSx, and 150 results give (1026 + 60)*mSx.
        if (miMeasCount > WAVE_NUMS-10){
            int ioffsetcount = 10;
            mWidth = (int)((mfXright + WAVE_DOTWIDTH*ioffsetcount)*mSx);
        }
    }

    /*
     * 画面パーツサイズ算出
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured size ignores the parent's specs and is always mWidth by mHeight, and layout
        // pins the view at the origin.
        setMeasuredDimension( mWidth, mHeight );
        layout( 0, 0, mWidth, mHeight );
    }

    /*
     * 画面描画を行う
     * @param canvas 描画先キャンバス
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw( Canvas canvas ) {
        // Horizontal grid lines are drawn last, so they appear over the bars.
        displayAxis(canvas);
        displayWave(canvas);
        displayXdivision(canvas);
        displayYdivision(canvas);
    }

    private void displayAxis(Canvas canvas){
        //AXIS Y
        mLeft = AXIS_LEFT*mSx ;
        mTop = AXIS_TOP*mSy;
        mRight = AXIS_YRIGHT*mSx;
        mBottom = AXIS_YBOTTOM*mSy;
        canvas.drawRect (mLeft,mTop,mRight,mBottom,mPaint_white);

        //AXIS X
        mRight = mfXright*mSx;
        mTop = AXIS_XTOP*mSy;
        mBottom = AXIS_XBOTTOM*mSy;
        canvas.drawRect (mLeft,mTop,mRight,mBottom,mPaint_white);

        //WAVE_NUMS件以下の場合、右端の縦線追加
        if (miMeasCount <= WAVE_NUMS){
            // With up to 100 results, a 1-unit line closes the right end of the plot area.
            mLeft = mRight-1*mSx;
            mTop = AXIS_TOP*mSy;
            mBottom = AXIS_YBOTTOM*mSy;
            canvas.drawRect (mLeft,mTop,mRight,mBottom,mPaint_white);
        }
    }

    private void displayWave(Canvas canvas) {
        float meas;
        // Bars start at x 126, just right of the Y axis, and sit 6 units wide side by side in list
        // order.
        mLeft = WAVE_LEFT*mSx;
        mTop = WAVE_TOP*mSy;
        mH_offset = WAVE_DOTWIDTH*mSx;
        mV_offset = mfYrange*mSy;

        for (MeasResultData measData : mMeasResultList) {

            mTpaint = mPaint_blue;
            meas = measData.iMeas_value;
            // An error code of 5 or more takes precedence over an alarm: yellow first, then red,
            // otherwise cyan.
            if (measData.iErr >= 5) {
                mTpaint = mPaint_yellow;
            }else if (measData.isAlarm) {
                mTpaint = mPaint_red;
            }
            mRight = mLeft + mH_offset;
            // This simplifies to 768 minus mfYrange times the value; with mfYrange 0.748 a value
            // of 500 tops out at 394, and a value above the Y scale rises past the top of the
            // axis.
            mTop = (AXIS_TOP+(WAVE_BOTTOM-AXIS_TOP)-mfYrange*meas)*mSy;
            mBottom = WAVE_BOTTOM*mSy;
            canvas.drawRect (mLeft, mTop, mRight, mBottom, mTpaint);
            mLeft += mH_offset;
        }
    }

    private void displayXdivision(Canvas canvas) {
        // Labels the first result and every 60th result, with a vertical line at each 60th. The
        // last result is labelled only when the count is a multiple of 60 or leaves more than 20
        // after the last 60th, so a final label within 20 bars of the previous one is skipped.
        mH_offset = WAVE_DOTWIDTH*mSx;
        mLeft = XDIVISION_LEFT*mSx;
        mTop = YDIVISION_TOP*mSy;
        mBottom = AXIS_YBOTTOM*mSy;
        mPaint_white.setTextSize(SCALE_FONT_SIZE*mSx);
        long i = 0;
        for (MeasResultData measdata : mMeasResultList) {
            // Text starts 60 units left of the bar and 40 units below the X axis.
            float tm_left = mLeft - TIME_LEFT_OFFSET*mSx;
            float tm_top = mBottom + TIME_BOTTOM_OFFSET*mSy;
            if (i == 0){
                String strdate = Utility.graphDateToString(measdata.date);
                canvas.drawText(strdate, tm_left, tm_top, mPaint_white);

            }else if ((i+1) == miMeasCount ){
                if ((miMeasCount % XDIVISION_NUMS) == 0 || (miMeasCount % XDIVISION_NUMS) > 20){
                    String strdate = Utility.graphDateToString(measdata.date);
                    canvas.drawText(strdate, tm_left, tm_top, mPaint_white);
                }
            }else if (((i+1)%XDIVISION_NUMS) == 0) {
                String strdate = Utility.graphDateToString(measdata.date);
                canvas.drawText(strdate, tm_left, tm_top, mPaint_white);

                mRight = mLeft + 1*mSy;
                canvas.drawRect (mLeft,mTop,mRight,mBottom,mPaint_white);
            }
            mLeft += mH_offset;
            i++;
         }
        if (D) Log.d(TAG, "displayXdivision() end");

    }

    private void displayYdivision(Canvas canvas){
        // Horizontal lines are 1 unit tall and run from the Y axis to the end of the X axis.
        mV_offset = YDIVISION_OFFSET*mSy;
        mLeft = YDIVISION_LEFT*mSx;
        mRight = mfXright*mSx;
        mTop = YDIVISION_TOP*mSy;
        mPaint_white.setTextSize(SCALE_FONT_SIZE*mSx);
        for(int i=0;i<YDIVISION_NUMS;i++ ){
            mBottom = mTop + 1*mSy;
            canvas.drawRect (mLeft,mTop,mRight,mBottom,mPaint_white);
            mTop += mV_offset;
        }

    }

    public void drawNumber( Canvas canvas, int value, float left, float top, Paint spaint, int length, float offset ) {

        // Right-aligns value in length digit slots; a formatted string longer than 3 characters is
        // taken to hold one grouping separator. For length 5, 500 has 3 digits, so dlen is 2 and
        // left moves 2 × 0.9 × offset, while 1,000 counts as 4 digits and moves one full offset.
        String sVal = String.format( "%1$,d", value );
        int slength = sVal.length();
        //カンマ分を桁数から除く
        if( slength > 3 ){
            slength--;
        }

        if( slength < length ) {
            int dlen = length - slength;
            if( dlen == 2 ) {
                offset *= 0.9f;
            } else if( dlen == 3 ) {
                offset *= 0.8f;
            } else if( dlen == 4 ) {
                offset *= 0.78f;
            }
            left += dlen * offset;
        }

        canvas.drawText( sVal, left, top, spaint );
    }

}
