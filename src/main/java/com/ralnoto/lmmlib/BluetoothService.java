/*
 * Keeps at most one connecting thread and one connected thread, and replaces both only under the
 * service's lock. connect clears any old link; ConnectThread opens the socket and hands it to
 * connected; ConnectedThread then reads until the stream ends or fails. Each thread checks that it
 * is still the current one before it reports, so a thread that stop or a new connect has cancelled
 * ends silently. mState is only read and written under the same lock. The discovery receiver is
 * registered on the application context while the link is up, and is removed whenever the threads
 * are cancelled or the link drops.
 */
package com.ralnoto.lmmlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

// 
// Serial link to the detector over an RFCOMM socket. Every state change, the device name, each
// chunk read and each write are reported to the handler, which drives the protocol. While the
// link is up, discovery runs again and again for the linked device's signal strength (RSSI),
// which goes to LMmBT.sendExHandler for the status bar.
// 
public class BluetoothService {
    private static final String TAG = "BluetoothService";

    // Serial port profile
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    /**
     * Only the constructor's initial value is STATE_NONE, so after a failure or a stop the state
     * stays at this value rather than going back to none.
     */
    public static final int STATE_DISCONNECTED = 4; // connection failed or lost

    private final Context mContext;
    private final Handler mHandler;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState = STATE_NONE;
    private BluetoothDevice mDevice;
    /**
     * True while mReceiver is registered; it prevents registering the receiver twice or
     * unregistering it when it is not registered.
     */
    private boolean mReceiverRegistered = false;

    public BluetoothService(Context context, Handler handler) {
        // The application's context, so the RSSI receiver outlives the screen that connects.
        mContext = context.getApplicationContext();
        mHandler = handler;
    }

    // 
    // Reported as MESSAGE_STATE_CHANGE when it changes.
    // 
    private synchronized void setState(int state) {
        // Only real changes are posted, so calling stop on a service that is already disconnected
        // sends nothing.
        if (mState != state) {
            mState = state;
            // arg1 carries the new state; arg2 is not used and is set to -1.
            mHandler.obtainMessage(BTHandler.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
        }
    }

    public synchronized int getState() {
        return mState;
    }

    // 
    // Drops any link in progress, ready for connect.
    // 
    public synchronized void start() {
        // Leaves mState as it is, so no state message is sent.
        cancelThreads();
    }

    // 
    // Opens the link to the device on a thread of its own.
    // 
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        // The old threads are cancelled first, so an earlier link's socket is closed before the
        // new attempt starts.
        cancelThreads();
        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
        // The new thread cannot report before this line runs, because its reports need the lock
        // that this method still holds.
        setState(STATE_CONNECTING);
    }

    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        // The connect thread is dropped but not cancelled, since cancelling it would close the
        // socket that has just been handed over.
        mConnectThread = null;
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        // The name is posted before STATE_CONNECTED through the same handler, so the handler
        // already knows the device when it sees the link come up.
        Message msg = mHandler.obtainMessage(BTHandler.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(BTHandler.DEVICE_NAME, device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        // Stored before discovery starts, because the receiver compares each found device with
        // this address.
        mDevice = device;
        setState(STATE_CONNECTED);
        startDiscovery();
    }

    private void startDiscovery() {
        if (!mReceiverRegistered) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            mContext.registerReceiver(mReceiver, filter);
            mReceiverRegistered = true;
        }
        // mReceiver restarts each finished discovery, so discovery keeps running until
        // cancelDiscovery is called.
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
    }

    private void cancelDiscovery() {
        if (mReceiverRegistered) {
            mReceiverRegistered = false;
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            mContext.unregisterReceiver(mReceiver);
        }
    }

