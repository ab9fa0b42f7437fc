/*
 * Host stand-in: the phone's side of Bluetooth discovery. Robolectric's adapter only marks itself
 * discovering; here, a while after discovery starts (a phone's inquiry takes about 12 s, the
 * host's less), each bonded detector in reach is reported with ACTION_FOUND and its signal
 * strength, then ACTION_DISCOVERY_FINISHED, posted on the main looper as the phone delivers them.
 */
package com.ralnoto.gasviewer.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Map;

@Implements(BluetoothAdapter.class)
public class DiscoveryAdapterShadow extends ShadowBluetoothAdapter {
    private static final long INQUIRY_MILLIS = 2000;

    @RealObject
    private BluetoothAdapter adapter;
    private Handler main;
    private final Runnable inquiry = this::finishInquiry;

    @Implementation
    @Override
    protected boolean startDiscovery() {
        if (main == null) {
            main = new Handler(Looper.getMainLooper());
        }
        main.removeCallbacks(inquiry);
        main.postDelayed(inquiry, INQUIRY_MILLIS);
        // No ACTION_DISCOVERY_STARTED is broadcast here, though Android sends it when discovery
        // begins.
        return super.startDiscovery();
    }

    @Implementation
    @Override
    protected boolean cancelDiscovery() {
        if (main != null) {
            main.removeCallbacks(inquiry);
        }
        // Cancelling sends no ACTION_DISCOVERY_FINISHED, unlike Android, which sends it when
        // discovery ends early too.
        return super.cancelDiscovery();
    }

    private void finishInquiry() {
        for (Map.Entry<String, Integer> detector : LMmDetector.inReach().entrySet()) {
            Host.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(detector.getKey()))
                    .putExtra(BluetoothDevice.EXTRA_RSSI, detector.getValue().shortValue()));
        }
        super.cancelDiscovery();
        Host.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }
}
