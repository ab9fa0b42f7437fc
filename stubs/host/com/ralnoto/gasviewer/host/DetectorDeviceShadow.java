/*
 * Host stand-in: the Bluetooth device side of the stand-in detector. A socket the app opens to a
 * bonded detector's address is handed to that detector; any other address does not answer.
 */
package com.ralnoto.gasviewer.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class DetectorDeviceShadow extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
        LMmDetector detector = LMmDetector.at(device.getAddress());
        if (detector != null) {
            detector.accept(socket);
        } else {
            shadowOf(socket).setConnectException(new IOException("no device at " + device.getAddress()));
        }
        return socket;
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return createRfcommSocketToServiceRecord(uuid);
    }
}
