/*
 * Draws a status strip on a surface: a Bluetooth icon picked from the latest RSSI, a location icon
 * picked from the provider and accuracy, and an indicator that blinks as measurements arrive.
 * Updates come in through static methods, so the strip is driven by whichever instance is stored
 * in surfaceView. sendMeasData and sendLocationData post messages to surfHandler, whose handler
 * stores the payload and calls doDraw, while draw calls doDraw directly. surfHandler exists only
 * after surfaceCreated, so anything sent earlier is dropped. Location and measurement state is
 * static and outlives any one instance.
 */
package com.ralnoto.gasviewer.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.ralnoto.gasviewer.R;
import com.ralnoto.gasviewer.base.BaseSurfaceView;
import com.ralnoto.lmmlib.LMmBT;
import com.ralnoto.lmmlib.data.MeasDisplayData;

public class TopSurfaceView extends BaseSurfaceView {
    private static final String TAG = "TopSurfaceView";
    private static final boolean D = false;
    /**
     * Instance that the static sendMeasData, sendLocationData and draw methods act on; the
     * constructor stores it after loading bitmaps.
     */
    protected static TopSurfaceView surfaceView = null;
    /**
     * Null until the first surfaceCreated; both static senders check it before posting.
     */
    private static surfaceHandler 	surfHandler = null;
    private Bitmap	bmp_blinking		= null;
    private Bitmap	bmp_pairing_1		= null;
    private Bitmap	bmp_pairing_2		= null;
    private Bitmap	bmp_pairing_3		= null;
    private Bitmap	bmp_gps_0		= null;
    private Bitmap	bmp_gps_1		= null;
    private Bitmap	bmp_gps_2		= null;
    private Bitmap	bmp_gps_3		= null;
    /**
     * Icons indexed by level: pairing runs 0 to 2 from weakest to strongest signal; gps uses 0 for
     * network location and 1 to 3 for GPS from coarse to fine accuracy.
     */
    private Bitmap[] bmp_pairing = new Bitmap[3];
    private Bitmap[] bmp_gps = new Bitmap[4];

    /**
     * Latest measurement; drawBlinking shows nothing until this is non-null.
     */
    private static MeasDisplayData measData = null;

    // 描画位置（基準画面上の座標）
    private final static float _LEFT = 30f;
    private final static float _TOP = 0f;
    private final static float BLUETOOTH_LEFT = 30f;
    private final static float BLUETOOTH_TOP = 25f;
    private final static float BLINKING_LEFT = 160f;
    private final static float BLINKING_TOP = 0f;
    private final static float GPS_LEFT = 580f;
    private final static float GPS_TOP = 51f;
    /**
     * Blink phase: a normal redraw draws the indicator when this is true, and flips it either way.
     */
    private boolean bBlinking = false;
    private int iRSSI = -90; // Bluetooth電波強度
    /**
     * Static so sendLocationData can set them before posting; gpsProviderCheck may overwrite them
     * during a redraw.
     */
    private static String mProvider = null;//ロケーションプロバイダ
    private static double dAccuracy = 0;//ロケーション精度
    /**
     * True only for the duration of a redraw caused by MESSAGE_GPS_CHANGE.
     */
    private boolean mIsGpsChange = false;
    /**
     * RSSI bands in dBm: below -80 is weak, -80 up to -70 is medium, and -70 and above is strong.
     */
    private final static int RSSI_1			= -90;
    private final static int RSSI_2			= -80;//-80dbm
    private final static int RSSI_3			= -70;//-70dbm
    /**
     * Accuracy limits in metres for the GPS icon; GPS_LEVEL_1 and GPS_LEVEL_0 are also the
     * accuracies gpsProviderCheck assigns when it switches to GPS or to network.
     */
    private final static float GPS_LEVEL_1 = 30.0F;
    private final static float GPS_LEVEL_2 = 20.0F;
    private final static float GPS_LEVEL_3 = 10.0F;
    private final static float GPS_LEVEL_0 = 31.0F;

