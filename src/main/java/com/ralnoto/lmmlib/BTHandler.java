package com.ralnoto.lmmlib;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ralnoto.lmmlib.data.MeasDisplayData;
import com.ralnoto.lmmlib.manager.MeasDataManager;

// 
// Functions for Bluetooth(Handler)
// 
public class BTHandler extends Handler {
    private static final String TAG = "BTHandler";
    private static final boolean D = true;
    
    // Message types sent from the BluetoothService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_DEVICE_NAME = 2;
    public static final int MESSAGE_ETCVER = 3;
    public static final int MESSAGE_CMNALL = 4;
    public static final int MESSAGE_ETCFWD = 5;
    public static final int MESSAGE_READ = 6;
    public static final int MESSAGE_WRITE = 7;
    public static final int MESSAGE_TIMEOUT = 8;
    public static final int MESSAGE_TIMERRESTART = 9;
    public static final int MESSAGE_TIMERSTOP = 10;
    public static final int MESSAGE_TOAST = 11;
    public static final int MESSAGE_MEAS_START = 12;
    public static final int MESSAGE_MEAS_STOP = 13;
    
    // Key names received from the BluetoothService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
    
    private static final String STX = "\u0002"; // Start-of-Text
    private static final String ETX = "\u0003"; // End-of-Text
    private static final String ACK = "\u0006"; // Acknowledge
    private static final String NAK = "\u0015"; // Negative Acknowledge
    
    private static final int MAX_RETRY = 3;
    private static final int RES_TIMEOUT = 3000;
    private static final int ACK_TIMEOUT = 3000;
    private static final int TIMEOUT_INTERVAL = 100;

    //
    // 送信コマンド
    //
    private static final String CMN_ALL = "CMN:ALL ?;";
    private static final String ETC_VER = "ETC:VER ?;";
    private static final String ETC_FWD = "ETC:FWD ?;";
    
    //
    // 送信処理種別
    //
    private static final int TX_NONE = 0;
    private static final int TX_ACK = 1;  // ACK送信
    private static final int TX_NAK = 2;  // NAK送信
    private static final int TX_TEXT = 3; // STXを検出
    private static final int TX_NEXT = 4; // 次ステージへ
    
    //
    // 受信処理種別
    //
    private static final int RX_NONE = 0;
    private static final int RX_ACK = 1;  // ACK受信
    private static final int RX_NAK = 2;  // NAK受信
    private static final int RX_IGNORE= 3;  // 無視
    private static final int RX_OK_TEXT = 4;  // テキスト受信正常
    private static final int RX_BAD_TEXT = 5;  // テキスト受信異常
    
    private static final int MEAS_INTERVAL = 500;
    
    private static BTHandler btHandler;
    private static Context mContext = null;
    private static Context mAppContext = null;
    private static BluetoothService mBTService = null;
    private static Handler mHandler = null;
    private static Handler exHandler = null;
    private static int exMsg =  0;
    
    private boolean bNegoFlg = false;
    private int iRetryCounter = 0;
    private boolean bTimerRequest = false;
    private boolean isDisconnected;
    
    private long lTimer = 0;
    private long lPreTime = 0;
    private long lCurTime = 0;

    private long lstartTime = 0;
    private long lendTime = 0;
    
    private static final long GC_COUNTER = 28800L;
    
    private String QueryCommand = null;
    private String ResponseData = null;
    
    private String mConnectedDeviceName = null;
    private StringBuffer  mStrBuffer = new StringBuffer(256);
    private StringBuffer mWriteBuffer = new StringBuffer(1024);
    private StringBuffer  mReadBuffer = new StringBuffer(1024);
    private char[] mCharBuffer = new char[1024];
    
    private ProgressDialog progressDialog = null;
    
    public static void SetInit(Context context, BluetoothService BSrv) {
        mContext = context;
        mAppContext = context.getApplicationContext();
        mBTService = BSrv;
    }
    
