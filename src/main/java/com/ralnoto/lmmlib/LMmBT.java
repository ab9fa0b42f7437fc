package com.ralnoto.lmmlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

// 
// A control class for Bluetooth connection
// 
public class LMmBT {
    private static final String TAG = "LMmBT";
    
    public static void stopBluetoothService() {
        if(mBTService != null)
            mBTService.stop();
    }
    
    public static void setExHandler(Handler handler, int msg) {
        exHandler = handler;
        exMsg = msg;
    }
    
    public static void sendExHandler(int rssi) {
        if (exHandler != null) {
        	// The RSSI travels as a boxed Integer in obj, under the code given to setExHandler.
        	exHandler.obtainMessage(exMsg, Integer.valueOf(rssi)).sendToTarget();
        }
    }
    
    private static BluetoothAdapter mBluetoothAdapter = null;
    private static BluetoothService mBTService = null;
    private static final String key_connect_addr = "connect_addr";
    /**
     * Created once when the class loads, so it takes the Looper of the thread that loads the
     * class. Every BluetoothService built by connectDevice reports to this same instance.
     */
    private static final BTHandler mHandler = new BTHandler();
    private static Handler exHandler = null;
    private static int exMsg =  0;
    
    // 
    // Check that Bluetooth is available
    // 
    // @param context Context on the Android OS
    // 
    public static boolean checkBluetooth(Context context) {
        boolean bRet = false;
        if(context == null) {
            Log.d(TAG, "checkBluetooth():Context is null!");
        } else {
            // Retrieve a reference to the local Bluetooth adapter
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            
            // Is Bluetooth supported on this device?
            if(mBluetoothAdapter == null) {
                Toast.makeText(context, "Bluetooth is not available",Toast.LENGTH_LONG).show();
            } else {
                bRet = true;
            }
        }
        return bRet;
    }
    
    public static final String TOAST = "toast";
    public static final int REQUEST_CONNECT_DEVICE_INSECURE = 1;
    public static final int REQUEST_ENABLE_BT = 2;
    
    // 
    // Establish connection with other divice
    // 
    // @param context Context on the Android OS
    // @param address Bluetooth address of the device
    // @param secure  Secure connection or not
    // 
    public static void connectDevice(Context context, String address, boolean secure) {
        // Restart the BluetoothService
        if(mBTService != null) {
            // Stop the old service before replacing it, so only one service posts to the shared
            // handler.
            mBTService.stop();
            mBTService = null;
        }
        mBTService = new BluetoothService(context, mHandler);
        // Run before start and connect so BTHandler already holds the new service and context when
        // the first state change arrives.
        BTHandler.SetInit(context, mBTService);
        mBTService.start();
        // Get the BluetoothDevice object
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // Attempt to connect to the device
        mBTService.connect(device, secure);
        
        // Remember the address of the last connected device
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Write only when the address changed; commit() writes synchronously.
        if(address.equals(pref.getString(key_connect_addr, "")) == false) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(key_connect_addr, address);
            editor.commit();
        }
    }
    
    // 
    // Reconnect to the last connected device
    // 
    public static void retryConnectDevice(Context context, boolean secure) {
        // Reuses the service from the last connectDevice call, so connectDevice must have run
        // before this.
        String address = getConnectAddress(context);
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mBTService.connect(device, secure);
    }
    
    // 
    // Address of the last connected device
    // 
    public static String getConnectAddress(Context context) {
        String address = PreferenceManager.getDefaultSharedPreferences(context).getString(key_connect_addr, "");
        return address;
    }
}