    public TopSurfaceView( Context context, AttributeSet attrs ) {
        super(context, attrs);

        init( context );

        // Loads the icons and makes this instance the one the static methods use.
        if( surfaceView == null || bmp_blinking == null ) {
            loadBitmap();
            surfaceView = this;
        }
    }

    /**
     * ビットマップをロードする
     */
    private void loadBitmap() {
        // Icons are decoded from the application context's resources.
        Resources res = TopSurfaceView.this.getContext().getApplicationContext().getResources();
        bmp_blinking = BitmapFactory.decodeResource(res, R.drawable.blinking );
        bmp_pairing_1 = BitmapFactory.decodeResource(res, R.drawable.pairing_1);
        bmp_pairing_2 = BitmapFactory.decodeResource(res, R.drawable.pairing_2);
        bmp_pairing_3 = BitmapFactory.decodeResource(res, R.drawable.pairing_3);
        bmp_gps_0 = BitmapFactory.decodeResource(res, R.drawable.gps_0);
        bmp_gps_1 = BitmapFactory.decodeResource(res, R.drawable.gps_1);
        bmp_gps_2 = BitmapFactory.decodeResource(res, R.drawable.gps_2);
        bmp_gps_3 = BitmapFactory.decodeResource(res, R.drawable.gps_3);

        // Icons are resized only when the base class has a matrix; otherwise they keep their
        // decoded size.
        if( mMatrix != null ) {
            bmp_blinking	= bitmapResize(bmp_blinking);
            bmp_pairing_1 = bitmapResize(bmp_pairing_1);
            bmp_pairing_2 = bitmapResize(bmp_pairing_2);
            bmp_pairing_3 = bitmapResize(bmp_pairing_3);
            bmp_gps_0 = bitmapResize(bmp_gps_0);
            bmp_gps_1 = bitmapResize(bmp_gps_1);
            bmp_gps_2 = bitmapResize(bmp_gps_2);
            bmp_gps_3 = bitmapResize(bmp_gps_3);
        }
        // The arrays are filled after resizing, so lookups return the resized bitmaps.
        bmp_pairing[0] = bmp_pairing_1;
        bmp_pairing[1] = bmp_pairing_2;
        bmp_pairing[2] = bmp_pairing_3;

        bmp_gps[0] = bmp_gps_0;
        bmp_gps[1] = bmp_gps_1;
        bmp_gps[2] = bmp_gps_2;
        bmp_gps[3] = bmp_gps_3;
    }


    /* (非 Javadoc)
     * @see com.ralnoto.gasviewer.base.BaseSurfaceView#surfaceCreated(android.view.SurfaceHolder)
     */
    @Override
    public void surfaceCreated( SurfaceHolder holder ) {
        // A fresh handler replaces the static one each time a surface is created. It is handed to
        // LMmBT, which reports Bluetooth changes as MESSAGE_BLUETOOTH_CHANGE.
        super.surfaceCreated(holder);

        // Handlerの生成
        surfHandler = new surfaceHandler();

        // 外部Handlerをセットする
        LMmBT.setExHandler(surfHandler, MESSAGE_BLUETOOTH_CHANGE);
    }

    /* (非 Javadoc)
     * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
     */
    @Override
    public void surfaceDestroyed( SurfaceHolder holder ) {
        // Clears the location state, so the GPS icon stays hidden until sendLocationData or
        // gpsProviderCheck sets a provider again.
        mProvider = null;
        dAccuracy = 0;
    }

    public static void sendMeasData( MeasDisplayData data ) {
        // surfHandler is set only in surfaceCreated, after a constructor has set surfaceView.
        // MESSAGE_MEAS_UPDATE stores the data and redraws.
        if( surfHandler != null && surfaceView.mHolder != null ) {
            surfHandler.obtainMessage(MESSAGE_MEAS_UPDATE, data).sendToTarget();
        }
    }