    @Override
    public void handleMessage(Message msg) {
        btHandler = this;
        
        switch (msg.what) {
        case MESSAGE_STATE_CHANGE:
            if(D)
                Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
            switch (msg.arg1) {
            case BluetoothService.STATE_CONNECTING:
                progressDialog = Utility.showProgressDialog(mContext, "Connecting now\n"
                        + "Pleas wait ...");
                progressDialog.show();
                break;
            case BluetoothService.STATE_CONNECTED:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                isDisconnected = false;
                BTHandler.sendMainHandler(BluetoothService.STATE_CONNECTED);
                break;
            case BluetoothService.STATE_DISCONNECTED:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                isDisconnected = true;
                MeasDataManager.setMeas(false);
                BTHandler.sendMainHandler(BluetoothService.STATE_DISCONNECTED);
                break;
            }
            break;
        case MESSAGE_WRITE:
            if (D)
                Log.d(TAG, "MESSAGE_WRITE:");
            int txLength = msg.arg1;
            if (txLength <= 1024) {
                byte[] writeBuf = (byte[]) msg.obj;
                for(int ii = 0; ii< txLength; ii++)
                    mCharBuffer[ii] = (char)writeBuf[ii];
                mWriteBuffer.setLength(0);
                mWriteBuffer.append(mCharBuffer, 0, txLength);
                int txRs = TxDataCheck(mWriteBuffer.substring(0));
                if(txRs == TX_NEXT) {
                    Message newMsg = new Message();
                    if(bNegoFlg == false) {
                        newMsg.what = MESSAGE_CMNALL;
                        sendMessageDelayed(newMsg, MEAS_INTERVAL);
                    } else {
                        newMsg.what = MESSAGE_ETCFWD;
                        sendMessageDelayed(newMsg, getIntervalTimer());
                    }
                } else if(txRs == TX_TEXT) {
                    Message newMsg = new Message();
                    newMsg.what = MESSAGE_TIMEOUT;
                    sendMessageDelayed(newMsg, TIMEOUT_INTERVAL);
                }
                mWriteBuffer.setLength(0);
            }
            break;
        case MESSAGE_READ:
            ResetTimer();
            removeMessages(MESSAGE_TIMEOUT);
            if (D)
                Log.d(TAG, "MESSAGE_READ:");
            int rxLength = msg.arg1;
            if (rxLength <= 1024) {
                byte[] readBuf = (byte[]) msg.obj;
                for(int ii = 0; ii< rxLength; ii++)
                    mCharBuffer[ii] = (char)readBuf[ii];
                mReadBuffer.setLength(0);
                mReadBuffer.append(mCharBuffer, 0, rxLength);
                if(RxDataCheck(mReadBuffer.substring(0)) == RX_ACK) {
                    Message newMsg = new Message();
                    newMsg.what = MESSAGE_TIMEOUT;
                    sendMessageDelayed(newMsg, TIMEOUT_INTERVAL);
                }
                mReadBuffer.setLength(0);
            }
            break;
        case MESSAGE_DEVICE_NAME:
            // save the connected device's name
            mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
            Toast.makeText(mAppContext, "Connected to "
                           + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
            break;
        case MESSAGE_TOAST:
            Toast.makeText(mAppContext, msg.getData().getString(TOAST),
                           Toast.LENGTH_SHORT).show();
            break;
            
        case MESSAGE_TIMEOUT:
            if (bTimerRequest == true) {
                if (TimerOutCheck() == true) {
                    Log.e(TAG, "MESSAGE_TIMEOUT:");
                    if(isDisconnected == true) {
                        isDisconnected = false;
                        mBTService.stop();
                    } else {
                        if (iRetryCounter < MAX_RETRY) {
                            if (bNegoFlg == false) {
                                // Negotiation: ask the pending query again
                                sendMessage(makeSendMessage(QueryCommand));
                            } else {
                                Message newMsg = new Message();
                                newMsg.what = MESSAGE_ETCFWD;
                                sendMessageDelayed(newMsg, 0);
                            }
                            iRetryCounter++;
                        } else {
                            mBTService.stop();
                        }
                    }
                } else {
                    Message newMsg = new Message();
                    newMsg.what = MESSAGE_TIMEOUT;
                    sendMessageDelayed(newMsg, TIMEOUT_INTERVAL);
                }
            }
            break;
        case MESSAGE_TIMERRESTART:
            if (D)
                Log.d(TAG, "MESSAGE_TIMERRESTART:");
            SetTimer((int) lTimer);
            removeMessages(MESSAGE_TIMEOUT);
            Message newMsg = new Message();
            newMsg.what = MESSAGE_TIMEOUT;
            sendMessageDelayed(newMsg, TIMEOUT_INTERVAL);
            break;
        case MESSAGE_ETCVER:
            Init();
            sendMessage(makeSendMessage(ETC_VER));
            if (D)
                Log.d(TAG, "MESSAGE_ETCVER:");
            break;
            
        case MESSAGE_CMNALL:
            sendMessage(makeSendMessage(CMN_ALL));
            if (D)
                Log.d(TAG, "MESSAGE_CMNALL:");
            break;
            
        case MESSAGE_ETCFWD:
            startIntervalTimer();
            sendMessage(makeSendMessage(ETC_FWD));
            if (D)
                Log.d(TAG, "MESSAGE_ETCFWD:");
            break;
        }
    }
    
    // 
    // Start negotiation
    // 
    public static void sendNegoCommand() {
        if (btHandler != null) {
            Message newMsg = new Message();
            newMsg.what = MESSAGE_ETCVER;
            btHandler.sendMessageDelayed(newMsg, MEAS_INTERVAL);
        }
    }
    
    // 
    // Initialization processing
    // 
    private void Init() {
        bNegoFlg = false;
        iRetryCounter = 0;
        ResetTimer();
        MeasDataManager.init();
    }
    
    // 
    // DataCheck during transmission.
    // 
    // Parameter Name : txData String
    // Transmission data
    // 
    private int TxDataCheck(String txData) {
        int rs;
        // Sending data check
        rs = getTxData(txData);
        switch (rs) {
        case TX_ACK:
            // ACK: next state
            rs = TX_NEXT;
            break;
        case TX_NAK:
            // NAK
            break;
        case TX_TEXT:
            // Starting timer
            SetTimer(RES_TIMEOUT);
            break;
        }
        return (rs);
    }
    
    // 
    // Sending data check
    // 
    // @param txData
    // Transmission data
    // 
    private int getTxData(String txData) {
        int rs = TX_NONE;
        if (ACK.equals(txData.substring(0, 1))) {
            rs = TX_ACK;
        } else if (NAK.equals(txData.substring(0, 1))) {
            rs = TX_NAK;
        } else if (STX.equals(txData.substring(0, 1))) {
            rs = TX_TEXT;
        }
        return (rs);
    }
    
    // 
    // Receiving data check
    // 
    // @param rxData
    // @see #getRxData(String)
    private int RxDataCheck(String rxData) {
        int rs;
        // Check received data
        rs = getRxData(rxData);
        switch (rs) {
        case RX_ACK:
            // ACK受信
            iRetryCounter = 0;
            // タイマスタート
            SetTimer(ACK_TIMEOUT);
            break;
        case RX_NAK:
            // NAK再送
            if (iRetryCounter < MAX_RETRY) {
                sendMessage(makeSendMessage(QueryCommand));
                iRetryCounter++;
            } else {
                Log.e(TAG, "Rx NAK");
                mBTService.stop();
            }
            break;
            
        case RX_OK_TEXT:
            // 次コマンド
            QueryCommand = null;
            break;
            
        case RX_BAD_TEXT:
            break;
            
        case RX_IGNORE:
            break;
        }
        return (rs);
    }
    
    // 
    // Receiving data check
    // 
    // Parameter Name : rxData String
    // Received data
    private int getRxData(String rxData) {
        int rs = RX_NONE;
        int iBccOffset = 0;
        int iEtxOffset = 0;
        int iStxOffset = 0;
        char bcc;
        String bccString = null;
        try {
            int irxCount = rxData.length();
            // ACK/NAK?
            if (ACK.equals(rxData.substring(0, 1))) {
                rs = RX_ACK;
            } else if (NAK.equals(rxData.substring(0, 1))) {
                return RX_NAK;
            }
            if (irxCount == 1) {
                return rs;
            }
            if (irxCount < 13)
                return RX_IGNORE;
            
            // STX?
            iStxOffset = rxData.indexOf(STX);
            if (iStxOffset == -1) {
                return RX_IGNORE;
            }
            // ETX
            iEtxOffset = rxData.indexOf(ETX);
            if (D) {
                Log.d(TAG, "irxCount = " + irxCount);
                Log.d(TAG, "iEtxOffset = " + iEtxOffset);
            }
            if (iEtxOffset == -1) {
                return RX_IGNORE;
            }
            // BCC Caluc
            iBccOffset = iEtxOffset + 1;
            bccString = rxData.substring(iStxOffset, iBccOffset);
            bcc = calcBCC(bccString);
            if (bcc == rxData.charAt(iBccOffset)) {
                // ACK Send
                sendMessage(ACK);
                ResponseData = rxData.substring(iStxOffset + 1, iEtxOffset);
                analyzeResponse();
                ResponseData = null;
                rs = RX_OK_TEXT;
            } else {
                // NAK Send
                sendMessage(NAK);
                rs = RX_BAD_TEXT;
            }
        } catch (Exception e) {
            Log.e(TAG, "getRxData", e);
            rs = RX_IGNORE;
        }
        return (rs);
    }
    
    // 
    // Send a message
    // 
    // @param message A message to be stored
    // 
    private void sendMessage(String message) {
        // Check that we're actually connected before trying anything
        if (mBTService.getState() != BluetoothService.STATE_CONNECTED) {
            Toast.makeText(mAppContext, "You are not connected to a device",
                           Toast.LENGTH_SHORT).show();
            return;
        }
        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothService to write
            byte[] send = message.getBytes();
            mBTService.write(send);
        }
    }
    