    // 
    // Passes on the linked device's RSSI, and starts discovery again while the link is up.
    // 
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast that still arrives after the link has dropped is ignored, which also
            // ends the chain of restarts.
            if (getState() != STATE_CONNECTED) {
                return;
            }
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null && device.getAddress().equals(mDevice.getAddress())) {
                    // Short.MIN_VALUE is passed when the broadcast carries no RSSI.
                    LMmBT.sendExHandler(intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
                }
            } else {
                // Given the filter, only the discovery-finished action reaches this branch.
                BluetoothAdapter.getDefaultAdapter().startDiscovery();
            }
        }
    };

    // 
    // Closes the link; a link that was up or coming up is reported as disconnected.
    // 
    public synchronized void stop() {
        cancelThreads();
        // A link that never started, or one that is already disconnected, stays as it is, so no
        // message follows.
        if (mState == STATE_CONNECTING || mState == STATE_CONNECTED) {
            setState(STATE_DISCONNECTED);
        }
    }

    public void write(byte[] out) {
        ConnectedThread r;
        // The thread is fetched under the lock but written to outside it, so the lock is not held
        // during a slow write.
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                return;
            }
            r = mConnectedThread;
        }
        r.write(out);
    }

    /**
     * Callers (start, connect and stop) all hold the lock when they call this.
     */
    private void cancelThreads() {
        cancelDiscovery();
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    // 
    // A failed connect or a lost link, unless stop() ended it first.
    // 
    private synchronized void disconnected(Thread from) {
        // A thread that has already been replaced or cancelled no longer matches, so its late
        // failure cannot overwrite the state of a newer link.
        if (from == mConnectThread || from == mConnectedThread) {
            mConnectThread = null;
            mConnectedThread = null;
            cancelDiscovery();
            setState(STATE_DISCONNECTED);
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mDevice;
        private final boolean mSecure;
        private BluetoothSocket mSocket;

        ConnectThread(BluetoothDevice device, boolean secure) {
            mDevice = device;
            mSecure = secure;
        }

        @Override
        public void run() {
            try {
                mSocket = mSecure ? mDevice.createRfcommSocketToServiceRecord(SPP_UUID)
                        : mDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                mSocket.connect();
            } catch (IOException e) {
                Log.e(TAG, "connect failed", e);
                // Closes a socket that was created but failed to connect; mSocket is still null if
                // creating it failed.
                cancel();
                disconnected(this);
                return;
            }
            synchronized (BluetoothService.this) {
                // stop or a new connect replaced this thread while it was connecting, so the new
                // socket is closed instead of kept.
                if (mConnectThread != this) {
                    cancel();
                    return;
                }
                // connected runs under the same lock, so no stop can come between the check and
                // the handover.
                connected(mSocket, mDevice);
            }
        }

        void cancel() {
            try {
                if (mSocket != null) {
                    mSocket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mSocket;
        private InputStream mInStream;
        private OutputStream mOutStream;

        ConnectedThread(BluetoothSocket socket) {
            mSocket = socket;
            try {
                mInStream = socket.getInputStream();
                mOutStream = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "no streams", e);
            }
        }

        @Override
        public void run() {
            // Each read posts a copy of its bytes, so the buffer can be reused while the handler
            // still holds the earlier chunk.
            byte[] buffer = new byte[1024];
            try {
                while (true) {
                    int bytes = mInStream.read(buffer);
                    // End of stream is treated as a lost link, just like an IOException.
                    if (bytes < 0) {
                        break;
                    }
                    mHandler.obtainMessage(BTHandler.MESSAGE_READ, bytes, -1,
                            Arrays.copyOf(buffer, bytes)).sendToTarget();
                }
            } catch (IOException e) {
                Log.e(TAG, "link lost", e);
            }
            // This is also reached after cancel closes the socket; disconnected then finds that
            // the thread is no longer current and does nothing.
            disconnected(this);
        }

        void write(byte[] buffer) {
            try {
                mOutStream.write(buffer);
                mOutStream.flush();
                // The written array itself goes to the handler, not a copy, so later changes by
                // the caller show up in the message.
                mHandler.obtainMessage(BTHandler.MESSAGE_WRITE, buffer.length, -1, buffer).sendToTarget();
            } catch (IOException e) {
                // A failed write is only logged; the lost link is reported by the read loop.
                Log.e(TAG, "write failed", e);
            }
        }

        void cancel() {
            try {
                mSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
        }
    }
}