    /**
     * for GPS
     */
    public static void sendLocationData( String provider, double daccuracy ) {
        if( surfHandler != null && surfaceView.mHolder != null ) {
            // The statics are written before posting so the handler's redraw reads the new values.
            // MESSAGE_GPS_CHANGE redraws without advancing the blink phase.
            mProvider = provider;
            dAccuracy = daccuracy;//メートル

            surfHandler.obtainMessage(MESSAGE_GPS_CHANGE, null).sendToTarget();
        }
    }

    /* (非 Javadoc)
     * @see com.ralnoto.gasviewer.base.BaseSurfaceView#drawCanvas()
     */
    @Override
    public void drawCanvas() {

        // The blinking indicator is drawn after the icons.
        drawIcon();
        drawBlinking();
    }

    /**
     * Bluetooth、GPS状態表示
     */
    private void drawIcon() {

        // Positions are in reference-screen units, scaled by mSx and mSy into the shared mLeft and
        // mTop fields; for example GPS_LEFT 580 with mSx 1.5 draws at x 870.
        Bitmap bmp = getBluetoothBmp();

        // Bluetoothを表示
        mLeft = BLUETOOTH_LEFT * mSx;
        mTop  = BLUETOOTH_TOP * mSy;
        drawClipImage(bmp, mLeft, mTop);

        // gpsProviderCheck runs first because it can set or clear mProvider from the current
        // system state, and mProvider decides whether the icon is drawn.
        gpsProviderCheck();
        if( mProvider != null && !"".equals( mProvider ) ) {
            // 表示処理
            bmp = getGpsBmp();
            // GPSを表示
            mLeft = GPS_LEFT * mSx;
            mTop  = GPS_TOP * mSy;
            drawClipImage(bmp, mLeft, mTop);
        }
    }

    /**
     * 電波強度に応じたBluetoothアイコンを取得
     * @return Bluetoothアイコン
     */
    private Bitmap getBluetoothBmp() {
        // Picks an index from iRSSI: -85 and the initial -90 give 0, -75 gives 1, and -70 or more
        // gives 2.
        int iType = 0;
        if( iRSSI >= RSSI_2 && iRSSI < RSSI_3 ) {
            iType = 1;
        } else if( iRSSI >= RSSI_3 ) {
            iType = 2;
        }

        return bmp_pairing[iType];
    }


    //ロケーションプロバイダと精度に応じたGPSアイコンを取得
    private Bitmap getGpsBmp() {
        int iType = 0;
        // Accuracy is truncated to whole metres before comparing, so 9.9 becomes 9 and shows Best,
        // while 15.7 becomes 15 and shows Nice; any provider other than network or GPS falls
        // through to index 0.
        int iAccuracy = (int)dAccuracy;//メートル

        if( LocationManager.NETWORK_PROVIDER.equals( mProvider ) ) {

            iType = 0;

        } else if( LocationManager.GPS_PROVIDER.equals( mProvider ) ) {
            iType = 1;//Good
            if( iAccuracy < GPS_LEVEL_3 ) {
                iType = 3;//Best
            } else if( iAccuracy < GPS_LEVEL_2 ) {
                iType = 2;//Nice
            } else {
                iType = 1;//Good
            }
        }

        return bmp_gps[iType];
    }