    // 
    // Create a sending message
    // 
    // @param data A message to be stored
    // 
    private String makeSendMessage(String data) {
        QueryCommand = data;
        mStrBuffer.setLength(0);
        mStrBuffer.append(STX);
        mStrBuffer.append(data);
        mStrBuffer.append(ETX);
        mStrBuffer.append(calcBCC(mStrBuffer.substring(0)));
        return mStrBuffer.substring(0);
    }
    
    // 
    // Calculate BCC from requested data (XOR of all bytes after the first)
    // 
    private char calcBCC(String data) {
        byte[] byteData = data.getBytes();
        int bytesize = data.getBytes().length;
        char bcc = 0x00;
        for (int i = 1; i < bytesize; i++) {
            bcc = (char) (bcc ^ byteData[i]);
        }
        return bcc;
    }
    
    // 
    // Timer set
    // 
    // @param timeval time value
    // 
    private void SetTimer(int timeval) {
        bTimerRequest = true;
        lTimer = timeval;
        lPreTime = System.currentTimeMillis();
    }
    
    // 
    // Timer reset
    // 
    private void ResetTimer() {
        if (bTimerRequest == true) {
            bTimerRequest = false;
            lTimer = 0;
            lPreTime = 0;
            lCurTime = 0;
        }
    }
    
