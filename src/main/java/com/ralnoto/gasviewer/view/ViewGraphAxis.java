/*
 * Draws the Y-axis scale numbers for the graph in a separate view. It shows five values stepping
 * down from the Y scale read from MeasResultManager, then 0, each placed at the same reference
 * heights as the graph's horizontal grid lines. onDraw calls only displayYdivision, which
 * right-aligns each value with drawNumber. Positions use the same 720 by 1280 reference screen
 * scaled by mSx and mSy.
 */
package com.ralnoto.gasviewer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ralnoto.lmmlib.Utility;
import com.ralnoto.lmmlib.data.MeasResultData;
import com.ralnoto.lmmlib.manager.MeasResultManager;

import java.util.ArrayList;

public class ViewGraphAxis extends View {
    private static final String TAG = "ViewGraph";
    private static final boolean D = true;

    protected float mLeft;
    protected float mTop;
    protected float mBottom;
    protected float mRight;
    protected float mH_offset;
    protected float mV_offset;

    private float mfXright;

    protected float mSx;
    protected float mSy;
    protected float mRx;
    protected float mRy;

    private static final float AXIS_OFFSET = 5;

    private static final float YDIVISION_TOP = 20;
    private static final float YDIVISION_LEFT = 120;
    private static final int YDIVISION_NUMS = 5;            // 縦目盛の区切り数
    private static final float YDIVISION_OFFSET = 149.6f;

    private static final float AXIS_TOP = 20;
    private static final float AXIS_LEFT = YDIVISION_LEFT;
    private static final float AXIS_YRIGHT = YDIVISION_LEFT+5;
    private static final float AXIS_YBOTTOM = 768f;
    private static final float AXIS_XRIGHT = 720f;

    private static final float WAVE_DOTS = 600;
    private static final float WAVE_DOTWIDTH = 6f;       // 横目盛間隔

    private static final int _LEFT = 0;
    private static final int _TOP = (int)AXIS_TOP;

    private static final float VERTICAL_SIZE = 1280f;
    private static final float HORIZONTAL_SIZE = 720f;

    private static final float SCALE_TOP_OFFSET = 10f;
    private static final float SCALE_LEFT = 0;
    private static final int SCALE_LENGTH = 5;                              // 縦目盛表示桁数
    private static final int SCALE_FONT_SIZE = 30;                          // 縦目盛表示文字サイズ
    private static final int SCALE_OFFSET = 25;                             // 桁間隔のオフセット

    public final static int MESSAGE_INIT = 1;
    public final static int MESSAGE_DRAW = 2;

    private Paint mPaint_white;
    private Paint mPaint_black;
    private int miYScale;
    private int miMeasCount = 0;     // 計測数
    public final static int WAVE_NUMS = 100;  //波形表示数
    private ArrayList<MeasResultData> mMeasResultList = null;

    public ViewGraphAxis( Context context, AttributeSet attrs ) {
        super( context, attrs );
        init( context );
    }

    public void init(Context context){

        //レイアウトに合わせるための寸法を設定
        float[] scale = Utility.getScale( context, HORIZONTAL_SIZE, VERTICAL_SIZE );
        mSx = scale[0];
        mSy = scale[1];

        mPaint_white = new Paint( Paint.ANTI_ALIAS_FLAG );
        mPaint_white.setColor(Color.WHITE);

        mPaint_black = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint_black.setColor(Color.BLACK);

        mMeasResultList = MeasResultManager.getMeasResultData();
        miMeasCount = mMeasResultList.size();
        miYScale = MeasResultManager.getYScale();

        mfXright = AXIS_XRIGHT;
        if (miMeasCount >= WAVE_NUMS){
            mfXright += WAVE_DOTWIDTH*((miMeasCount-WAVE_NUMS)+1);
        }
    }

    @Override
    protected void onDraw( Canvas canvas ) {
        displayYdivision(canvas);
    }

    /**
     * 軸の表示
     * @param canvas 描画先キャンバス
     */
    private void displayAxis(Canvas canvas){
        mLeft = AXIS_LEFT*mSx ;
        mTop = AXIS_TOP*mSy;
        mRight = AXIS_YRIGHT*mSx;
        mBottom = AXIS_YBOTTOM*mSy;
        canvas.drawRect (mLeft,mTop,mRight,mBottom,mPaint_white);
    }

    /**
     * 縦目盛の表示
     * @param canvas 描画先キャンバス
     */
    private void displayYdivision( Canvas canvas ) {
        // Integer step: a scale of 1000 gives labels 1000, 800, 600, 400 and 200; a scale of 1003
        // still gives step 200, with labels 1003, 803, 603, 403 and 203.
        int offset_scale = miYScale/YDIVISION_NUMS ;
        // Numbers start at the left edge; drawNumber shifts shorter ones right.
        float strleft = SCALE_LEFT*mSx;

        // 縦軸設定値表示
        mV_offset = YDIVISION_OFFSET*mSy;
        mLeft = YDIVISION_LEFT*mSx;
        mRight = mfXright*mSx;
        mTop = YDIVISION_TOP*mSy;
        mPaint_white.setTextSize(SCALE_FONT_SIZE*mSx);
        for(int i=0;i<YDIVISION_NUMS;i++ ) {
            int iscale = miYScale - offset_scale*i;
            // The text baseline sits 10 units below each grid line.
            float strtop = mTop+SCALE_TOP_OFFSET*mSy;
            drawNumber( canvas, iscale, strleft, strtop, mPaint_white, SCALE_LENGTH, SCALE_OFFSET*mSx);
            mBottom = mTop + 1*mSy;
            mTop += mV_offset;
        }

        // 最下段の0
        int iscale = 0;
        // After five steps mTop is 20 + 5 × 149.6 = 768, the X axis height, so 0 labels the
        // bottom.
        float strtop = mTop+SCALE_TOP_OFFSET*mSy;
        drawNumber( canvas, iscale, strleft, strtop, mPaint_white, SCALE_LENGTH, SCALE_OFFSET*mSx);
    }

    /**
     * 数値を桁数に合わせて右寄せで表示
     * @param canvas 描画先キャンバス
     * @param value 表示する値
     * @param left 左端位置
     * @param top 表示位置
     * @param spaint 描画に使うPaint
     * @param length 表示桁数
     * @param offset 1桁あたりのオフセット
     */
    public void drawNumber(Canvas canvas, int value, float left, float top, Paint spaint, int length, float offset ) {

        // With length 5 and offset 25*mSx, a 3-digit value shifts right 2 × 22.5 = 45 units, and
        // 1,000 counts as 4 digits and shifts 25 units, each times mSx.
        String sVal = String.format( "%1$,d", value );
        int slength = sVal.length();
        //カンマ分を桁数から除く
        if( slength > 3 ){
            slength--;
        }

        // A gap of one digit uses the full offset, while larger gaps shrink the per-digit step, so
        // "0" at length 5 shifts 4 × 0.78 × 25 = 78 units.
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