    //GPS状態チェック
    private void gpsProviderCheck() {
        // Checks which location sources are usable now; network counts only when its provider is
        // enabled and an active network is connected.
        boolean isGps = false;
        boolean isNetwork = false;

        Context appContext = TopSurfaceView.this.getContext().getApplicationContext();

        LocationManager locationManager = (LocationManager)appContext.getSystemService(Context.LOCATION_SERVICE);

        isGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if( locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if( connectivityManager != null )
            {
                NetworkInfo nInfo = connectivityManager.getActiveNetworkInfo();
                if( nInfo != null && nInfo.isConnected() ) {
                    isNetwork = true;
                }
            }
        }


        // The stored provider changes only when exactly one source is usable and the stored one is
        // null or the other source; with both usable it is left as is. Switching to GPS sets
        // accuracy 30, which shows Good, and switching to network sets 31.
        if( isGps || isNetwork ) {
            if( isGps && !isNetwork ) {
                if( mProvider == null || LocationManager.NETWORK_PROVIDER.equals( mProvider ) ) {
                    mProvider = LocationManager.GPS_PROVIDER;
                    dAccuracy = GPS_LEVEL_1;
                }
            } else if( !isGps && isNetwork ) {
                if( mProvider == null || LocationManager.GPS_PROVIDER.equals( mProvider ) ) {
                    mProvider = LocationManager.NETWORK_PROVIDER;
                    dAccuracy = GPS_LEVEL_0;
                }
            }
        } else {//アイコン非表示
            // With no usable source the provider is cleared, so drawIcon hides the location icon.
            mProvider = null;
        }

    }

    /**
     * 点滅アイコンの描画処理
     */
    private void drawBlinking(){
        // Normal redraws alternate: one draws the indicator and clears bBlinking, the next draws
        // nothing and sets it. A GPS redraw keeps the phase and draws the indicator only if the
        // last normal redraw did, so location updates do not disturb the blink.
        if( measData != null ){
            if( !mIsGpsChange ) {
                if ( bBlinking ) {
                    bBlinking = false;
                    mLeft = BLINKING_LEFT * mSx;
                    mTop  = BLINKING_TOP * mSy;
                    // 通知を表示
                    drawClipImage( bmp_blinking, mLeft, mTop );
                } else {
                    bBlinking = true;
                }
            } else {
                if ( !bBlinking) {
                    mLeft = BLINKING_LEFT * mSx;
                    mTop  = BLINKING_TOP * mSy;
                    // 通知を表示
                    drawClipImage( bmp_blinking, mLeft, mTop );
                }
            }
        }
    }

    /**
     * コールバックをもらうハンドラ
     *
     */
    class surfaceHandler extends Handler {
        /**
         * MESSAGE_INIT redraws, MESSAGE_MEAS_UPDATE stores new measurement data and redraws,
         * MESSAGE_BLUETOOTH_CHANGE stores the Bluetooth RSSI and redraws, MESSAGE_GPS_CHANGE is a
         * GPS-only redraw.
         */
        @Override
        public void handleMessage( Message msg ) {

            // 画面が無効の場合は描画しない
            if( mHolder != null  ) {

                switch( msg.what ) {
                    // Graphic
                    case MESSAGE_INIT:
                        doDraw();
                        break;

                    // Bluetooth RSSI from LMmBT.sendExHandler
                    case MESSAGE_BLUETOOTH_CHANGE:
                        // The cast fails unless obj is an Integer, so LMmBT has to send the RSSI
                        // boxed.
                        iRSSI = (Integer)msg.obj;
                        doDraw();
                        break;

                    // 計測データ
                    case MESSAGE_MEAS_UPDATE:
                        // The stored data is static, so later redraws from any instance read it.
                        measData = (MeasDisplayData)msg.obj;
                        doDraw();
                        break;
                    // GPS
                    case MESSAGE_GPS_CHANGE:
                        // The flag is set only around this doDraw, so drawBlinking does not
                        // advance the blink phase for a location update.
                        mIsGpsChange = true;
                        doDraw();
                        mIsGpsChange = false;
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * 描画
     */
    public static void draw(MeasDisplayData meas){
        // Unlike the senders, this stores the data and redraws on the calling thread without going
        // through the handler, and does nothing until a constructor has set surfaceView.
        if( surfaceView != null ){
            measData = meas;
            surfaceView.doDraw();
        }
    }
}