    // 
    // Timer timeout check
    // 
    private boolean TimerOutCheck() {
        boolean bRet = false;
        if (bTimerRequest == false) {
            return bRet;
        }
        lCurTime = System.currentTimeMillis();
        long tmpTime = lCurTime - lPreTime;
        if (tmpTime > lTimer) {
            bRet = true;
        }
        return bRet;
    }
    
    // 
    // Start measuring time
    // 
    private void startIntervalTimer() {
        lstartTime = System.currentTimeMillis();
    }
    
    // 
    // Remaining time of the measurement interval (never negative)
    // 
    private int getIntervalTimer() {
        long ltimer = MEAS_INTERVAL;
        lendTime = System.currentTimeMillis();
        ltimer -= lendTime - lstartTime;
        if (ltimer < 0)
            ltimer = 0;
        return (int) ltimer;
    }
    
    // 
    // Received data analysis
    // 
    private void analyzeResponse() {
        int iCount = ResponseData.length();
        String strHeader = ResponseData.substring(0, 8);
        String strData = ResponseData.substring(8, iCount);
        if (bNegoFlg == false) {
            if (strHeader.equals("ETC:VER ")) {
                String[] dataArray = strData.split(";", 0);
                MeasDataManager.setVersion(dataArray);
                dataArray = null;
            } else if (strHeader.equals("CMN:LNG ")) {
                String[] dataArray = strData.split(";", 0);
                MeasDataManager.setData(dataArray);
                dataArray = null;
                bNegoFlg = true;
                startIntervalTimer();
            }
        } else {
            if (strHeader.equals("ETC:FWD ")) {
                String[] dataArray = strData.split(";", 0);
                boolean isPreMeas = MeasDataManager.getMeas();
                MeasDataManager.add(dataArray);
                dataArray = null;
                boolean isCurMeas = MeasDataManager.getMeas();
                if (isPreMeas != isCurMeas) {
                    int msg = MESSAGE_MEAS_START;
                    if (isCurMeas == false) {
                        msg = MESSAGE_MEAS_STOP;
                        MeasDataManager.setSaved(false);
                    }
                    BTHandler.sendMainHandler(msg);
                }
                MeasDataManager.saveStorage(mAppContext);
                BTHandler.sendExHandler();
            }
        }
    }
    
    // 
    // Set GUI handler.
    // 
    // @param handler Communication target Handler
    // 
    public static void setMainHandler(Handler handler) {
        BTHandler.mHandler = handler;
    }
    
    // 
    // Send a message to GUI handler.
    // 
    // @param Msg Target message
    // 
    public static void sendMainHandler(int Msg) {
        if (BTHandler.mHandler != null) {
            BTHandler.mHandler.obtainMessage(Msg, Integer.valueOf(0)).sendToTarget();
        }
    }
    
    public static void setExHandler(Handler handler, int msg) {
        BTHandler.exHandler = handler;
        BTHandler.exMsg = msg;
    }

    public static void sendExHandler() {
        if (BTHandler.exHandler != null) {
            MeasDisplayData data = MeasDataManager.getMeasDisplayData();
            BTHandler.exHandler.obtainMessage(BTHandler.exMsg, data).sendToTarget();
        }
    }
}
